package cn.jpush.android.x;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * The call notification channel, its group and builders on it (API 26 and above), and the start
 * of the foreground service.
 */
public abstract class i_2 {
    private static final String CALL_CHANNEL_ID = "cons_call";
    private static final String CALL_GROUP_ID = "cons";

    public static Notification.Builder y(Context context) {
        return new Notification.Builder(context, CALL_CHANNEL_ID);
    }

    public static NotificationChannelGroup f() {
        return new NotificationChannelGroup(CALL_GROUP_ID, "\u4f1a\u8bca");
    }

    public static NotificationChannel z() {
        return new NotificationChannel(CALL_CHANNEL_ID, "\u4f1a\u8bca\u6765\u7535", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void o(NotificationChannel channel) {
        channel.setGroup(CALL_GROUP_ID);
    }

    public static void A(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void C(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void v(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
