/*
 * Methods that page JavaScript in one WebView calls to reach native code. Each call first stores
 * this bridge's webViewTag in ConsQtActivity.lastActiveBridgeWebViewTag, so that shared static
 * records which WebView called last. Forwarding calls reach the native methods only while
 * ConsQtActivity.isNativeRegistered is true, and are otherwise dropped without notice.
 * speechInputStart instead goes through a microphone permission request. webViewTag and activity
 * must be set before the page can call in.
 */
package cn.beldero.cons;

import android.Manifest;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

import java.io.UnsupportedEncodingException;

public final class WebViewJsBridge {
    /**
     * Identifies the owning WebView, both for lastActiveBridgeWebViewTag and when setSelfInfo
     * sends script back to it.
     */
    public int webViewTag;
    public ConsQtActivity activity;

    @JavascriptInterface
    public boolean checkAudioRecordPermission() {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        return true;
    }

    @JavascriptInterface
    public void openUrl(String url) {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
    }

    @JavascriptInterface
    public void setSelfInfo(String userId, String roomId) throws UnsupportedEncodingException {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        if (ConsQtActivity.isNativeRegistered) {
            // The JPush registration ID is cached on the activity and handed to the page as a
            // clientSendJPushRID(...) script call, before the user and room go to native code.
            final String registrationId = JPushInterface.getRegistrationID(ConsQtApplication.instance);
            activity.JPushRID = registrationId;
            activity.sendJavascriptToWebView(webViewTag, "clientSendJPushRID('" + registrationId + "')");

            ConsQtActivity.nativeSetSelfInfo(userId, roomId);
        }
    }

    @JavascriptInterface
    public void dismiss(String roomId) {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        if (ConsQtActivity.isNativeRegistered) {
            ConsQtActivity.nativeDismiss(roomId);
        }
    }

    @JavascriptInterface
    public void playback(String callId) {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        if (ConsQtActivity.isNativeRegistered) {
            ConsQtActivity.nativePlayback(callId);
        }
    }

    @JavascriptInterface
    public void logout() {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        if (ConsQtActivity.isNativeRegistered) {
            ConsQtActivity.nativeLogout();
        }
    }

    @JavascriptInterface
    public void ocr(String parameters) {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        if (ConsQtActivity.isNativeRegistered) {
            ConsQtActivity.nativeOcr(parameters);
        }
    }

    @JavascriptInterface
    public void speechInputCancel(String msg) {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        if (ConsQtActivity.isNativeRegistered) {
            ConsQtActivity.nativeSpeechInputCancel(msg);
        }
    }

    @JavascriptInterface
    public void speechInputStart(String msg) {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        // No isNativeRegistered check here: RECORD_AUDIO is requested with the rationale text, and
        // the callback, given this bridge and msg, receives the outcome.
        final String[] permissions = {Manifest.permission.RECORD_AUDIO};
        final var callback = new ChooserOrPermissionCallback(this, msg);
        activity.sendRequestPermissionsMessage(permissions, "录音权限说明：用于使用采集麦克风数据进行会诊音频交流", callback);
    }

    @JavascriptInterface
    public void speechInputStop(String msg) {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        if (ConsQtActivity.isNativeRegistered) {
            ConsQtActivity.nativeSpeechInputStop(msg);
        }
    }

    @JavascriptInterface
    public void join(String roomId) {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        if (ConsQtActivity.isNativeRegistered) {
            ConsQtActivity.nativeJoin(roomId);
        }
    }

    @JavascriptInterface
    public void requestFromPlatform(String jsonObject) {
        ConsQtActivity.lastActiveBridgeWebViewTag = webViewTag;
        // The JSON string is passed on unchanged; ErrorPageBridge.repickPlatform uses the same
        // native entry with a fixed request.
        if (ConsQtActivity.isNativeRegistered) {
            ConsQtActivity.nativeReceiveRequestFromPlatform(jsonObject);
        }
    }
}
