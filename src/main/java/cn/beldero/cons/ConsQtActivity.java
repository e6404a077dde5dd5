/*
 * Hosts a Qt-based native app on Android and bridges its native code, a set of tagged WebViews and
 * platform services. Native code calls the interface methods, which pack their arguments into
 * Message objects and post them to main-looper handlers, so WebView work happens on the UI thread.
 * Results travel back through the static native* methods, mostly only once isNativeRegistered is
 * true. Pages receive data as JavaScript calls built from escaped, single-quoted string literals,
 * sent to the last shown bridge view. The activity also runs permission prompts, audio routing,
 * push and notification intents, photo, picker and QR-scan results, network-state listening and
 * the double-press exit.
 */
package cn.beldero.cons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import annotation.CalledFromNative;
import cn.jpush.android.api.JPushInterface;
import cn.beldero.conspro.R;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;

import compress.ImageCompressEngine;
import integration.ScanIntegrator;
import result.ScanResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Native code reaches this activity through NativeCallInterface, and the network receiver reaches
 * it through NetworkStateListener. onResume and onPause add and remove it as a listener, and
 * registerNativeFunction registers the receiver that onDestroy later unregisters.
 */
public class ConsQtActivity extends QtActivity implements NativeCallInterface, NetworkStateListener {
    private static final int REQUEST_CODE_CHOOSE = 23;
    /**
     * The channel for call notifications, created in onCreate and used by ConsJPushReceiver.
     */
    static final String CALL_CHANNEL_ID = "cons_call";
    private static final String CALL_GROUP_ID = "cons";
    /**
     * Set to this activity in onCreate after super.onCreate, so getContext and the FileProvider
     * calls see null before then; being static, it holds whichever instance was created last.
     */
    static Context context;
    /**
     * Static and set only by registerNativeFunction, so it stays true across activity instances in
     * the same process; guarded native calls are skipped while it is false.
     */
    public static boolean isNativeRegistered;
    /**
     * Target of every script sent through sendJavascriptToWebView; showWebView updates it, and
     * until then scripts go to the view tagged 1.
     */
    public static int lastActiveBridgeWebViewTag = 1;
    private ScreenOrientationListener consOrientationEventListener;
    private Dialog dialog;
    private boolean isFirstUse;
    private View mLoadingView;
    FrameLayout mRootLayout;
    private String scanCameraPath;
    /**
     * Last rotation reported to native, a Surface rotation value from getScreenOrientation;
     * loadWebview seeds it and onOrientationChanged compares new readings against it.
     */
    private int screenOritentation;
    /**
     * On releases before Android S, records whether startBluetoothSco was called without a
     * matching stop, so setDeviceSco starts and stops SCO only once each.
     */
    private boolean mScoStarted = false;
    String TAG = "ConsQtActivity";
    /**
     * Starts at construction time, so a back press that native does not consume within two seconds
     * of creation finishes the activity at once; later presses are measured from the last press
     * that showed the toast.
     */
    private long mLastSystemBackTime = System.currentTimeMillis();
    public String JPushRID = "";
    AlertDialog alertDialog = null;
    AlertDialog.Builder alertDialogBuilder = null;
    Toast toast = null;
    /**
     * Request code for the camera capture started by takeScanPhoto; onActivityResult tells it
     * apart from 12, used for the file chooser, and from IntentIntegrator.REQUEST_CODE, so the
     * three values must stay distinct.
     */
    private int ACTIVITY_REQEUST_CODE_SCAN = 11;
    /**
     * Keys of the map that sendRequestPermissionsMessage builds and that
     * onRequestPermissionsResult reads back.
     */
    private final String REQUEST_PERMISSIONS_DESCRIPTION_KEY = "description";
    private final String REQUEST_PERMISSIONS_PERMISSIONS_KEY = "permissions";
    private final String REQUEST_PERMISSIONS_CALLBACK_KEY = "callback";
    /**
     * Holds the request whose result onRequestPermissionsResult is waiting for. It starts as an
     * empty Message whose obj is null, and a result is matched only when obj carries the
     * permissions map.
     */
    Message requestPerssminsLastMessage = new Message();
    /**
     * Keys into each web view's entry of webViewArrayMap; handleWebViewLoadErrorEvent reads the
     * error bridge through WEBVIEW_DATA_ERROR_BRIDGE.
     */
    private final String WEBVIEW_DATA_PHONE_NUMBER = "phonenumber";
    private final String WEBVIEW_DATA_ERROR_BRIDGE = "errorbridge";
    private final String WEBVIEW_DATA_SHOW_LOADING = "showloading";
    private final String WEBVIEW_DATA_HOME_PAGE = "homepage";
    private final String ABOUT_BLANK_URL = "about:blank";
    /**
     * Once set by readyForDownloadUpdate, it keeps the loading view and the web views hidden;
     * nothing in this class sets it back to false.
     */
    boolean inDownloadUpdateState = false;
    /**
     * Keyed by WebView, with each value holding per-view data under the WEBVIEW_DATA_* keys;
     * findWebViewByTag looks views up by their Integer tag, so every key must carry one.
     */
    protected Map<WebView, Map<String, Object>> webViewArrayMap = new HashMap<>();
    /**
     * Each handler pairs a WebViewMessageHandler with its own operation number. message.what
     * carries the web view tag unless noted otherwise.
     */
    protected Handler createNewWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 1));
    protected Handler removeWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 2));
    protected Handler moveWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 11));
    protected Handler resizeWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 12));
    protected Handler attachWebViewToMainLayoutHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 13));
    protected Handler loadUrlAtWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 0));
    protected Handler backWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 3));
    protected Handler setWebViewVisibleHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 4));
    protected Handler loadHtmlAtWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 5));
    protected Handler loadWebviewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 6));
    protected Handler showToastHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 7));
    protected Handler reloadWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 8));
    protected Handler showPerimissionDialogHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 9));
    protected Handler sendJavascriptToWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(this, 10));

    /**
     * Shows the prompt only when notifications are disabled for the app. onCreate calls it on
     * first use only, and the two PermissionSettingsListener operation numbers decide what each
     * button does.
     */
    private void checkNotifyPermission() {
        Context applicationContext = context.getApplicationContext();
        if (!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) {
            alertDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle("\u901a\u77e5\u6743\u9650\u5f00\u542f\u63d0\u9192")
                    .setMessage("\u5f00\u542f\u901a\u77e5\u6743\u9650\u4ee5\u4fbf\u4e8e\u4f1a\u8bca\u6d88\u606f\u53ca\u65f6\u63a8\u9001\uff0c\u662f\u5426\u524d\u5f80\u8bbe\u7f6e\uff1f")
                    .setPositiveButton("\u53bb\u8bbe\u7f6e", new PermissionSettingsListener(this, 3))
                    .setNegativeButton("\u53d6\u6d88", new PermissionSettingsListener(this, 2));
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Undoes setCommunicationDevice, an API 31 call; setDeviceSco calls it only on Android S and
     * later.
     */
    private void clearCommunicationDevice() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).clearCommunicationDevice();
    }

    /**
     * Creates an empty JPEG file in the app's external pictures directory. createTempFile appends
     * a random part to the timestamped prefix, so two calls in the same second still get different
     * names. Returns null when the file can't be created, and takeScanPhoto then starts no camera.
     */
    private File createImageFile() {
        String prefix = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file;
        try {
            file = File.createTempFile(prefix, ".jpg", externalFilesDir);
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Returns a javascript: URL that, loaded into a web view, fetches the blob with XMLHttpRequest
     * and reads it as a data URL. It then passes the base64 result to a JavaScript interface named
     * Android through getBase64FromBlobData, so that interface must be exposed on the web view for
     * the data to arrive. Any URL not starting with blob yields a script that only logs to the
     * console.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        if (blobUrl.startsWith("blob")) {
            return "javascript: var xhr = new XMLHttpRequest();xhr.open('GET', '" + blobUrl
                    + "', true);xhr.responseType = 'blob';xhr.onload = function(e) {    if (this.status == 200) {        var blobFile = this.response;        var reader = new FileReader();        reader.readAsDataURL(blobFile);        reader.onloadend = function() {            base64data = reader.result;            Android.getBase64FromBlobData(base64data);        }    }};xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    /**
     * Null until the first onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    // Maps denied permissions to the display names shown in the settings prompt
    private static LinkedList<String> getForbiddenPermissionStrings(LinkedList<String> permissions) {
        // Both storage permissions map to the same label, so denying read and write together
        // yields it twice. Camera and microphone get their own labels, and any other permission is
        // left out, so the result can be shorter than the input.
        LinkedList<String> names = new LinkedList<>();
        for (String permission : permissions) {
            if (!"android.permission.READ_EXTERNAL_STORAGE".equals(permission)
                    && !"android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
                if ("android.permission.CAMERA".equals(permission)) {
                    names.add("\u76f8\u673a");
                    continue;
                }
                if ("android.permission.RECORD_AUDIO".equals(permission)) {
                    names.add("\u9ea6\u514b\u98ce");
                }
                continue;
            }
            names.add("\u5b58\u50a8");
        }
        return names;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // A null value returns the bare word null; callers wrap the result in quotes, so the page
        // receives the string 'null' rather than a JavaScript null.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again; for example it's becomes it\'s and a\b becomes a\\b. U+2028 and
        // U+2029 are escaped because JavaScript treats them as line terminators inside a string
        // literal.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Routes a launch or new intent by action: NOTIFY_DEFAULT carries push data and
     * NOTIFY_ANSWER_CALL comes from the call notification. Any other action, or a null intent or
     * action, is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (!action.equals(ConsNotifyService.NOTIFY_DEFAULT)) {
                if (action.equals(ConsNotifyService.NOTIFY_ANSWER_CALL)) {
                    // Cancels the last call notification before parsing, so it disappears even
                    // when the extras fail to parse; an id of 0 means none was recorded.
                    int lastNotifyCallId = ConsNotifyService.lastNotifyCallId;
                    if (lastNotifyCallId != 0) {
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(lastNotifyCallId);
                    }
                    String extras = intent.getStringExtra("extras");
                    try {
                        JSONObject object = new JSONObject(extras);
                        // Only an object with a params member whose data is a string produces
                        // clientSendSystemMessageClickEvent; a JSONException from a missing data
                        // member is only logged.
                        if (object.has("params")) {
                            sendJavascriptToWebView(1,
                                    "clientSendSystemMessageClickEvent('"
                                    + escapeJsString(object.getJSONObject("params").getString("data")) + "')");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String pushData;
                // The data URI takes precedence, and the JMessageExtra extra is read only when the
                // intent has no data; with neither there is nothing to deliver.
                if (intent.getData() != null) {
                    pushData = intent.getData().toString();
                } else {
                    pushData = null;
                }
                if (pushData == null && intent.getExtras() != null) {
                    pushData = intent.getExtras().getString("JMessageExtra");
                }
                if (pushData == null) {
                    return;
                }
                // The app badge is cleared for every intent that carries push data, before native
                // or the page sees it.
                JPushInterface.setBadgeNumber(this, 0);
                // Native gets the payload first, and the page sees it only when native returns
                // false; while native is not registered, the payload is dropped.
                if (isNativeRegistered && !nativeReceiveJPushData(pushData)) {
                    sendJPushDataToWebView(1, pushData);
                }
            }
        }
    }

    final void handleWebViewLoadErrorEvent(WebView view, String failingUrl) {
        // Failures on about:blank are ignored. The view must already be in webViewArrayMap with an
        // ErrorPageBridge entry, or the lookup below throws.
        if (view != null && failingUrl != null && !failingUrl.equals(ABOUT_BLANK_URL)) {
            // Hides the loading view and stores the failing URL on the view's ErrorPageBridge
            // before error.html replaces the content.
            showLoading(false);
            ((ErrorPageBridge) webViewArrayMap.get(view).get(WEBVIEW_DATA_ERROR_BRIDGE)).url = failingUrl;
            // During the update download the view stays hidden but still loads the error page.
            if (!inDownloadUpdateState) {
                view.setVisibility(View.VISIBLE);
            }
            view.loadUrl("file:///android_asset/error.html");
        }
    }

    /**
     * True when either argument is null or the list is empty.
     */
    final boolean hasPermissions(Context context, String... permissions) {
        // Returns false at the first permission not granted; for example, CAMERA granted and
        // RECORD_AUDIO denied gives false whatever their order.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates the call group and channel on Android O and later. createNotificationChannel leaves
     * an existing channel's importance, sound and vibration as they are, so changing them here
     * does not reach devices where the channel already exists.
     */
    private void initNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(CALL_GROUP_ID, "\u4f1a\u8bca"));
                NotificationChannel channel = new NotificationChannel(CALL_CHANNEL_ID, "\u4f1a\u8bca\u6765\u7535",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setGroup(CALL_GROUP_ID);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // The sound comes from the raw resource entercons in this package and rings as a
                // ringtone does.
                channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/entercons"),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "initNotificationChannel");
            }
        }
    }

    /**
     * Returns true only when deviceId belongs to a current output device of type Bluetooth SCO. An
     * id of 0, which getSpeakerId yields when no output matched, returns false at once, and so
     * does an id no longer present.
     */
    private boolean isScoDevice(int deviceId) {
        if (deviceId == 0) {
            return false;
        }
        for (AudioDeviceInfo info : ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (info.getId() == deviceId) {
                return info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            }
        }
        return false;
    }

    /**
     * Runs as the permission callback from openScan. When the camera permission is denied or no
     * file can be created, nothing starts and native gets no scan response. The path is stored
     * before the camera starts, so onActivityResult can pass it to native and delete it.
     */
    private void takeScanPhoto(boolean granted) {
        if (granted) {
            Intent intent = new Intent();
            intent.setAction("android.media.action.IMAGE_CAPTURE");
            File file = createImageFile();
            if (file != null) {
                // The camera writes into the file through a FileProvider content URI. Its
                // authority is the process name plus .qtprovider, so a provider with that
                // authority must be declared for getUriForFile to succeed.
                intent.putExtra("output",
                        FileProvider.getUriForFile(context, getApplicationInfo().processName + ".qtprovider", file));
                scanCameraPath = file.getAbsolutePath();
                startActivityForResult(intent, ACTIVITY_REQEUST_CODE_SCAN);
            }
        }
    }

    /**
     * Scales by the display density and truncates toward zero; for example, 100 pt at density 2.75
     * gives 275 px, and 3 pt gives 8 px, not 8.25.
     */
    private int ptToPx(int pt) {
        return (int) (pt * getResources().getDisplayMetrics().density);
    }

    /**
     * Routes call audio to the output whose id matches; with no match, the current route is left
     * unchanged.
     */
    private void setCommunicationDevice(int deviceId) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (info.getId() == deviceId) {
                audioManager.setCommunicationDevice(info);
                return;
            }
        }
    }

    /**
     * On Android S and later, each call sets or clears the communication device. Before S, the
     * legacy SCO calls are paired through mScoStarted: an SCO id starts SCO only when it is not
     * started, and a non-SCO id stops it only when it is. Repeated calls with the same kind of
     * device do nothing.
     */
    private void setDeviceSco(int deviceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isScoDevice(deviceId)) {
                setCommunicationDevice(deviceId);
            } else {
                clearCommunicationDevice();
            }
        } else if (isScoDevice(deviceId) && !mScoStarted) {
            startBluetoothSco();
            mScoStarted = true;
        } else if (!isScoDevice(deviceId) && mScoStarted) {
            stopBluetoothSco();
            mScoStarted = false;
        }
    }

    private void startBluetoothSco() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).startBluetoothSco();
    }

    private void stopBluetoothSco() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).stopBluetoothSco();
    }

    @Override
    public void attachWebViewToMainLayout(int tag) {
        // Like the other view operations, this only posts the tag to the main thread and returns
        // before the view is attached.
        Message message = new Message();
        message.what = tag;
        attachWebViewToMainLayoutHandler.sendMessage(message);
    }

    @Override
    public boolean backWebView(int tag) {
        // Native calls this from its own thread, and web views and webViewArrayMap belong to the
        // main thread, so the check runs there and this thread waits for its answer.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            FutureTask<Boolean> task = new FutureTask<>(() -> backWebView(tag));
            runOnUiThread(task);
            try {
                return task.get();
            } catch (ExecutionException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Returns true only when a back navigation was queued. It returns false when no view has
        // the tag, the view shows a top-level page, or it has no history.
        WebView view = findWebViewByTag(tag);
        if (view != null) {
            String url = view.getUrl();
            // Top-level pages do not navigate back inside the web view
            if (!url.endsWith("/mobile/home") && !url.endsWith("/mobile/inviter") && !url.endsWith("/mobile/invitee")
                    && !url.endsWith("/mobile/my") && view.canGoBack()) {
                Message message = new Message();
                message.what = tag;
                backWebViewHandler.sendMessage(message);
                return true;
            }
        }
        return false;
    }

    /**
     * Pass the outcome of a permission request to native; the result is dropped while native is
     * not registered.
     */
    static void onAudioPermissionResult(boolean granted) {
        if (isNativeRegistered) {
            nativeAudioPermissionResult(granted);
        }
    }

    static void onVideoPermissionResult(boolean granted) {
        if (isNativeRegistered) {
            nativeVideoPermissionResult(granted);
        }
    }

    @Override
    public boolean checkAudioPermission() {
        // Posts a microphone request and returns whether the permission is granted at this moment.
        // The request completes later on the main thread, so a false returned here can be followed
        // by a grant reported through the ActivityBooleanCallback.
        String[] permissions = {"android.permission.RECORD_AUDIO"};
        sendRequestPermissionsMessage(permissions,
                "\u5f55\u97f3\u6743\u9650\u8bf4\u660e\uff1a\u7528\u4e8e\u4f7f\u7528\u91c7\u96c6\u9ea6\u514b\u98ce\u6570\u636e\u8fdb\u884c\u4f1a\u8bca\u97f3\u9891\u4ea4\u6d41",
                new ActivityBooleanCallback(1));
        return hasPermissions(this, permissions);
    }

    @Override
    public boolean checkVideoPermission() {
        // Same flow as checkAudioPermission but for the camera, with a different
        // ActivityBooleanCallback operation number.
        String[] permissions = {"android.permission.CAMERA"};
        sendRequestPermissionsMessage(permissions,
                "\u89c6\u9891\u6743\u9650\u8bf4\u660e\uff1a\u7528\u4e8e\u4f7f\u7528\u91c7\u96c6\u76f8\u673a\u6570\u636e\u8fdb\u884c\u4f1a\u8bca\u89c6\u9891\u4ea4\u6d41",
                new ActivityBooleanCallback(0));
        return hasPermissions(this, permissions);
    }

    @Override
    public void createNewWebView(int tag, String phoneNumber, boolean showLoading) {
        Message message = new Message();
        message.what = tag;
        // The consumer reads the list by position: activity, then showLoading, then phoneNumber.
        LinkedList<Object> list = new LinkedList<>();
        list.add(this);
        list.add(showLoading);
        list.add(phoneNumber);
        message.obj = list;
        createNewWebViewHandler.sendMessage(message);
    }

    public WebView findWebViewByTag(int tag) {
        // Scans every view and returns one whose Integer tag equals tag, or null when none does;
        // if two views share a tag, the HashMap order decides which is returned.
        for (Map.Entry<WebView, Map<String, Object>> entry : webViewArrayMap.entrySet()) {
            WebView key = entry.getKey();
            if (((Integer) key.getTag()).intValue() == tag) {
                return key;
            }
        }
        return null;
    }

    // Prefers a Bluetooth SCO mic, then a wired headset, then the built-in mic
    @Override
    public int getMicId() {
        AudioDeviceInfo[] devices = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_INPUTS);
        // Keeps the first SCO input and the first wired input but the last built-in mic seen, then
        // prefers SCO, then wired, then built-in. For example, inputs SCO 12, wired 7 and built-in
        // 3 give 12; without SCO they give 7; with only built-in, 3; with none of the three, 0.
        int wiredId = 0;
        int scoId = 0;
        int builtinId = 0;
        for (AudioDeviceInfo info : devices) {
            Log.d("device info",
                    info.getId() + " " + info.getType() + " " + info.getProductName() + " " + info.isSource());
            if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                if (scoId == 0) {
                    scoId = info.getId();
                }
            } else if (info.getType() != AudioDeviceInfo.TYPE_WIRED_HEADSET && info.getType() != AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    builtinId = info.getId();
                }
            } else if (wiredId == 0) {
                wiredId = info.getId();
            }
        }
        return scoId <= 0 ? wiredId <= 0 ? builtinId : wiredId : scoId;
    }

    @Override
    public int getScreenOrientation() {
        // Returns the display rotation as a Surface.ROTATION_* value from 0 to 3, not as an
        // ActivityInfo orientation constant.
        return ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    // Prefers a Bluetooth SCO output, then a wired headset, then the built-in speaker, and routes audio to it
    @Override
    public int getSpeakerId() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        boolean speakerphoneOn = false;
        int wiredId = 0;
        int scoId = 0;
        int builtinId = 0;
        for (AudioDeviceInfo info : devices) {
            Log.d("speaker info",
                    info.getId() + " " + info.getType() + " " + info.getProductName() + " " + info.isSource());
            // Unlike getMicId, this loop keeps the last SCO and the last wired device seen.
            if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                scoId = info.getId();
            } else if (info.getType() != AudioDeviceInfo.TYPE_WIRED_HEADSET && info.getType() != AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    builtinId = info.getId();
                }
            } else {
                wiredId = info.getId();
            }
        }
        // Three outcomes follow. With SCO: SCO routing on, speakerphone off, and the SCO id
        // returned. Without SCO but with a wired headset: both off and the wired id returned. With
        // neither: speakerphone on and the built-in speaker id returned. For example, outputs
        // wired 7 and speaker 2 give 7 with speakerphone off.
        boolean bluetoothScoOn = true;
        boolean usesBuiltinSpeaker;
        if (wiredId > 0) {
            usesBuiltinSpeaker = false;
        } else {
            usesBuiltinSpeaker = true;
            wiredId = builtinId;
        }
        if (scoId <= 0) {
            bluetoothScoOn = false;
            scoId = wiredId;
            speakerphoneOn = usesBuiltinSpeaker;
        }
        // The chosen id is applied through setDeviceSco before the speakerphone and SCO flags are
        // set; with no matching output it is 0, which setDeviceSco treats as non-SCO.
        setDeviceSco(scoId);
        audioManager.setSpeakerphoneOn(speakerphoneOn);
        audioManager.setBluetoothScoOn(bluetoothScoOn);
        return scoId;
    }

    @Override
    public void hideWebView(int tag) {
        Message message = new Message();
        message.what = tag;
        // arg1 0 hides and showWebView sends 1; this leaves lastActiveBridgeWebViewTag unchanged,
        // so scripts still go to the view last shown even after it is hidden.
        message.arg1 = 0;
        setWebViewVisibleHandler.sendMessage(message);
    }

    @Override
    public void installApk(String path) {
        // The FileProvider URI plus FLAG_GRANT_READ_URI_PERMISSION lets the package installer read
        // the file. The path must lie inside a directory the provider shares, or getUriForFile
        // throws IllegalArgumentException.
        File file = new File(path);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(context, getApplicationInfo().processName + ".qtprovider",
                file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    public boolean isOnAppMarket() {
        // True only when the process name equals one fixed package name and the manufacturer,
        // compared case-insensitively, is one of five listed names.
        String manufacturer = Build.MANUFACTURER;
        return getApplicationInfo().processName.equalsIgnoreCase("cn.beldero.conspro") && (manufacturer.equalsIgnoreCase("huawei")
                || manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("oppo") || manufacturer.equalsIgnoreCase("vivo")
                || manufacturer.equalsIgnoreCase("honor"));
    }

    @Override
    public void loadHtmlAtWebView(int tag, String html) {
        Message message = new Message();
        message.what = tag;
        message.obj = html;
        loadHtmlAtWebViewHandler.sendMessage(message);
    }

    @Override
    public void loadUrlAtWebView(int tag, String url) {
        Message message = new Message();
        message.what = tag;
        message.obj = url;
        if (url != null) {
            // Only load when the url is not blank
            int length = url.length();
            int codePoint;
            // Steps by code point, so a surrogate pair is tested as one character. The first
            // non-whitespace code point sends the message, so a url of only spaces is dropped,
            // while one with leading spaces is sent unchanged.
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = url.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    loadUrlAtWebViewHandler.sendMessage(message);
                    return;
                }
            }
        }
    }

    public void loadWebview() {
        // Native is notified before the portrait lock and the orientation listener are set up.
        if (isNativeRegistered) {
            nativeLoadWebview();
        }
        // The current rotation is stored before the listener starts, so the first change is
        // compared against it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        screenOritentation = getScreenOrientation();
        // One listener per activity, so a repeated load does not leave an earlier one running.
        if (consOrientationEventListener == null) {
            consOrientationEventListener = new ScreenOrientationListener(this);
        }
        consOrientationEventListener.enable();
    }

    @Override
    public void moveWebView(int tag, int x, int y) {
        Message message = new Message();
        message.what = tag;
        // x and y go to the handler as received, with no ptToPx step, unlike the width and height
        // in resizeWebView.
        message.arg1 = x;
        message.arg2 = y;
        moveWebViewHandler.sendMessage(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Dispatches on the request code: the scan photo (11), the web file chooser (12) and the
        // QR scanner (IntentIntegrator.REQUEST_CODE); other codes reach only the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
        if (ACTIVITY_REQEUST_CODE_SCAN == requestCode) {
            if (RESULT_OK == resultCode) {
                // Native receives the stored photo path and an empty data string.
                nativeScanResponse(scanCameraPath, "");
                // The photo is deleted right after the native call returns, so native code must
                // finish reading the file before it returns.
                new File(scanCameraPath).delete();
            }
        } else if (12 == requestCode) {
            // File chooser result for the main web view
            WebView view = findWebViewByTag(1);
            if (view != null) {
                // The main view's client must be a ConsWebViewClient, since the pending
                // filePathCallback and camera URI are read from it.
                ConsWebViewClient webViewClient = (ConsWebViewClient) view.getWebViewClient();
                if (webViewClient.filePathCallback != null) {
                    Uri[] uris;
                    if (resultCode == RESULT_OK) {
                        // Several picked files arrive as ClipData, which takes precedence over a
                        // single data URI. A result with neither is treated as a camera capture,
                        // so the URI the client prepared is returned, or null if there is none.
                        if (intent != null && (intent.getData() != null || intent.getClipData() != null)) {
                            if (intent.getClipData() != null) {
                                ClipData clipData = intent.getClipData();
                                int itemCount = clipData.getItemCount();
                                uris = new Uri[itemCount];
                                for (int i = 0; i < itemCount; i++) {
                                    uris[i] = clipData.getItemAt(i).getUri();
                                }
                            } else if (intent.getData() != null) {
                                uris = new Uri[]{intent.getData()};
                            } else {
                                uris = null;
                            }
                        } else {
                            Uri cameraImageUri = webViewClient.cameraImageUri;
                            if (cameraImageUri != null) {
                                uris = new Uri[]{cameraImageUri};
                            } else {
                                uris = null;
                            }
                        }
                    } else {
                        uris = null;
                    }
                    // The callback is answered once per request, with null on cancel, then cleared
                    // along with the camera URI; WebView opens no further chooser while a callback
                    // is still pending.
                    webViewClient.filePathCallback.onReceiveValue(uris);
                    webViewClient.filePathCallback = null;
                    webViewClient.cameraImageUri = null;
                }
            }
        } else if (IntentIntegrator.REQUEST_CODE == requestCode) {
            // QR code scanner result
            ScanResult scanResult;
            // This branch runs only for IntentIntegrator.REQUEST_CODE, so ScanIntegrator.requestCode
            // used in openQRScan must equal it or scan results are never handled.
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
                byte[] rawBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTES");
                int orientationExtra = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                // Integer.MIN_VALUE serves as the absent marker for the orientation extra and maps
                // to a null orientation.
                Integer orientation = orientationExtra == Integer.MIN_VALUE ? null : Integer.valueOf(orientationExtra);
                String errorCorrectionLevel = intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                String barcodeImagePath = intent.getStringExtra("SCAN_RESULT_IMAGE_PATH");
                scanResult = new ScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel, barcodeImagePath,
                        intent);
            } else {
                scanResult = new ScanResult(null, null, null, null, null, null, intent);
            }
            String contents = scanResult.contents;
            // Only non-null contents reach native; a cancelled scan builds a ScanResult with all
            // fields null, and nothing is sent.
            if (contents != null) {
                nativeQRScanResult(contents);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d("ConsQtActivity", "create");
        super.onCreate(bundle);
        context = this;
        mRootLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        // The loading view is inflated into the content FrameLayout without attaching and is then
        // added last, so it sits above earlier children; it starts hidden.
        mLoadingView = LayoutInflater.from(this).inflate(R.layout.loading_view, mRootLayout, false);
        mLoadingView.setVisibility(View.GONE);
        mRootLayout.addView(mLoadingView);
        Log.i("this", "in create is " + this);
        // The first-use flag is written with commit, which writes synchronously, so the
        // notification prompt appears only once unless app data is cleared.
        SharedPreferences sharedPreferences = getSharedPreferences("isFirstUse", MODE_PRIVATE);
        isFirstUse = sharedPreferences.getBoolean("isFirstUse", true);
        if (isFirstUse) {
            checkNotifyPermission();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isFirstUse", false);
            editor.commit();
        }
        // All WebView cookies are removed and flushed on each creation, so pages start without an
        // earlier session's cookies.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        // The launch intent is handled here; push data in it reaches native or the page only if
        // isNativeRegistered is already true, which registerNativeFunction sets.
        handleIntent(getIntent());
        initNotificationChannel();
    }

    @Override
    public void onDestroy() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so registerNativeFunction must have run on this instance first.
        unregisterReceiver(NetStateReceiverHolder.netStateReceiver);
        if (consOrientationEventListener != null) {
            consOrientationEventListener.disable();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Native gets the back event first and consumes it by returning true.
            if (isNativeRegistered && nativeSystemBack()) {
                return true;
            }
            // Press back twice within two seconds to exit
            if (System.currentTimeMillis() - mLastSystemBackTime > 2000L) {
                mLastSystemBackTime = System.currentTimeMillis();
                Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
            // Every back press returns true, so the system's default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNetConnected(NetworkType networkType) {
        // Native receives the ordinal of NetworkType, so reordering that enum changes the numbers
        // native sees; a disconnect reports type 0.
        Log.d(TAG, "onNetConnected" + networkType.ordinal());
        if (isNativeRegistered) {
            nativeNetworkStateNotify(true, networkType.ordinal());
        }
    }

    @Override
    public void onNetDisconnected() {
        Log.d(TAG, "onNetDisconnected");
        if (isNativeRegistered) {
            nativeNetworkStateNotify(false, 0);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public void onOrientationChanged() {
        // Native is notified only when the rotation differs from the stored one, so repeated
        // events for the same rotation are filtered out.
        int screenOrientation = getScreenOrientation();
        if (screenOrientation != screenOritentation) {
            screenOritentation = screenOrientation;
            if (isNativeRegistered) {
                nativeScreenOrientationChanged(getScreenOrientation());
            }
        }
    }

    @Override
    public void onPause() {
        // The activity is removed as a network listener while paused, and onResume adds it back,
        // so network callbacks reach it only while it is resumed.
        ArrayList observers = NetStateReceiverHolder.netStateReceiver.listeners;
        if (observers != null) {
            observers.remove(this);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the result against the pending request by comparing permission sets. Both arrays
        // are sorted in place first, so CAMERA and READ_EXTERNAL_STORAGE requested in one order
        // and returned in the other still match. A result for a different set never invokes the
        // callback, but it still clears the pending request.
        Message lastMessage = this.requestPerssminsLastMessage;
        if (lastMessage != null) {
            Object obj = lastMessage.obj;
            if (obj != null) {
                Map<String, Object> map = (HashMap<String, Object>) obj;
                String[] requestedPermissions = (String[]) map.get(REQUEST_PERMISSIONS_PERMISSIONS_KEY);
                BooleanCallback callback = (BooleanCallback) map.get(REQUEST_PERMISSIONS_CALLBACK_KEY);
                Arrays.sort(requestedPermissions);
                Arrays.sort(permissions);
                if (Arrays.equals(permissions, requestedPermissions) && callback != null) {
                    // The callback receives true only when every permission in the result is now
                    // granted.
                    callback.onResult(hasPermissions(this, permissions));
                    // Permissions denied with "don't ask again" need to be granted in the settings
                    LinkedList<String> forbidden = new LinkedList<>();
                    for (String permission : permissions) {
                        if (!hasPermissions(this, permission) && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            forbidden.add(permission);
                        }
                    }
                    if (!forbidden.isEmpty()) {
                        Iterable<String> forbiddenPermissionStrings = getForbiddenPermissionStrings(forbidden);
                        // The title places the labels between a fixed prefix and suffix, with a
                        // separator only between neighbours; for example, two labels give prefix,
                        // label one, separator, label two, suffix.
                        StringBuilder builder = new StringBuilder("\u8bf7\u6c42");
                        StringBuilder names = new StringBuilder();
                        Iterator<String> iterator = forbiddenPermissionStrings.iterator();
                        if (iterator.hasNext()) {
                            while (true) {
                                names.append(iterator.next());
                                if (!iterator.hasNext()) {
                                    break;
                                }
                                names.append("\u3001");
                            }
                        }
                        String title = builder.append(names.toString()).toString() + "\u6743\u9650\u5931\u8d25";
                        // Operation numbers 1 and 0 choose these buttons' actions, while the
                        // first-use notification prompt uses 3 and 2.
                        alertDialogBuilder = new AlertDialog.Builder(this).setTitle(title)
                                .setMessage("\u662f\u5426\u524d\u5f80\u8bbe\u7f6e\u624b\u52a8\u6388\u6743\uff1f")
                                .setPositiveButton("\u53bb\u6388\u6743", new PermissionSettingsListener(this, 1))
                                .setNegativeButton("\u53d6\u6d88", new PermissionSettingsListener(this, 0));
                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                this.requestPerssminsLastMessage = null;
            }
        }
    }

    @Override
    public void onResume() {
        NetStateChangeReceiver receiver = NetStateReceiverHolder.netStateReceiver;
        // The contains check keeps the listener list free of duplicates.
        if (!receiver.listeners.contains(this)) {
            receiver.listeners.add(this);
        }
        super.onResume();
    }

    @Override
    public void openImagePicker(int maxCount) {
        // The picker opens only after the camera and read-storage permissions are both granted;
        // nothing is reported from here on denial.
        sendRequestPermissionsMessage(new String[]{"android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE"},
                "\u62cd\u6444\u6743\u9650\u8bf4\u660e\uff1a\u7528\u4e8e\u4f7f\u7528\u76f8\u673a\u8bc6\u522b\u4f1a\u8bca\u5355\u3002\n\u5b58\u50a8\u6743\u9650\u8bf4\u660e\uff1a\u7528\u4e8e\u4ece\u76f8\u518c\u91cc\u9009\u62e9\u56fe\u7247\u8fdb\u884c\u8bc6\u522b\u3002",
                granted -> {
                    if (granted) {
                        openImagePickerImpl(maxCount);
                    }
                });
    }

    public void openImagePickerImpl(int maxCount) {
        // Single is used only when maxCount is 1.
        PictureSelector.create(this).openGallery(SelectMimeType.ofImage()).setImageEngine(PickerImageEngine.INSTANCE)
                .setSelectionMode(maxCount == 1 ? SelectModeConfig.SINGLE : SelectModeConfig.MULTIPLE)
                .setMaxSelectNum(maxCount).isPreviewFullScreenMode(true)
                .isPreviewZoomEffect(true).setEditMediaInterceptListener(new CropEditInterceptor(this))
                .setCompressEngine(new ImageCompressEngine(11)).forResult(new PickerResultCallback(this));
    }

    @Override
    public void openQRScan() {
        // Builds the scan intent directly from the integrator's extras and capture activity and
        // starts it with integrator.requestCode.
        ScanIntegrator integrator = new ScanIntegrator(this);
        HashMap<String, Object> moreExtras = integrator.moreExtras;
        moreExtras.put("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
        moreExtras.put("PROMPT_MESSAGE", "\u8bf7\u5c06\u4e8c\u7ef4\u7801\u653e\u5165\u6846\u5185\u626b\u63cf");
        moreExtras.put("SCAN_CAMERA_ID", 0);
        moreExtras.put("BEEP_ENABLED", Boolean.TRUE);
        integrator.captureActivity = ToolbarCaptureActivity.class;
        if (integrator.captureActivity == null) {
            integrator.captureActivity = CaptureActivity.class;
        }
        Class captureActivity = integrator.captureActivity;
        Activity activity = integrator.activity;
        Intent intent = new Intent(activity, captureActivity);
        intent.setAction("com.google.zxing.client.android.SCAN");
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing capture activity in the task by clearing the
        // activities above it, and CLEAR_WHEN_TASK_RESET drops it when the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Each extra is put with the overload matching its runtime type, and any other type falls
        // back to toString, so the four extras set above go in as a boolean, a String, an int and
        // a boolean.
        for (Map.Entry<String, Object> entry : moreExtras.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
                continue;
            }
            if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
                continue;
            }
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
                continue;
            }
            if (value instanceof Double) {
                intent.putExtra(key, (Double) value);
                continue;
            }
            if (value instanceof Float) {
                intent.putExtra(key, (Float) value);
                continue;
            }
            if (value instanceof Bundle) {
                intent.putExtra(key, (Bundle) value);
                continue;
            }
            if (value instanceof int[]) {
                intent.putExtra(key, (int[]) value);
                continue;
            }
            if (value instanceof long[]) {
                intent.putExtra(key, (long[]) value);
                continue;
            }
            if (value instanceof boolean[]) {
                intent.putExtra(key, (boolean[]) value);
                continue;
            }
            if (value instanceof double[]) {
                intent.putExtra(key, (double[]) value);
                continue;
            }
            if (value instanceof float[]) {
                intent.putExtra(key, (float[]) value);
                continue;
            }
            if (value instanceof String[]) {
                intent.putExtra(key, (String[]) value);
                continue;
            }
            intent.putExtra(key, value.toString());
        }
        activity.startActivityForResult(intent, integrator.requestCode);
    }

    @Override
    public void openScan() {
        // The scan photo starts only after the camera permission request resolves; takeScanPhoto
        // does nothing on denial.
        sendRequestPermissionsMessage(new String[]{"android.permission.CAMERA"},
                "\u62cd\u6444\u6743\u9650\u8bf4\u660e\uff1a\u7528\u4e8e\u4f7f\u7528\u76f8\u673a\u5b9e\u73b0\u626b\u4e00\u626b\u529f\u80fd",
                granted -> takeScanPhoto(granted));
    }

    @Override
    public void readyForDownloadUpdate() {
        // The flag is set on the calling thread before the UI work is posted, so showLoading calls
        // and load errors that run after this see it.
        inDownloadUpdateState = true;
        runOnUiThread(() -> {
            mLoadingView.setVisibility(View.GONE);
            for (WebView view : webViewArrayMap.keySet()) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void registerNativeFunction() {
        // isNativeRegistered becomes true before the receiver is registered, so the first
        // connectivity broadcast can already reach native. The empty message carries what 0 to
        // loadWebviewHandler.
        isNativeRegistered = true;
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(NetStateReceiverHolder.netStateReceiver, filter);
        Message message = new Message();
        loadWebviewHandler.sendMessage(message);
    }

    @Override
    public void reloadWebView(int tag) {
        Message message = new Message();
        message.what = tag;
        reloadWebViewHandler.sendMessage(message);
    }

    @Override
    public void removeWebView(int tag) {
        Message message = new Message();
        message.what = tag;
        removeWebViewHandler.sendMessage(message);
    }

    @Override
    public void resizeWebView(int tag, int width, int height) {
        Message message = new Message();
        message.what = tag;
        // Width and height arrive in points and are converted before posting; for example, 100 by
        // 50 at density 2 becomes 200 by 100.
        message.arg1 = ptToPx(width);
        message.arg2 = ptToPx(height);
        resizeWebViewHandler.sendMessage(message);
    }

    @Override
    public void sendConsDismissToWebView(int tag, String data) {
        // Data is escaped and wrapped in single quotes, as in every send method here, so quotes
        // and newlines in data can't end the literal early.
        sendJavascriptToWebView(tag, "clientSendCloseConsEvent('" + escapeJsString(data) + "')");
    }

    @Override
    public void sendJPushDataToWebView(int tag, String data) {
        try {
            // The payload must hold an n_extras object. A missing n_extras, or params without a
            // string data member, makes a getter throw JSONException, which is only logged; an
            // n_extras without params sends nothing.
            JSONObject jsonObject = new JSONObject(data).getJSONObject("n_extras");
            if (jsonObject.has("params")) {
                sendJavascriptToWebView(tag,
                        "clientSendSystemMessageClickEvent('" + escapeJsString(jsonObject.getJSONObject("params").getString("data"))
                        + "')");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Scripts always go to the last shown bridge web view
    public void sendJavascriptToWebView(int tag, String script) {
        Message message = new Message();
        message.what = lastActiveBridgeWebViewTag;
        message.obj = script;
        sendJavascriptToWebViewHandler.sendMessage(message);
    }

    @Override
    public void sendOcrToWebView(int tag, String data) {
        sendJavascriptToWebView(tag, "clientSendOcrDataEvent('" + escapeJsString(data) + "')");
    }

    public void sendRequestPermissionsMessage(String[] permissions, String description, BooleanCallback callback) {
        // Posts the permissions, description and callback to the main thread as one map.
        // onRequestPermissionsResult later reads the permissions and callback by these same keys
        // from requestPerssminsLastMessage.
        Message message = new Message();
        HashMap<String, Object> map = new HashMap<>();
        map.put(REQUEST_PERMISSIONS_PERMISSIONS_KEY, permissions);
        map.put(REQUEST_PERMISSIONS_DESCRIPTION_KEY, description);
        map.put(REQUEST_PERMISSIONS_CALLBACK_KEY, callback);
        message.obj = map;
        showPerimissionDialogHandler.sendMessage(message);
    }

    @Override
    public void sendResponseToPlatform(int tag, String data) {
        sendJavascriptToWebView(tag, "clientSendResponseToPlatform('" + escapeJsString(data) + "')");
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void sendScreenCaptureDataToWebView(int tag, int type, String first, String second) {
        // type is formatted with %d and left unquoted, while both strings are escaped and quoted;
        // for example, type 2 with a and b gives clientSendScreenCaptureData(2, 'a', 'b').
        sendJavascriptToWebView(tag,
                String.format("clientSendScreenCaptureData(%d, '%s', '%s')", type, escapeJsString(first),
                        escapeJsString(second)));
    }

    @Override
    public void sendSpeechInputToWebView(int tag, String data) {
        sendJavascriptToWebView(tag, "clientSendSpeechInputDataEvent('" + escapeJsString(data) + "')");
    }

    @Override
    public void setScreenOrientation(boolean portrait, boolean landscape) {
        // Landscape wins when both are true, and neither gives unspecified.
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @CalledFromNative
    public void showLoading(boolean show) {
        // Runs on the UI thread, so native threads may call it. During the update download, the
        // view is made visible and hidden again in the same runnable, which leaves it hidden with
        // no frame drawn in between.
        runOnUiThread(() -> {
            if (mLoadingView != null) {
                mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
                if (inDownloadUpdateState) {
                    mLoadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void showToast(String title, String text) {
        Message message = new Message();
        // Only text travels in obj, with what fixed at 1.
        message.what = 1;
        message.obj = text;
        showToastHandler.sendMessage(message);
    }

    @Override
    public void showWebView(int lastActiveBridgeWebViewTag) {
        // The static tag is updated before the show message is posted, so scripts sent right after
        // this call target the newly shown view; arg1 1 means show.
        ConsQtActivity.lastActiveBridgeWebViewTag = lastActiveBridgeWebViewTag;
        Message message = new Message();
        message.what = lastActiveBridgeWebViewTag;
        message.arg1 = 1;
        setWebViewVisibleHandler.sendMessage(message);
    }

    public void startForegroundService() {
        // On Android O and later, asks ConsForegroundService to start with ACTION_START, then
        // tells native the app entered the background; on older releases only native is told.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent("ACTION_START", null, this, ConsForegroundService.class));
        }
        if (isNativeRegistered) {
            nativeEnterBackground();
        }
    }

    public void stopForegroundService() {
        // Stopping also goes through startForegroundService with ACTION_STOP, so on Android O and
        // later the service must still call startForeground promptly, as the platform requires of
        // any service started this way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent("ACTION_STOP", null, this, ConsForegroundService.class));
        }
        if (isNativeRegistered) {
            nativeEnterForeground();
        }
    }

    /**
     * Implemented in the loaded native library; calling one before that library is loaded throws
     * UnsatisfiedLinkError. Most calls in this class check isNativeRegistered first.
     */
    public static native void nativeAudioPermissionResult(boolean granted);

    public static native void nativeDismiss(String data);

    public static native void nativeEnterBackground();

    public static native void nativeEnterForeground();

    public static native void nativeJoin(String data);

    public static native void nativeLoadWebview();

    public static native void nativeLogout();

    public static native void nativeNetworkStateNotify(boolean connected, int networkType);

    public static native void nativeOcr(String data);

    public static native void nativePickerImage(Object images);

    public static native void nativePlayback(String data);

    public static native void nativeQRScanResult(String result);

    /**
     * Returns true when native consumed the push payload; false makes handleIntent forward it to
     * the page.
     */
    public static native boolean nativeReceiveJPushData(String data);

    public static native void nativeReceiveRequestFromPlatform(String data);

    public static native void nativeScanResponse(String path, String data);

    public static native void nativeScreenOrientationChanged(int orientation);

    public static native void nativeSetSelfInfo(String first, String second);

    public static native void nativeSpeechInputCancel(String data);

    public static native void nativeSpeechInputStart(String data);

    public static native void nativeSpeechInputStop(String data);

    /**
     * Returns true when native handled the back key; false falls through to the double-press exit
     * in onKeyDown.
     */
    public static native boolean nativeSystemBack();

    public static native void nativeVideoPermissionResult(boolean granted);
}
