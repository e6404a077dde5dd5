package compress;

import android.content.Context;
import android.net.Uri;

import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;

import java.io.File;
import java.util.ArrayList;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * Compresses picked pictures with Luban. Pictures of at most ignoreSizeKb are handed back as they
 * are; a picture that fails is handed back with a null path, so PictureSelector keeps the original.
 */
public final class ImageCompressEngine implements CompressFileEngine {
    public final int ignoreSizeKb;

    public ImageCompressEngine(int ignoreSizeKb) {
        this.ignoreSizeKb = ignoreSizeKb;
    }

    @Override
    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
        Luban.with(context).load(source).ignoreBy(ignoreSizeKb).setCompressListener(new OnNewCompressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String source, File compressFile) {
                call.onCallback(source, compressFile.getAbsolutePath());
            }

            @Override
            public void onError(String source, Throwable e) {
                call.onCallback(source, null);
            }
        }).launch();
    }
}
