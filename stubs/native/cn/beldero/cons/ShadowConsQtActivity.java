/*
 * Each method below hands its name and arguments to log, which writes one Info line per call, so a
 * test can follow the Java-to-native calls through the log alone.
 */
package cn.beldero.cons;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Qt native program's side of ConsQtActivity under Robolectric (registered in
 * robolectric.properties): each native call is logged with its arguments under the tag QtNative,
 * and nativeReceiveJPushData and nativeSystemBack answer false. A list of ConsFileInfo is logged
 * as its name=path pairs.
 */
@Implements(ConsQtActivity.class)
public class ShadowConsQtActivity extends ShadowActivity {
    /**
     * Arguments are joined with single spaces after the name; a null argument prints as null, and
     * a List prints in brackets, such as [a=/x, b=/y].
     */
    private static void log(String name, Object... args) {
        StringBuilder text = new StringBuilder(name);
        for (Object arg : args) {
            if (arg instanceof List) {
                List<String> files = new ArrayList<>();
                for (Object item : (List<?>) arg) {
                    ConsFileInfo info = (ConsFileInfo) item;
                    files.add(info.getName() + "=" + info.getPath());
                }
                text.append(' ').append(files);
            } else {
                text.append(' ').append(arg);
            }
        }
        Log.i("QtNative", text.toString());
    }

    @Implementation
    protected static void nativeAudioPermissionResult(boolean granted) {
        log("nativeAudioPermissionResult", granted);
    }

    @Implementation
    protected static void nativeDismiss(String data) {
        log("nativeDismiss", data);
    }

    @Implementation
    protected static void nativeEnterBackground() {
        log("nativeEnterBackground");
    }

    @Implementation
    protected static void nativeEnterForeground() {
        log("nativeEnterForeground");
    }

    @Implementation
    protected static void nativeJoin(String data) {
        log("nativeJoin", data);
    }

    @Implementation
    protected static void nativeLoadWebview() {
        log("nativeLoadWebview");
    }

    @Implementation
    protected static void nativeLogout() {
        log("nativeLogout");
    }

    @Implementation
    protected static void nativeNetworkStateNotify(boolean connected, int networkType) {
        log("nativeNetworkStateNotify", connected, networkType);
    }

    @Implementation
    protected static void nativeOcr(String data) {
        log("nativeOcr", data);
    }

    @Implementation
    protected static void nativePickerImage(Object images) {
        log("nativePickerImage", images);
    }

    @Implementation
    protected static void nativePlayback(String data) {
        log("nativePlayback", data);
    }

    @Implementation
    protected static void nativeQRScanResult(String result) {
        log("nativeQRScanResult", result);
    }

    @Implementation
    protected static boolean nativeReceiveJPushData(String data) {
        log("nativeReceiveJPushData", data);
        return false;
    }

    @Implementation
    protected static void nativeReceiveRequestFromPlatform(String data) {
        log("nativeReceiveRequestFromPlatform", data);
    }

    @Implementation
    protected static void nativeScanResponse(String path, String data) {
        log("nativeScanResponse", path, data);
    }

    @Implementation
    protected static void nativeScreenOrientationChanged(int orientation) {
        log("nativeScreenOrientationChanged", orientation);
    }

    @Implementation
    protected static void nativeSetSelfInfo(String first, String second) {
        log("nativeSetSelfInfo", first, second);
    }

    @Implementation
    protected static void nativeSpeechInputCancel(String data) {
        log("nativeSpeechInputCancel", data);
    }

    @Implementation
    protected static void nativeSpeechInputStart(String data) {
        log("nativeSpeechInputStart", data);
    }

    @Implementation
    protected static void nativeSpeechInputStop(String data) {
        log("nativeSpeechInputStop", data);
    }

    @Implementation
    protected static boolean nativeSystemBack() {
        log("nativeSystemBack");
        return false;
    }

    @Implementation
    protected static void nativeVideoPermissionResult(boolean granted) {
        log("nativeVideoPermissionResult", granted);
    }
}
