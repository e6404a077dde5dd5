package cn.beldero.cons;

import android.content.Context;

/**
 * The context whose process name gives the FileProvider authority for opening saved files.
 */
public final class FileOpener {
    public final Context context;

    public FileOpener(Context context) {
        this.context = context;
    }
}
