/*
 * Carries out WebView operations on the handler's thread, with each instance bound to one
 * operation by mode. In most modes message.what is the WebView tag, and obj, arg1 and arg2 hold
 * the operands. Mode 1 builds a WebView, wires its clients, JS bridges and download listener, and
 * records its state map in activity.webViewArrayMap. Tag-based modes look the view up with
 * findWebViewByTag and return false when no view is found.
 */
package cn.beldero.cons;

import callback.MessageHandlerCallback;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class WebViewMessageHandler implements Handler.Callback {

    /**
     * Fixed per instance: each value from 0 to 12 selects one branch of handleMessage, and any
     * other value attaches a WebView to the root layout.
     */
    public final int mode;

    public final ConsQtActivity activity;

    public WebViewMessageHandler(ConsQtActivity a, int m) {
        mode = m;
        activity = a;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (mode == 0) {
            // Mode 0 loads obj as a URL and copies the view's homepage flag into showloading, so
            // only home-page loads drive the loading indicator in ConsWebChromeClient.
            int webViewTag = message.what;
            WebView webView = activity.findWebViewByTag(webViewTag);
            if (webView != null) {
                String url = message.obj.toString();
                Boolean isHomePage = (Boolean) activity.webViewArrayMap.get(webView).get("homepage");
                boolean showLoading = isHomePage;
                activity.webViewArrayMap.get(webView).put("showloading", showLoading);
                webView.loadUrl(url);
                return true;
            }
            return false;
        }
        else if (mode == 1) {
            // Mode 1: what becomes the new view's tag, and obj is a list whose index 1 is the
            // homepage flag and whose last element is the phone number; the view is not attached
            // here, since the default mode does that.
            WebView webView = new WebView(activity);
            webView.setTag(message.what);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true); // 启用 JavaScript 支持
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadUrl("about:blank");

            int webViewTag = message.what;
            ErrorPageBridge errorBridge = new ErrorPageBridge();
            errorBridge.webViewTag = webViewTag;
            webView.addJavascriptInterface(errorBridge, "errorBridge");

            webView.setWebViewClient(new ConsWebViewClient(this, activity, webView));

            webView.setBackgroundColor(Color.WHITE);
            WebSettings settings = webView.getSettings();
            // 设置 UserAgent
            settings.setUserAgentString("android-app");
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);


            LinkedList<Object> mlist = (LinkedList<Object>) message.obj;
            WebViewJsBridge webViewJsBridge = new WebViewJsBridge();
            webViewJsBridge.activity = activity;
            webViewJsBridge.webViewTag = message.what;
            webView.addJavascriptInterface(webViewJsBridge, "webview");
            BlobFileHandler blobFileHandler = new BlobFileHandler();
             // Registered as window.Android, the name the blob download script in
             // DownloadPermissionCallback calls.
             webView.addJavascriptInterface(blobFileHandler, "Android");
            blobFileHandler.holder = new MessageHandlerCallback(3, this);
            webView.setWebChromeClient(new ConsWebChromeClient(this, webView));



            // 设置 DownloadListener 并将 WebView 实例作为参数传递
            webView.setDownloadListener(new ConsDownloadListener(this, webView));

            // 创建一个 HashMap 存储 WebView 的相关状态信息
            Map<String, Object> webViewData = new HashMap<>();
            // For obj [a, true, b], homepage is true and phonenumber is b as a string; showloading
            // starts false so the first blank load does not touch the indicator.
            webViewData.put("phonenumber", mlist.getLast().toString());
            webViewData.put("errorbridge", errorBridge);
            webViewData.put("showloading", false);
            webViewData.put("homepage", mlist.get(1));
            // 将 WebView 实例和状态信息存储到 HashMap 中
            activity.webViewArrayMap.put(webView, webViewData);
            return true;
        }
        else if (mode == 2) {
            int webViewTag = message.what;
            WebView webView = activity.findWebViewByTag(webViewTag);
            if (webView != null) {
                // Mode 2 drops the state entry, detaches the view from the content root, then
                // destroys it.
                activity.webViewArrayMap.remove(webView);
                FrameLayout root = activity.findViewById(android.R.id.content);
                root.removeView(webView);
                webView.destroy();


                return true;
            }
            return false;
        }
        else if (mode == 3) {
            int webViewTag = message.what;
            WebView webView = activity.findWebViewByTag(webViewTag);
            if (webView != null) {
                // Mode 3 steps back in history, which ConsWebViewClient clears when the home page
                // finishes.
                webView.goBack();
                return true;
            }
            return false;
        }
        else if (mode == 4) {
            int webViewTag = message.what;
            View webView = activity.findWebViewByTag(webViewTag);

            boolean ret = false;

            if (webView != null) {
                // Mode 4: arg1 of 0 hides the view with GONE and any other value shows it, but
                // during a download update the view is forced to GONE whatever arg1 says.
                Log.d("setvisible", "value" + message.arg1);
                // 0 隐藏，其它值显示
                int value = View.VISIBLE;
                if (message.arg1 == 0) {
                    value = View.GONE;
                }
                webView.setVisibility(value);
                if (activity.inDownloadUpdateState) {
                    webView.setVisibility(View.GONE);
                }

                ret = true;
            }
            return ret;
        }
        else if (mode == 5) {
            int webViewTag = message.what;
            WebView webView = activity.findWebViewByTag(webViewTag);
            if (webView != null) {
                // htmlString 显示字符串
                String html = message.obj.toString();
                // "text/html" mimeType
                String mimeType = "text/html; charset=UTF-8";
                String encoding = "UTF-8";
                webView.loadData(html, mimeType, encoding);

                return true;
            }
            return false;
        }
        else if (mode == 6) {
            // Mode 6 ignores the message contents and has the activity run loadWebview.
            activity.loadWebview();
            return true;
        }
        else if (mode == 7) {
            // Mode 7 reuses one toast, created on first use and then given new text, so rapid
            // messages update a single toast instead of stacking.
            if (activity.toast == null) {
                activity.toast = Toast.makeText(activity, message.obj.toString(), Toast.LENGTH_SHORT);
            }
            activity.toast.setText(message.obj.toString());
            activity.toast.show();
            return true;
        }
        else if (mode == 8) {
            int webViewTag = message.what;
            WebView webView = activity.findWebViewByTag(webViewTag);
            if (webView != null) {
                webView.reload();
                return true;
            }
            return false;
        }
        else if (mode == 9) {
            // Mode 9 copies what and obj before any check, because the Looper recycles the
            // original message after dispatch; obj must be a HashMap holding description and
            // permissions, with an optional callback.
            activity.requestPerssminsLastMessage = new Message();
            activity.requestPerssminsLastMessage.what = message.what;
            activity.requestPerssminsLastMessage.obj = message.obj;

            if (message.obj == null) {
                return false;
            }

            Map<String, Object> args = (HashMap<String, Object>) message.obj;
            if (!args.containsKey("description") || !args.containsKey("permissions")) {
                return false;
            }

            String[] permissions = (String[]) args.get("permissions");
            BooleanCallback callback = (BooleanCallback) args.get("callback");

            // When any permission is missing, the callback is not run here; only when all are
            // already held is it called at once with true.
            if (!activity.hasPermissions(activity, permissions)) {
                // On devices whose manufacturer is huawei, an explanation dialog comes first and
                // its button sends the request through PermissionRetryListener; elsewhere the
                // request goes out directly with code 1.
                if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                    String description = args.get("description").toString();
                    activity.alertDialogBuilder = new AlertDialog.Builder(activity)
                            .setTitle("权限说明")
                            .setMessage(description)
                            .setPositiveButton("确定", new PermissionRetryListener(activity, permissions));

                    activity.alertDialog = activity.alertDialogBuilder.create();
                    activity.alertDialog.show();
                }
                else {
                    ActivityCompat.requestPermissions(activity ,permissions, 1);
                }
            } else if (callback != null) {
                callback.onResult(true);
            }
            return true;
        }
        else if (mode == 10) {
            int webViewTag = message.what;
            WebView webView = activity.findWebViewByTag(webViewTag);
            if (webView != null) {
                // Mode 10 wraps obj as script and discards the result; for example, foo() becomes
                // javascript:foo();.
                String js = "javascript:" + message.obj.toString() + ";";
                webView.evaluateJavascript(js, null);
                return true;
            }
            return false;
        }
        else if (mode == 11) {
            int webViewTag = message.what;
            View webView = activity.findWebViewByTag(webViewTag);
            if (webView != null) {
                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                // Modes 11 and 12 expect FrameLayout params, which the default mode sets when it
                // attaches the view.
                FrameLayout.LayoutParams webviewLayout = (FrameLayout.LayoutParams)layoutParams;
                // Mode 11 sets the margins in pixels; arg1 of 20 and arg2 of 100 place the view 20
                // px from the left and 100 px from the top.
                webviewLayout.leftMargin = message.arg1;
                webviewLayout.topMargin = message.arg2;
                webView.setLayoutParams(webviewLayout);

                return true;
            }
            return false;
        }
        else if (mode == 12) {
            int webViewTag = message.what;
            View webView = activity.findWebViewByTag(webViewTag);
            if (webView != null) {
                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                FrameLayout.LayoutParams webviewLayout = (FrameLayout.LayoutParams)layoutParams;
                // Mode 12 sets width to arg1 and height to arg2 in pixels; MATCH_PARENT, which is
                // -1, passes through as it is.
                webviewLayout.width = message.arg1;
                webviewLayout.height = message.arg2;
                webView.setLayoutParams(webviewLayout);

                return true;
            }
            return false;
        }
        else {
            int webViewTag = message.what;
            View webView = activity.findWebViewByTag(webViewTag);

            boolean ret = false;
            if (webView != null) {
                // Default mode: the view is detached from any current parent first, because
                // addView throws for a view that already has one, then added to mRootLayout at 0
                // by 0 until mode 12 sizes it.
                if (webView.getParent() != null) {
                    ((ViewGroup)webView.getParent()).removeView(webView);
                }
                ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
                activity.mRootLayout.addView(webView, layoutParams);
                ret = true;
            }
            return ret;
        }
    }
}
