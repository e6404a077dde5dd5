/*
 * Starts a uCrop session when the picture selector asks to edit a picked image. The cropped JPEG
 * goes to the app's external cache, and the selector receives the result under requestCode. The
 * source path is first turned into a Uri.
 */
package cn.beldero.cons;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.luck.lib.camerax.utils.DateUtils;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnMediaEditInterceptListener;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;

public final class CropEditInterceptor implements OnMediaEditInterceptListener {

    public final ConsQtActivity activity;

    public CropEditInterceptor(ConsQtActivity a){
        activity = a;
    }
    @Override
    public void onStartMediaEdit(Fragment fragment, LocalMedia currentMedia, int requestCode) {
        String currentEditPath = currentMedia.getAvailablePath();
        Uri inputUri;
        // Content paths are parsed as they are, and plain file paths are wrapped in a file Uri,
        // because UCrop takes Uris for both source and destination.
        if (PictureMimeType.isContent(currentEditPath)) {
            inputUri = Uri.parse(currentEditPath);
        } else {
            inputUri = Uri.fromFile(new File(currentEditPath));
        }
        String fileName = DateUtils.getCreateFileName("CROP_") + ".jpeg";
        Uri destinationUri = Uri.fromFile(new File(activity.getExternalCacheDir(), fileName));
        UCrop uCrop = UCrop.of(inputUri, destinationUri);
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(true);
        // Arguments are scale, rotate and aspect-ratio tabs in that order, so rotation gestures
        // are off; with bottom controls hidden and free-style crop on, the user drags the crop
        // frame freely.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE);
        uCrop.withOptions(options);
        uCrop.startEdit(fragment.getActivity(), fragment, requestCode);
    }
}
