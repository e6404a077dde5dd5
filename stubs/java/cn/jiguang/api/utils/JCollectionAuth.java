package cn.jiguang.api.utils;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush SDK's collection switch (not served): it keeps and logs (tag JPush) the
 * last setting.
 */
public class JCollectionAuth {
    public static boolean auth = true;

    public static void setAuth(Context context, boolean enable) {
        Log.d("JPush", "setAuth " + enable);
        auth = enable;
    }
}
