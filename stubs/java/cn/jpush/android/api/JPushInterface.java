package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush SDK's entry point (not served): it keeps and logs (tag JPush) what the app
 * sets. There is no push server, so the registration id is whatever a run sets.
 */
public class JPushInterface {
    public static String registrationId = "";
    public static boolean debugMode;
    public static boolean initialized;
    public static int badgeNumber;

    public static void setDebugMode(boolean debug) {
        Log.d("JPush", "setDebugMode " + debug);
        debugMode = debug;
    }

    public static void init(Context context) {
        Log.d("JPush", "init");
        initialized = true;
    }

    public static String getRegistrationID(Context context) {
        return registrationId;
    }

    public static void setBadgeNumber(Context context, int number) {
        Log.d("JPush", "setBadgeNumber " + number);
        badgeNumber = number;
    }
}
