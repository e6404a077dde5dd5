/*
 * Delivers the picture selector's result to the native side as a list of path and file-name pairs,
 * then deletes the temporary files the selection produced. A cancel sends an empty list, so each
 * outcome makes exactly one nativePickerImage call.
 */
package cn.beldero.cons;

import android.content.ContentResolver;
import android.provider.MediaStore;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;

public final class PickerResultCallback implements OnResultCallbackListener<LocalMedia> {

    public final Object activityRef;
    public PickerResultCallback(Object a) {
        activityRef = a;
    }

    @Override
    public void onCancel() {
        // 处理取消选择的情况
        ArrayList<ConsFileInfo> fileList = new ArrayList<>();
        ConsQtActivity.nativePickerImage(fileList);
    }

    @Override
    public void onResult(ArrayList<LocalMedia> result) {
        // 处理选择结果
        ArrayList<ConsFileInfo> fileList = new ArrayList<>();
        for (LocalMedia media : result) {
            String filePath = media.getRealPath();
            // A compressed or cropped item is reported by the library's available path; otherwise
            // its real path is used.
            if (media.isCompressed() || media.isCut()) {
                filePath = media.getAvailablePath();
            }
            fileList.add(new ConsFileInfo(filePath, media.getFileName()));
        }
        // The files listed here are deleted as soon as this call returns.
        ConsQtActivity.nativePickerImage(fileList);
        // 在完成使用后删除临时文件
        for (LocalMedia media : result) {
            // 删除压缩文件
            if (media.isCompressed()) {
                String compressFilePath = media.getCompressPath();
                File compressFile = new File(compressFilePath);
                compressFile.delete();
            }
            // 删除裁剪文件
            if (media.isCut()) {
                String cutFilePath = media.getCutPath();
                File cutFile = new File(cutFilePath);
                cutFile.delete();
            }
            // Camera-captured items are removed fully: first the available file, then the
            // MediaStore row whose DATA equals the real path, and if no row was deleted, the real
            // file itself.
            if (media.isCameraSource()) {
                String filePath = media.getAvailablePath();
                // 删除临时文件
                File file = new File(filePath);
                file.delete();
                ConsQtActivity activity = (ConsQtActivity)activityRef;
                ContentResolver contentResolver = activity.getContentResolver();
                // A bound argument, DATA=? with the real path supplied separately, means the path
                // needs no quoting.
                String selection = MediaStore.Images.Media.DATA + "=?";
                String[] selectionArgs = {media.getRealPath()};
                int numRowsDeleted = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
                if (numRowsDeleted == 0) {
                    file = new File(media.getRealPath());
                    file.delete();
                }
            }
        }
    }
}
