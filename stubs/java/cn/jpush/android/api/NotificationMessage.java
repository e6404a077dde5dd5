package cn.jpush.android.api;

/**
 * Stand-in for the JPush SDK's notification message (not served): the fields the app reads.
 */
public class NotificationMessage {
    public int notificationId;
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
}
