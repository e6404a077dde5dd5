package integration;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.HashMap;

/**
 * Options for one QR scan started from activity. The result comes back to its onActivityResult
 * under requestCode.
 */
public final class ScanIntegrator {
    public final Activity activity;
    public final HashMap<String, Object> moreExtras = new HashMap<>();
    public Class<?> captureActivity;
    public final int requestCode = IntentIntegrator.REQUEST_CODE;

    public ScanIntegrator(Activity activity) {
        this.activity = activity;
    }
}
