/*
 * The Qt application entry point. It publishes itself as a static instance, reads the isFirstUse
 * preference shared with MainActivity, and starts JPush with debug logging. On first use it
 * withholds collection consent before init, and MainActivity later grants it.
 */
package cn.beldero.cons;

import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import org.qtproject.qt.android.bindings.QtApplication;

public class ConsQtApplication extends QtApplication {
    public final String TAG = "ConsQtApplication";
    @Override
    public final void onCreate() {
        Log.d(TAG, "create");
        super.onCreate();
        instance = this;

        isFirstUse = getSharedPreferences("isFirstUse", MODE_PRIVATE).getBoolean("isFirstUse", true);

        JPushInterface.setDebugMode(true);
        if (isFirstUse)
            JCollectionAuth.setAuth(instance, false);
        JPushInterface.init(this);
        // AppForegroundMonitor receives the activity lifecycle events of this application.
        registerActivityLifecycleCallbacks(new AppForegroundMonitor(this));
    }
    public boolean isFirstUse;
    public static ConsQtApplication instance = null;
}
