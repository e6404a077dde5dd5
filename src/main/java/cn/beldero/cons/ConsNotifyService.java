/*
 * A start-only service for notification actions: a NOTIFY_DECLINE_CALL intent cancels the
 * notification whose id ConsJPushReceiver stored in lastNotifyCallId, and every other action is
 * ignored.
 */
package cn.beldero.cons;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class ConsNotifyService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is only started.
        return null;
    }

    private static final String TAG = "ConsNotifyService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Receive onStartCommand" + intent);
        switch (intent.getAction()) {
            case NOTIFY_DECLINE_CALL:
                // An id of 0 is the static default before any invitation arrives, so nothing is
                // cancelled in that case.
                if(lastNotifyCallId != 0)
                    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(lastNotifyCallId);
                break;
            default:
                break;
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, because
        // each action intent is handled once.
        return Service.START_NOT_STICKY;
    }

    public static final String NOTIFY_DECLINE_CALL = "NOTIFY_DECLINE_CALL";
    public static final String NOTIFY_ANSWER_CALL = "NOTIFY_ANSWER_CALL";
    public static final String NOTIFY_DEFAULT = "cn.beldero.cons.ACTION_OPEN_CONSQT";
    public static int lastNotifyCallId;
}
