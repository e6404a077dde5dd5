/*
 * Navigation hooks for one WebView. It clears back history when the home page finishes, reports
 * main-frame load and HTTP errors to the activity, and cancels loads that hit certificate errors.
 * It also holds the file-chooser callback and camera Uri that ChooserOrPermissionCallback stores
 * here while the chooser activity is open.
 */
package cn.beldero.cons;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ConsWebViewClient extends WebViewClient {
    /**
     * Pending page callback for a file input, set by ChooserOrPermissionCallback just before the
     * chooser starts.
     */
    public ValueCallback filePathCallback;
    /**
     * MediaStore Uri the camera writes to, set only when a camera app resolves.
     */
    public Uri cameraImageUri;
    public static final int DEFAULT_CODE = 0;
    public final Activity activity;
    public final WebViewMessageHandler handler;
    public final WebView webView;
    public ConsWebViewClient(WebViewMessageHandler h, Activity a, WebView w) {
        super();
        handler = h;
        webView = w;
        activity = a;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Clearing here means goBack, which is mode 3 of WebViewMessageHandler, cannot leave the
        // home page for pages visited before it.
        if (url.endsWith("/mobile/home")) {
            // 如果 URL 是特定于主页的 URL，清除 WebView 的历史记录
            webView.clearHistory();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older overload has no request to test, so it reports every failure it receives.
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.d(handler.activity.TAG, "onReceivedError");
        handler.activity.handleWebViewLoadErrorEvent(view, failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // HTTP 错误处理，仅处理主框架的错误
        if (request.isForMainFrame()) {
            Log.d(handler.activity.TAG, "onReceivedHttpError");
            handler.activity.handleWebViewLoadErrorEvent(view, request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // No super call: the framework's one passes main-frame errors on to the older overload
        // above, which would handle the same failure a second time.
        if (request.isForMainFrame()) {
            Log.d(handler.activity.TAG, "onReceivedError");
            handler.activity.handleWebViewLoadErrorEvent(view, request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The parameter named handler shadows the field of the same name; cancel makes the load
        // fail rather than continue over an invalid certificate.
        if (handler != null) {
            // 证书无效时不继续加载
            handler.cancel();
        }
    }
}
