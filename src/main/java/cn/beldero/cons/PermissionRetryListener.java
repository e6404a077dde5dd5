/*
 * Dialog button handler that closes the permission explanation dialog and then asks the system for
 * the given permissions with request code 1, the same code WebViewMessageHandler uses when it
 * requests directly.
 */
package cn.beldero.cons;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

public final class PermissionRetryListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String[] permissions;

    public PermissionRetryListener(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(activity, permissions, 1);
    }
}
