/*
 * Logs, at error level under the activity's tag, the value returned by the script injected for
 * blob downloads; the cast expects the string result that evaluateJavascript delivers.
 */
package cn.beldero.cons;

import android.util.Log;
import android.webkit.ValueCallback;

public final class JsResultCallback implements ValueCallback {

    public final ConsDownloadListener listener;
    public JsResultCallback(ConsDownloadListener l) {
        listener = l;
    }

    @Override
    public void onReceiveValue(Object result) {
        // 处理JavaScript执行的结果
        String resultString = (String) result;
        Log.e(listener.handler.activity.TAG, "onReceiveValue " + resultString);
    }
}
