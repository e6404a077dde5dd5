/*
 * Drives ConsQtActivity's web views as the native side would, through public methods that take an
 * integer tag. Outcomes are checked through ShadowWebView: loads, visibility, history, evaluated
 * scripts, the JavaScript bridges, the error page, the loading overlay and layout. setUp starts a
 * fresh activity with native functions registered and keeps the loading overlay, the last child of
 * the content root. Activity calls are followed by idling the main looper before state is read.
 * Scripts are looked up on the view whose tag ConsQtActivity.lastActiveBridgeWebViewTag holds.
 */
package cn.beldero.cons;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.webkit.*;
import android.widget.FrameLayout;

import cn.jpush.android.api.JPushInterface;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 to 7: web views driven by native, messages to the page, the page bridge and the error page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private ConsQtActivity a;
    private FrameLayout root;
    private View loading;

    @Before
    public void setUp() {
        a = TestSupport.start(new Intent(), true);
        root = a.findViewById(android.R.id.content);
        loading = root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Every view here is created with phone number "138"; attaching and idling put it in the
     * layout before it is looked up by tag.
     */
    private WebView make(int tag, boolean home) {
        a.createNewWebView(tag, "138", home);
        a.attachWebViewToMainLayout(tag);
        TestSupport.idle();
        return a.findWebViewByTag(tag);
    }

    /**
     * The view's own tag holds its integer tag, which is how the tag to pass back to the activity
     * is found.
     */
    private ShadowWebView load(WebView v, String url) {
        a.loadUrlAtWebView((Integer) v.getTag(), url);
        TestSupport.idle();
        return shadowOf(v);
    }

    /**
     * Reads the script from whichever view the activity currently treats as last active, which is
     * where it sends page messages.
     */
    private String js(Runnable r) {
        r.run();
        TestSupport.idle();
        return shadowOf(a.findWebViewByTag(ConsQtActivity.lastActiveBridgeWebViewTag)).getLastEvaluatedJavascript();
    }

    /**
     * A minimal GET request in which only the URL and the main-frame flag vary.
     */
    private static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Feeds the view's own client an error with a fixed code and description.
     */
    private static void error(WebView v, String url, boolean main) {
        shadowOf(v).getWebViewClient().onReceivedError(v, req(url, main), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "x"; }
        });
    }

    @Test
    public void nativeWebViewCallsActOnTheTaggedView() {
        // View 2 exists first so the end of the test can check that calls on tag 1 never reloaded
        // it or went back in it.
        WebView other = make(2, false);
        WebView v = make(1, true);
        assertSame(root, v.getParent());
        ShadowWebView s = load(v, "https://h/login");
        // At full progress on the login URL, the page is given the phone number passed at
        // creation.
        s.getWebChromeClient().onProgressChanged(v, 100);
        assertEquals("javascript:setPhoneNumber('138');", s.getLastEvaluatedJavascript());
        a.hideWebView(1);
        TestSupport.idle();
        assertEquals(View.GONE, v.getVisibility());
        a.showWebView(1);
        TestSupport.idle();
        assertEquals(View.VISIBLE, v.getVisibility());
        a.loadHtmlAtWebView(1, "<p>x</p>");
        // Both the HTML load and the reload are recorded, the reload counted once.
        a.reloadWebView(1);
        TestSupport.idle();
        assertEquals("<p>x</p>", s.getLastLoadData().data);
        assertEquals(1, s.getReloadInvocations());
        s.pushEntryToHistory("https://h/one");
        s.pushEntryToHistory("https://h/two");
        // With history one then two, back returns true and lands on one.
        assertTrue(a.backWebView(1));
        TestSupport.idle();
        assertEquals("https://h/one", v.getUrl());
        assertEquals(0, shadowOf(other).getReloadInvocations() + shadowOf(other).getGoBackInvocations());
    }

    @Test
    public void messagesToPageRunMatchingScripts() {
        make(1, false);
        assertEquals("javascript:clientSendOcrDataEvent('o');", js(() -> a.sendOcrToWebView(1, "o")));
        assertEquals("javascript:clientSendSpeechInputDataEvent('s');", js(() -> a.sendSpeechInputToWebView(1, "s")));
        assertEquals("javascript:clientSendCloseConsEvent('c');", js(() -> a.sendConsDismissToWebView(1, "c")));
        // For a push payload, only the n_extras.params.data value, here "d", is passed to the
        // page.
        assertEquals("javascript:clientSendSystemMessageClickEvent('d');",
                js(() -> a.sendJPushDataToWebView(1, "{\"n_extras\":{\"params\":{\"data\":\"d\"}}}")));
        // Numbers go in unquoted and strings quoted.
        assertEquals("javascript:clientSendScreenCaptureData(3, 'p', 'n');",
                js(() -> a.sendScreenCaptureDataToWebView(1, 3, "p", "n")));
        assertEquals("javascript:clientSendResponseToPlatform('r');", js(() -> a.sendResponseToPlatform(1, "r")));
    }

    @Test
    public void pageBridgeCallsReachNative() throws Exception {
        WebView v = make(1, false);
        WebViewJsBridge b = (WebViewJsBridge) shadowOf(v).getJavascriptInterface("webview");
        JPushInterface.registrationId = "rid9";
        StringBuilder order = new StringBuilder();
        // Replaces the script handler with one that notes, for every message sent, whether
        // nativeSetSelfInfo has been logged yet, followed by the message's script.
        a.sendJavascriptToWebViewHandler = new Handler(Looper.getMainLooper(), new WebViewMessageHandler(a, 10)) {
            @Override
            public boolean sendMessageAtTime(Message m, long t) {
                order.append(TestSupport.nativeCalls().contains("nativeSetSelfInfo u1 r1")).append(m.obj);
                return super.sendMessageAtTime(m, t);
            }
        };
        b.setSelfInfo("u1", "r1");
        TestSupport.idle();
        assertEquals("javascript:clientSendJPushRID('rid9');", shadowOf(v).getLastEvaluatedJavascript());
        // The leading "false" means the registration id script is queued before native hears of
        // the self info.
        assertEquals("falseclientSendJPushRID('rid9')", order.toString());
        b.dismiss("r");
        b.playback("c");
        b.logout();
        b.ocr("p");
        b.join("r");
        b.requestFromPlatform("{}");
        b.speechInputStop("s");
        b.speechInputCancel("s");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone permission granted, speechInputStart answers the page with true and
        // also calls native.
        assertEquals("javascript:clientSendMicrophonePermission(true);", js(() -> b.speechInputStart("m")));
        List<String> calls = TestSupport.nativeCalls();
        // The first QtNative entry, logged before any bridge call, is skipped.
        assertEquals(List.of("nativeSetSelfInfo u1 r1", "nativeDismiss r", "nativePlayback c", "nativeLogout",
                "nativeOcr p", "nativeJoin r", "nativeReceiveRequestFromPlatform {}", "nativeSpeechInputStop s",
                "nativeSpeechInputCancel s", "nativeSpeechInputStart m"), calls.subList(1, calls.size()));
    }

    @Test
    public void loadErrorShowsErrorPageWhoseButtonsReloadOrRepick() throws Exception {
        WebView v = make(1, true);
        load(v, "https://h/mobile/home");
        // A main-frame error on the home page swaps in the error.html asset and registers
        // errorBridge, which remembers the failed URL and is also kept in webViewArrayMap under
        // "errorbridge".
        error(v, "https://h/mobile/home", true);
        ErrorPageBridge eb = (ErrorPageBridge) shadowOf(v).getJavascriptInterface("errorBridge");
        assertSame(eb, a.webViewArrayMap.get(v).get("errorbridge"));
        assertEquals("https://h/mobile/home", eb.url);
        assertEquals("file:///android_asset/error.html", v.getUrl());
        String page = new String(a.getAssets().open("error.html").readAllBytes());
        assertTrue(page.contains("errorBridge.reloadPage()") && page.contains("errorBridge.repickPlatform()"));
        // reloadPage loads the remembered URL again.
        eb.reloadPage();
        TestSupport.idle();
        assertEquals("https://h/mobile/home", v.getUrl());
        // repickPlatform asks native to switch platform through a platform request.
        eb.repickPlatform();
        assertTrue(TestSupport.nativeCalls().contains(
                "nativeReceiveRequestFromPlatform {\"id\": \"error_page_request\", \"type\": \"switch_platform\"}"));

        WebView w = make(2, false);
        // Errors for about:blank or for a subframe leave the view where it was, without the error
        // page.
        error(w, "about:blank", true);
        error(w, "https://h/frame", false);
        assertEquals("about:blank", w.getUrl());
    }

    @Test
    public void blankUrlsAreNotLoaded() {
        WebView v = make(1, false);
        // Null, empty and whitespace-only URLs, including the ideographic space U+3000, are
        // skipped, so the last loaded URL stays about:blank each time.
        for (String url : new String[] {null, "", " \t\n\u3000"}) {
            assertEquals("about:blank", load(v, url).getLastLoadedUrl());
        }
    }

    @Test
    public void backIsRefusedOnTopPagesAndWithoutHistory() {
        WebView v = make(1, false);
        // With no history, back is refused.
        assertFalse(a.backWebView(1));
        // These top pages refuse back even with an earlier history entry.
        for (String p : new String[] {"home", "inviter", "invitee", "my"}) {
            shadowOf(v).pushEntryToHistory("https://h/x");
            shadowOf(v).pushEntryToHistory("https://h/mobile/" + p);
            assertFalse(p, a.backWebView(1));
        }
        // An unknown tag is refused too, and goBack is never invoked.
        assertFalse(a.backWebView(9));
        TestSupport.idle();
        assertEquals(0, shadowOf(v).getGoBackInvocations());
    }

    @Test
    public void backFromNativeThreadIsCheckedOnMainThread() throws Exception {
        WebView v = make(1, false);
        shadowOf(v).pushEntryToHistory("https://h/one");
        shadowOf(v).pushEntryToHistory("https://h/two");
        // backWebView is called off the main thread, as native would, and blocks until the main
        // thread has checked the history.
        FutureTask<Boolean> back = new FutureTask<>(() -> a.backWebView(1));
        new Thread(back).start();
        // Until the main thread runs, the native thread gets no answer.
        assertThrows(TimeoutException.class, () -> back.get(300, TimeUnit.MILLISECONDS));
        // Drains the looper up to 100 times, 10 ms apart, until the answer is ready.
        for (int i = 0; i < 100 && !back.isDone(); i++) {
            TestSupport.idle();
            Thread.sleep(10);
        }
        assertTrue(back.get(1, TimeUnit.SECONDS));
        TestSupport.idle();
        assertEquals("https://h/one", v.getUrl());
    }

    @Test
    public void scriptArgumentsAreEscaped() {
        make(1, false);
        // Quote, backslash, LF, CR and the line and paragraph separators are escaped inside the
        // single-quoted argument; null is sent as the text null in quotes.
        assertEquals("javascript:clientSendOcrDataEvent('a\\'b\\\\c\\nd\\re\\u2028f\\u2029');",
                js(() -> a.sendOcrToWebView(1, "a'b\\c\nd\re\u2028f\u2029")));
        assertEquals("javascript:clientSendOcrDataEvent('null');", js(() -> a.sendOcrToWebView(1, null)));
    }

    @Test
    public void scriptsGoToLastShownOrCallingBridgeView() {
        WebView v1 = make(1, false), v2 = make(2, false), v3 = make(3, false);
        // Showing view 2 makes it the target even though the send names tag 1.
        a.showWebView(2);
        a.sendOcrToWebView(1, "o");
        TestSupport.idle();
        assertEquals("javascript:clientSendOcrDataEvent('o');", shadowOf(v2).getLastEvaluatedJavascript());
        ((WebViewJsBridge) shadowOf(v3).getJavascriptInterface("webview")).ocr("p");
        a.sendOcrToWebView(2, "q");
        TestSupport.idle();
        assertEquals("javascript:clientSendOcrDataEvent('q');", shadowOf(v3).getLastEvaluatedJavascript());
        assertNull(shadowOf(v1).getLastEvaluatedJavascript());
    }

    @Test
    public void loadingOverlayFollowsHomePageProgressUnlessDownloadingUpdate() {
        WebView v = make(1, true);
        WebView w = make(2, false);
        // Progress on a view that isn't the home page never shows the overlay.
        load(w, "https://h/x").getWebChromeClient().onProgressChanged(w, 50);
        assertEquals(View.GONE, loading.getVisibility());
        WebChromeClient c = load(v, "https://h/mobile/home").getWebChromeClient();
        // At 50 on the home page the overlay shows and the view is invisible; at 100 both flip,
        // and later progress such as 60 no longer brings the overlay back.
        c.onProgressChanged(v, 50);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.INVISIBLE, v.getVisibility());
        c.onProgressChanged(v, 100);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, v.getVisibility());
        c.onProgressChanged(v, 60);
        assertEquals(View.GONE, loading.getVisibility());

        // Once an update download is prepared, showing a view leaves both views hidden, and the
        // home page no longer drives the overlay or becomes visible.
        a.readyForDownloadUpdate();
        a.showWebView(2);
        TestSupport.idle();
        assertEquals(View.GONE, v.getVisibility());
        assertEquals(View.GONE, w.getVisibility());
        load(v, "https://h/mobile/home");
        c.onProgressChanged(v, 50);
        assertEquals(View.GONE, loading.getVisibility());
        c.onProgressChanged(v, 100);
        assertNotEquals(View.VISIBLE, v.getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void moveResizeAndRemove() {
        WebView v = make(1, false);
        a.moveWebView(1, 10, 20);
        a.resizeWebView(1, 100, 50);
        TestSupport.idle();
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        assertEquals(List.of(10, 20, 200, 100), List.of(p.leftMargin, p.topMargin, p.width, p.height));
        // Removing detaches the view and forgets its tag.
        a.removeWebView(1);
        TestSupport.idle();
        assertNull(v.getParent());
        assertNull(a.findWebViewByTag(1));
    }
}
