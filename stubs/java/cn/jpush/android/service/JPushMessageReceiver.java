package cn.jpush.android.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

/**
 * Stand-in for the JPush SDK's receiver base (not served). The SDK calls getNotification, then
 * onNotifyMessageArrived, for each push; with no push server no broadcast carries one here.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public Notification getNotification(Context context, NotificationMessage message) {
        return null;
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }
}
