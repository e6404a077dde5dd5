/*
 * Acts on the outcome of a permission request in one of two modes, fixed by which constructor
 * built it. In mode 0, made for a WebView file input, a grant leaves the page's callback on the
 * WebView's ConsWebViewClient. It then prepares a MediaStore capture target and launches a chooser
 * that offers documents plus the camera. A refusal answers the page with null. In mode 1, made for
 * the JS bridge, the microphone result is sent to the page, and speech input starts when the
 * result is a grant and the native side is registered.
 */
package cn.beldero.cons;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ChooserOrPermissionCallback implements BooleanCallback {
    /**
     * Picks the branch in onResult: 0 from the file-chooser constructor, 1 from the bridge
     * constructor; target and payload are cast according to it.
     */
    public final int mode;
    public final Object target;
    public final Object payload;

    public ChooserOrPermissionCallback(WebViewJsBridge t, String s) {
        mode = 1;
        target = t;
        payload = s;
    }
    public ChooserOrPermissionCallback(WebView t, ValueCallback v, WebChromeClient.FileChooserParams f) {
        mode = 0;
        target = t;
        payload = v;
    }

    @Override
    public void onResult(boolean granted) {
        if (mode == 0) {
            WebView webView = (WebView)target;
            ValueCallback filePathCallback = (ValueCallback)payload;
            if (granted) {
                // The cast expects the WebView's client to be a ConsWebViewClient; the page
                // callback and later the capture Uri are left there because the chooser's result
                // reaches the activity through startActivityForResult, not this method.
                ConsWebViewClient client = (ConsWebViewClient)webView.getWebViewClient();
                client.filePathCallback = filePathCallback;
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A MediaStore entry is created and set as EXTRA_OUTPUT only when some app can
                // handle image capture, so the camera writes the full image into that entry.
                if (cameraIntent.resolveActivity(client.activity.getPackageManager()) != null) {
                    // 准备提供给拍照功能保存照片的Uri
                    ContentResolver resolver = client.activity.getContentResolver();
                    // 准备存储在MediaStore中的ContentValues
                    ContentValues storeImageValues = new ContentValues();
                    String selectTime = "yyyyMMdd_HHmmss";
                    // Names the image after the current local time, giving IMG_ followed by date
                    // and time in the yyyyMMdd_HHmmss pattern, then .jpg.
                    String timeStamp  = new SimpleDateFormat(selectTime).format(new Date());
                    String imageFileName = "IMG_" + timeStamp + ".jpg";
                    storeImageValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
                    storeImageValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    storeImageValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    // 生成新的Uri
                    client.cameraImageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, storeImageValues);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, client.cameraImageUri);
                }
                //存储
                Intent storageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                storageIntent.addCategory(Intent.CATEGORY_OPENABLE); //只选择可打开的文件
                storageIntent.setType("*/*"); //文件类型
                String[] mimeTypes = {"image/*","application/pdf"}; //制定数据类型，可在数组中添加多种类型
                storageIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                storageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);//允许多选
                String selectImageOrFile = "选择文件";
                Intent chooserIntent = Intent.createChooser(storageIntent, selectImageOrFile);
                // 添加选项，拍照
                Intent[] intents = new Intent[1];
                intents[0] = cameraIntent;
                // EXTRA_INITIAL_INTENTS lists the camera intent next to the document pickers in
                // the one chooser.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
                // 启动选择器
                client.activity.startActivityForResult(chooserIntent, 12);
            }
            else {
                // Answering null tells the WebView that no file was picked, which closes out the
                // request the page started.
                filePathCallback.onReceiveValue(null);
            }
        }
        else {
            WebViewJsBridge bridge = (WebViewJsBridge)target;
            // Builds clientSendMicrophonePermission(true) or clientSendMicrophonePermission(false)
            // and sends it through the activity.
            String js = "clientSendMicrophonePermission(" + granted + ")";
            bridge.activity.sendJavascriptToWebView(1, js);
            // payload here is the string given to the bridge constructor.
            if (granted && ConsQtActivity.isNativeRegistered) {
                ConsQtActivity.nativeSpeechInputStart((String)payload);

            }
        }
    }
}
