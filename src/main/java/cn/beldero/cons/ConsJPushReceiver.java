/*
 * Turns JPush notifications whose extras mark them as meeting invitations into incoming-call
 * notifications with decline and answer actions; for any other message it returns null. The
 * decline action starts ConsNotifyService with NOTIFY_DECLINE_CALL. That service cancels the
 * notification whose id onNotifyMessageArrived stored in ConsNotifyService.lastNotifyCallId. The
 * answer action opens ConsQtActivity and carries the raw extras. On Android 12 and later the
 * platform CallStyle supplies the buttons; earlier versions add two plain actions instead.
 */
package cn.beldero.cons;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;
import cn.beldero.conspro.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsJPushReceiver extends JPushMessageReceiver {
    /**
     * Returns true only when the extras parse as JSON with a params object whose data field is
     * itself a JSON string with msgType 3. For example, {"params":{"data":"{\"msgType\":3}"}}
     * gives true. A JSONException, such as a missing data key or a non-numeric msgType, is caught
     * and yields false.
     */
    private boolean isEnterConsNotice(String extras) {
        boolean result = false;
        try {
            final JSONObject obj = new JSONObject(extras);
            if (obj.has("params")) {
                final String jsonData = obj.getJSONObject("params").getString("data");
                final JSONObject obj2 = new JSONObject(jsonData);
                if (obj2.has("msgType")) {
                    if (3 == obj2.getInt("msgType"))
                        result = true;
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Notification getNotification(Context context, NotificationMessage notificationMessage) {
        if (isEnterConsNotice(notificationMessage.notificationExtras)) {
            // FLAG_CANCEL_CURRENT drops any earlier matching pending intent, so the answer intent
            // carries this notification's extras rather than stale ones.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
            int requestCode = 0;

            Intent declineCallIntent = new Intent(context, ConsNotifyService.class);
            declineCallIntent.setAction(ConsNotifyService.NOTIFY_DECLINE_CALL);

            PendingIntent declineCallPendingIntent =
                      PendingIntent.getService(context, requestCode, declineCallIntent, flags);

            Intent answerCallIntent = new Intent(context,  ConsQtActivity.class);
            answerCallIntent.putExtra("extras", notificationMessage.notificationExtras);
            answerCallIntent.setAction(ConsNotifyService.NOTIFY_ANSWER_CALL);

            PendingIntent answerCallPendingIntent =
                    PendingIntent.getActivity(context, requestCode, answerCallIntent, flags);

            // The full-screen intent opens ConsQtActivity with no action or extras, and unlike the
            // two action intents it is immutable.
            Intent fullScreenIntent = new Intent(context,ConsQtActivity.class);
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                    fullScreenIntent, PendingIntent.FLAG_IMMUTABLE);

            // Notification channels exist only from Android O, so older versions use the builder
            // without a channel id.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                      ? new Notification.Builder(context, ConsQtActivity.CALL_CHANNEL_ID)
                      : new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setShowWhen(false);
            // Ongoing keeps the call notification from being swiped away; setProgress(0, 0, false)
            // shows no progress bar.
            builder.setContentTitle(notificationMessage.notificationTitle)
                      .setContentText(notificationMessage.notificationContent)
                      .setSmallIcon(R.drawable.publog)
                      .setOngoing(true).setProgress(0, 0, false)
                      .setFullScreenIntent(fullScreenPendingIntent, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // CallStyle needs a Person, built here from the notification title and marked
                // important; the style renders the decline and answer buttons itself.
                Notification.CallStyle callStyle =
                          Notification.CallStyle.forIncomingCall(CompatUtils.setImportant(CompatUtils.newPersonBuilder()
                                            .setName(notificationMessage.notificationTitle)).build(),
                                    declineCallPendingIntent, answerCallPendingIntent);
                builder.setStyle(callStyle);
            } else {
                CharSequence endTitle = endTitleString;
                // Labels are tinted with a fixed color only from Android N onward; below N the
                // plain strings are used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    SpannableString spannableString = new SpannableString(endTitleString);
                    spannableString.setSpan(new ForegroundColorSpan(0xfff44336),
                              0, spannableString.length(), 0);
                    endTitle = spannableString;
                }
                CharSequence answerTitle = answerTitleString;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    SpannableString spannableString = new SpannableString(answerTitleString);
                    spannableString.setSpan(new ForegroundColorSpan(0xff00aa00),
                              0, spannableString.length(), 0);
                    answerTitle = spannableString;
                }
                builder.addAction(R.drawable.publog,
                          endTitle,
                          declineCallPendingIntent);
                builder.addAction(R.drawable.publog,
                          answerTitle,
                          answerCallPendingIntent);
            }

            return builder.build();
        }
        return null;
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        super.onNotifyMessageArrived(context, message);
        // Only invitations record their id, so a decline cancels the most recent invitation; each
        // new invitation overwrites the previous id.
        if (isEnterConsNotice(message.notificationExtras)) {
            ConsNotifyService.lastNotifyCallId = message.notificationId;
        }
    }

    /**
     * Button labels for the pre-S action layout: "not joining now" for decline and "join now" for
     * answer.
     */
    private static String endTitleString = "暂不入会";
    private static String answerTitleString = "立即入会";
}
