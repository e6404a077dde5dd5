/*
 * Turns a WebView download request into a storage permission request on the activity. The download
 * itself runs in DownloadPermissionCallback once the answer is known, and that callback carries
 * the url, the MIME type and the WebView.
 */
package cn.beldero.cons;

import android.webkit.DownloadListener;
import android.webkit.WebView;

public final class ConsDownloadListener implements DownloadListener {
    public final WebViewMessageHandler handler;
    public final WebView webView;

    public ConsDownloadListener(WebViewMessageHandler h, WebView w) {
        handler = h;
        webView = w;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        String storagePermissionDescription = "存储权限说明：用于存储下载文件";
        handler.activity.sendRequestPermissionsMessage(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionDescription,
                new DownloadPermissionCallback(this, url, mimeType, webView));
    }
}
