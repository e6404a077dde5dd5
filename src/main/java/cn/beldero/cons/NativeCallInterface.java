/*
 * Contract for the app's native functions: update readiness and APK install, toasts, screen
 * orientation, scanners, image picking, permission checks, and microphone and speaker ids. It also
 * covers web views addressed by an int handle. The handle methods create, attach, show, hide,
 * size, move, navigate, reload and remove a web view. They also push OCR, speech, dismiss,
 * push-message, screen-capture and platform responses into it.
 */
package cn.beldero.cons;

public interface NativeCallInterface {
    void readyForDownloadUpdate();
    void showToast(String title, String text);
    int getScreenOrientation();
    void setScreenOrientation(boolean portrait, boolean landscape);
    boolean isOnAppMarket();
    void installApk(String path);
    void openScan();
    void openQRScan();
    void openImagePicker(int maxCount);
    void sendOcrToWebView(int webViewHandle, String cliId);

    void sendSpeechInputToWebView(int webViewHandle, String text);
    void sendConsDismissToWebView(int webViewHandle, String msg);
    void sendJPushDataToWebView(int webViewHandle, String msg);
    void sendScreenCaptureDataToWebView(int webViewHandle, int windowId, String data, String pictureName);

    void createNewWebView(int webViewHandle, String phoneNumber, boolean showLoading);
    void attachWebViewToMainLayout(int webViewHandle);
    void removeWebView(int webViewHandle);
    void showWebView(int webViewHandle);
    void hideWebView(int webViewHandle);
    void resizeWebView(int webViewHandle, int w, int h);
    void moveWebView(int webViewHandle, int x, int y);
    void loadUrlAtWebView(int webViewHandle, String url);
    void loadHtmlAtWebView(int webViewHandle, String html);
    boolean backWebView(int webViewHandle);
    void reloadWebView(int webViewHandle);
    void sendResponseToPlatform(int webViewHandle, String response);

    void registerNativeFunction();

    boolean checkAudioPermission();

    boolean checkVideoPermission();

    int getMicId();

    int getSpeakerId();
}
