/*
 * Helpers shared by the suites. start puts statics that outlive a single Robolectric test back to
 * launch values, clears FileProvider's root cache, then builds and sets up ConsQtActivity. idle
 * drains the main looper, and nativeCalls returns the trimmed messages logged under "QtNative".
 */
package cn.beldero.cons;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts ConsQtActivity with the process state of a fresh launch and reads what reached the native
 * stand-in.
 */
final class TestSupport {
    /**
     * With registerNative true the native functions are registered and the looper idled, so any
     * work they post has run before the activity is returned.
     */
    static ConsQtActivity start(Intent intent, boolean registerNative) {
        ConsQtActivity.isNativeRegistered = false;
        ConsQtActivity.lastActiveBridgeWebViewTag = 1;
        NetStateReceiverHolder.netStateReceiver.listeners.clear();
        NetStateReceiverHolder.netStateReceiver.networkState = NetworkType.NETWORK_UNKNOWN;
        ConsNotifyService.lastNotifyCallId = 0;
        JPushInterface.badgeNumber = -1;
        // FileProvider caches its roots per authority, and each test has new app directories.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ConsQtActivity activity = Robolectric.buildActivity(ConsQtActivity.class, intent).setup().get();
        if (registerNative) {
            activity.registerNativeFunction();
            idle();
        }
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> nativeCalls() {
        // Messages are trimmed, so leading or trailing whitespace never affects comparisons.
        return ShadowLog.getLogsForTag("QtNative").stream().map(item -> item.msg.trim()).collect(Collectors.toList());
    }
}
