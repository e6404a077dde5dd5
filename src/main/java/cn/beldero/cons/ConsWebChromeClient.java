/*
 * Handles browser events for one WebView. It logs page console output and drives the activity's
 * loading indicator from load progress. It also turns file-input requests into a camera and
 * storage permission request, which ChooserOrPermissionCallback answers. Progress handling reads
 * the view's entry in activity.webViewArrayMap, which WebViewMessageHandler creates in mode 1, and
 * the showloading flag, which mode 0 sets before each URL load.
 */
package cn.beldero.cons;

import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ConsWebChromeClient extends WebChromeClient {
    public final WebViewMessageHandler handler;
    public final WebView webView;
    public ConsWebChromeClient(WebViewMessageHandler h, WebView w) {
        super();
        handler = h;
        webView = w;
    }
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // 在这里获取并处理 JavaScript 的 console.log 输出
        Log.d(handler.activity.TAG, consoleMessage.message());

        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        String currentURL = view.getUrl();
        // Each new WebView first loads about:blank, and skipping it keeps that load from touching
        // the loading indicator.
        if (currentURL != null && !currentURL.equals("about:blank")) {
            if (newProgress == 100) {
                // On a finished login page the stored phone number is pushed in through the page's
                // setPhoneNumber function.
                if (currentURL.contains("/login")) {
                    String phoneNumber = handler.activity.webViewArrayMap.get(view).get("phonenumber").toString();
                    String javaScript = "javascript:setPhoneNumber('" + phoneNumber + "');";
                    webView.evaluateJavascript(javaScript, null);
                }
                boolean showLoading = (boolean) handler.activity.webViewArrayMap.get(view).get("showloading");
                // The flag is cleared at 100, so later loads of the same view leave the indicator
                // alone until mode 0 sets the flag again; the view stays hidden while the activity
                // is in its download-update state.
                if (showLoading) {
                    handler.activity.showLoading(false);
                    if (!handler.activity.inDownloadUpdateState) {
                        view.setVisibility(View.VISIBLE);
                    }
                    handler.activity.webViewArrayMap.get(view).put("showloading", false);
                }
            }
            else {
                boolean showLoading = (boolean) handler.activity.webViewArrayMap.get(view).get("showloading");
                // A flagged view is kept invisible behind the indicator while loading, so partly
                // rendered content is not shown.
                if (showLoading) {
                    handler.activity.showLoading(true);
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // 设置选择图片或文件的回调
        String cameraPermissionDescription = "拍摄权限说明：用于使用相机识别会诊单。\n存储权限说明：用于从相册里选择图片进行识别。";
        handler.activity.sendRequestPermissionsMessage(
                new String[] {
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                },
                cameraPermissionDescription,
                new ChooserOrPermissionCallback(webView, filePathCallback, fileChooserParams));
        // Returning true tells WebView the request is taken, so filePathCallback must be answered
        // later, either with null on refusal or from the chooser's result.
        return true;
    }
}
