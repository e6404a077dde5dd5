package cn.beldero.cons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.beldero.conspro.R;

/**
 * Keeps the app in the foreground while it is in the background (ACTION_START) and lets it go
 * again (ACTION_STOP). Both actions arrive through startForegroundService, so each first shows the
 * ongoing notification.
 */
public class ConsForegroundService extends Service {
    private static final String CHANNEL_ID = "cons_foreground";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "\u540e\u53f0\u8fd0\u884c",
                NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.publog)
                .setContentTitle("\u4f1a\u8bca\u6b63\u5728\u540e\u53f0\u8fd0\u884c").setOngoing(true).build());
        if ("ACTION_STOP".equals(intent.getAction())) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
