/*
 * Button handler for the activity's shared alertDialog, with behavior picked by mode. Modes 0 and
 * 2 only close the dialog. Mode 1 closes it and opens this app's details page in system settings.
 * Any other value opens notification settings and then closes the dialog.
 */
package cn.beldero.cons;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class PermissionSettingsListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ConsQtActivity activity;
    public PermissionSettingsListener(ConsQtActivity a, int m) {
        mode = m;
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            activity.alertDialog.dismiss();
        }
        else if (mode == 1) {
            activity.alertDialog.dismiss();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        }
        else if (mode == 2) {
            activity.alertDialog.dismiss();
        }
        else {
            // From API 26 the per-app notification settings page exists and takes the package
            // name; older systems get the app details page instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent();
                //这里可以判断8.0可以使用这个
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
                activity.startActivity(intent);
            } else {
                try {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the details page cannot be opened, the handler falls back to the general
                    // settings screen, and a failure there is only printed.
                    try {// 出现异常则跳转到系统设置界面
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        activity.startActivity(intent);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            // In this branch the dialog is dismissed after launching settings, whereas modes 0 to
            // 2 dismiss it first.
            activity.alertDialog.dismiss();
        }
    }
}
