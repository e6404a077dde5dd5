/*
 * JavaScript bridge for an error page: reloadPage loads the stored url again into the WebView with
 * webViewTag, and repickPlatform sends native code a fixed switch_platform request once native
 * code is registered.
 */
package cn.beldero.cons;

import android.webkit.JavascriptInterface;

public final class ErrorPageBridge {
    public int webViewTag;
    public String url;

    @JavascriptInterface
    public void reloadPage() {
        final ConsQtActivity activity = (ConsQtActivity) ConsQtActivity.getContext();
        activity.loadUrlAtWebView(webViewTag, url);
    }

    @JavascriptInterface
    public void repickPlatform() {
        if (ConsQtActivity.isNativeRegistered) {
            final String jsonObject = "{\"id\": \"error_page_request\", \"type\": \"switch_platform\"}";
            ConsQtActivity.nativeReceiveRequestFromPlatform(jsonObject);
        }
    }

}
