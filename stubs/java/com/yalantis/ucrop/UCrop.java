/*
 * Puts the source and destination Uris and every option value in one Bundle, then starts
 * UCropActivity with those extras for the fragment's result under the given request code.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the uCrop library (not served in the form the app calls): it starts UCropActivity
 * for the fragment's result with the source, the destination and the options.
 */
public class UCrop {
    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    private final Bundle extras = new Bundle();

    public static UCrop of(Uri source, Uri destination) {
        UCrop uCrop = new UCrop();
        uCrop.extras.putParcelable(EXTRA_INPUT_URI, source);
        uCrop.extras.putParcelable(EXTRA_OUTPUT_URI, destination);
        return uCrop;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public void startEdit(Context context, Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(context, UCropActivity.class).putExtras(extras), requestCode);
    }

    public static class Options {
        final Bundle bundle = new Bundle();

        public void setHideBottomControls(boolean hide) {
            bundle.putBoolean("com.yalantis.ucrop.HideBottomControls", hide);
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
            bundle.putBoolean("com.yalantis.ucrop.FreeStyleCrop", enabled);
        }

        public void setAllowedGestures(int scaleTab, int rotateTab, int aspectRatioTab) {
            bundle.putIntArray("com.yalantis.ucrop.AllowedGestures", new int[]{scaleTab, rotateTab, aspectRatioTab});
        }
    }
}
