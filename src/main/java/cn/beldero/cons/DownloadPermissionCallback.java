/*
 * Finishes a WebView download once storage permission is answered, and does nothing on refusal. A
 * blob URL can only be read inside the page. For one, the callback injects script that fetches the
 * blob, converts it to a base64 data URL and passes it to the page's Android bridge, and the MIME
 * type is left in a static field on BlobFileHandler. URLs starting with http are handed to
 * whatever app views them.
 */
package cn.beldero.cons;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class DownloadPermissionCallback implements BooleanCallback {
    public final ConsDownloadListener listener;
    public final String url;
    public final String mimeType;
    public final WebView webView;

    public DownloadPermissionCallback(ConsDownloadListener l, String u, String m, WebView w) {
        listener = l;
        url = u;
        mimeType = m;
        webView = w;
    }

    @Override
    public void onResult(boolean granted) {
        if (granted) {
            WebViewMessageHandler handler = listener.handler;
            String TAG = handler.activity.TAG;
            Log.d(TAG, "download start" + url + mimeType);
            // 处理 blob 类型的下载
            if (url.startsWith("blob")) {
                ConsQtActivity act = handler.activity;
                // Static, so a single value is shared across all WebViews; it is set before the
                // script is injected.
                BlobFileHandler.mimeType = mimeType;
                String js;
                if (url.startsWith("blob")) {
                    // The script re-reads the blob with XMLHttpRequest inside the page, reads it
                    // as a data URL and calls window.Android.getBase64FromBlobData, the
                    // BlobFileHandler that WebViewMessageHandler mode 1 registers under the name
                    // Android.
                    js = "javascript:  var request = new XMLHttpRequest();        request.open('GET', '" + url
                            + "', true);        request.setRequestHeader('Content-type', 'text/plain');        request.responseType = 'blob';        request.onload = function (e) {            if (this.status === 200) {                var blobFile = this.response;                var reader = new FileReader();                reader.readAsDataURL(blobFile);                reader.onloadend = function() {                var base64data = reader.result;                window.Android.getBase64FromBlobData(base64data);                }             }        };        request.send();";
                } else {
                    js = "javascript: console.log('It is not a Blob URL');";
                }
                Log.d(act.TAG, "blob download start" + js);
                ValueCallback callback = new JsResultCallback(listener);
                // The script's own return value goes only to JsResultCallback for logging; the
                // file data arrives through the bridge call.
                webView.evaluateJavascript(js, callback);
            } else if (url.startsWith("http")) {
                // 处理其他类型的下载
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                handler.activity.startActivity(intent);
            }
        }
    }
}
