/*
 * Exercises the push, network and lifecycle paths under Robolectric. Connectivity broadcasts
 * become nativeNetworkStateNotify calls that carry availability and the NetworkType ordinal.
 * Leaving and returning to the app starts ConsForegroundService with ACTION_START or ACTION_STOP.
 * JPush messages whose extras hold a call message get a call-style notification, and arrive()
 * plays the receiver's part by building, posting and then reporting each one. The tests follow
 * notification actions by sending their PendingIntents, running the started service or passing the
 * intent to onNewIntent, and then read native calls and the page's last evaluated script.
 */
package cn.beldero.cons;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 19 to 22: network state, background/foreground, call push notification, push opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNetworkTest {
    /**
     * Call extras in which params.data is itself a JSON string, with msgType 3 and id c1.
     */
    private static final String CALL = "{\"params\":{\"data\":\"{\\\"msgType\\\":3,\\\"id\\\":\\\"c1\\\"}\"}}";
    /**
     * The click script the page should run for that call, with the inner data JSON unescaped.
     */
    private static final String SCRIPT = "javascript:clientSendSystemMessageClickEvent('{\"msgType\":3,\"id\":\"c1\"}');";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private static NotificationMessage push(int id, String extras) {
        NotificationMessage m = new NotificationMessage();
        // The notification id is also the id the test posts under and later looks up.
        m.notificationId = id;
        m.notificationTitle = "Dr. Li";
        m.notificationExtras = extras;
        return m;
    }

    private Notification arrive(NotificationMessage m) {
        ConsJPushReceiver receiver = new ConsJPushReceiver();
        // A null notification means the message is not a call. It is then not posted, but the
        // arrival is still reported.
        Notification n = receiver.getNotification(app, m);
        if (n != null) nm.notify(m.notificationId, n);
        receiver.onNotifyMessageArrived(app, m);
        return n;
    }

    private static WebView page(ConsQtActivity activity) {
        activity.createNewWebView(1, "x", false);
        TestSupport.idle();
        return activity.findWebViewByTag(1);
    }

    private void decline(Notification n) throws Exception {
        ((PendingIntent) n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
        // The decline intent starts ConsNotifyService, and running that started intent through a
        // built service carries out the decline.
        Robolectric.buildService(ConsNotifyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void network(int type, int subtype, String name, boolean available) {
        // A negative type means no active network at all. A name, when given, overrides the
        // reported subtype name.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, available, available);
        if (name != null) info.setSubtype(subtype, name);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // Each call replaces the active network and then broadcasts CONNECTIVITY_ACTION, as the
        // system does on a change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
    }

    private static String lastNative() {
        List<String> calls = TestSupport.nativeCalls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void connectivityChangeReportsNetworkClassToNative() {
        TestSupport.start(new Intent(), true);
        network(ConnectivityManager.TYPE_WIFI, 0, null, true);
        // Wi-Fi reports available true and class 0, the ordinal of NETWORK_WIFI.
        assertEquals("nativeNetworkStateNotify true 0", lastNative());
    }

    @Test
    public void eachNetworkClassIsReportedOnceOnChangeAndNotWhilePaused() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        int m = ConnectivityManager.TYPE_MOBILE;
        // Each row holds type, subtype, subtype name, availability, and the expected report, or
        // null when nothing should be sent because the class is unchanged. Subtypes 1 and 2 both
        // give 2G (1), 3 and 17 give 3G (2), 13 and 18 give 4G (3), and 20 gives 5G (4). With
        // subtype 0 the name decides: WCDMA and CDMA2000 give 3G, while LTE_CA gives 5, the
        // unknown class, as Ethernet does. An unavailable network reports false 0, and losing the
        // network after that sends nothing.
        Object[][] steps = {{m, 1, null, true, "true 1"}, {m, 2, null, true, null}, {m, 3, null, true, "true 2"},
                {m, 17, null, true, null}, {m, 13, null, true, "true 3"}, {m, 18, null, true, null},
                {m, 20, null, true, "true 4"}, {m, 0, "WCDMA", true, "true 2"}, {m, 0, "CDMA2000", true, null},
                {m, 0, "LTE_CA", true, "true 5"}, {ConnectivityManager.TYPE_WIFI, 0, null, true, "true 0"},
                {ConnectivityManager.TYPE_ETHERNET, 0, null, true, "true 5"}, {m, 13, null, false, "false 0"},
                {-1, 0, null, true, null}, {ConnectivityManager.TYPE_WIFI, 0, null, true, "true 0"}};
        for (Object[] step : steps) {
            int before = TestSupport.nativeCalls().size();
            network((Integer) step[0], (Integer) step[1], (String) step[2], (Boolean) step[3]);
            List<String> calls = TestSupport.nativeCalls();
            assertEquals(step[4] == null ? before : before + 1, calls.size());
            if (step[4] != null) assertEquals("nativeNetworkStateNotify " + step[4], lastNative());
        }
        // Once the activity is paused, a change sends nothing to native.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        int before = TestSupport.nativeCalls().size();
        network(-1, 0, null, true);
        assertEquals(before, TestSupport.nativeCalls().size());
    }

    @Test
    public void leavingAppStartsForegroundServiceAndReturningStopsIt() {
        ActivityController<ConsQtActivity> main = Robolectric.buildActivity(ConsQtActivity.class).setup();
        main.get().registerNativeFunction();
        // Stopping the only activity starts the service with ACTION_START and tells native the app
        // entered the background.
        main.pause().stop();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_START", start.getAction());
        assertEquals("nativeEnterBackground", lastNative());
        // Running that intent in a built service shows the ongoing notification and keeps the
        // service in the foreground.
        ShadowService service = shadowOf(Robolectric.buildService(ConsForegroundService.class, start).create().startCommand(0, 1).get());
        assertTrue((service.getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(service.isForegroundStopped());

        // Returning sends ACTION_STOP, and the service first shows the notification, then removes
        // it and stops itself.
        main.restart().resume();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_STOP", stop.getAction());
        assertEquals("nativeEnterForeground", lastNative());
        service = shadowOf(Robolectric.buildService(ConsForegroundService.class, stop).create().startCommand(0, 1).get());
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void movingBetweenOwnActivitiesStartsNoService() {
        ActivityController<ConsQtActivity> main = Robolectric.buildActivity(ConsQtActivity.class).setup();
        ActivityController<ToolbarCaptureActivity> scan = Robolectric.buildActivity(ToolbarCaptureActivity.class).setup();
        main.pause().stop();
        scan.pause();
        main.restart().resume();
        scan.stop().destroy();
        assertNull(shadowOf(app).getNextStartedService());
        main.pause().stop();
        assertEquals("ACTION_START", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void callPushShowsCallNotificationAndAnswerOpensConsultation() throws Exception {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        WebView view = page(activity);
        Notification n = arrive(push(7, CALL));
        assertEquals("cons_call", n.getChannelId());
        assertEquals("Dr. Li", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CallStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT));

        ((PendingIntent) n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).send();
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(ConsQtActivity.class.getName(), answer.getComponent().getClassName());
        activity.onNewIntent(answer);
        TestSupport.idle();
        assertNull(shadowOf(nm).getNotification(7));
        assertEquals(SCRIPT, shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyCallPushesGetCallNotificationAndDeclineCancelsOnlyArrivedOne() throws Exception {
        TestSupport.start(new Intent(), false);
        // None of these extras holds params.data JSON with a numeric msgType of 3: wrong type,
        // empty object, not JSON, no data, data not JSON, or msgType given as a string. Each gets
        // no notification and leaves lastNotifyCallId at 0.
        for (String extras : new String[]{"{\"params\":{\"data\":\"{\\\"msgType\\\":1}\"}}", "{}", "x",
                "{\"params\":{}}", "{\"params\":{\"data\":\"x\"}}", "{\"params\":{\"data\":\"{\\\"msgType\\\":\\\"a\\\"}\"}}"}) {
            assertNull(arrive(push(5, extras)));
        }
        assertEquals(0, ConsNotifyService.lastNotifyCallId);
        // An unrelated notification 0 must survive both declines.
        nm.notify(0, new Notification.Builder(app, "cons_call").setSmallIcon(1).build());
        // Declining a call that was built but never reported as arrived must not cancel
        // notification 0, even though lastNotifyCallId is still 0 at this point.
        decline(new ConsJPushReceiver().getNotification(app, push(6, CALL)));
        assertNotNull(shadowOf(nm).getNotification(0));

        Notification n = arrive(push(8, CALL));
        // Arrival records the call's notification id, and declining cancels exactly that one.
        assertEquals(8, ConsNotifyService.lastNotifyCallId);
        decline(n);
        assertNull(shadowOf(nm).getNotification(8));
        assertNotNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void openedPushGoesToNativeThenPageAndClearsBadge() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        WebView view = page(activity);
        // The opened-push payload wraps the call extras under n_extras and is handed over in the
        // JMessageExtra extra.
        String data = "{\"n_extras\":" + CALL + "}";
        activity.onNewIntent(new Intent(ConsNotifyService.NOTIFY_DEFAULT).putExtra("JMessageExtra", data));
        TestSupport.idle();
        // Opening clears the badge to 0, forwards the raw payload to native and runs the page's
        // click script for the inner data.
        assertEquals(0, JPushInterface.badgeNumber);
        assertEquals("nativeReceiveJPushData " + data, lastNative());
        assertEquals(SCRIPT, shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void openedPushPrefersDataUriAndIgnoresIntentWithoutData() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        page(activity);
        ShadowLog.clear();
        // An intent with neither a data Uri nor JMessageExtra is ignored: the badge stays at -1
        // and native gets nothing.
        activity.onNewIntent(new Intent(ConsNotifyService.NOTIFY_DEFAULT).putExtra("other", "x"));
        TestSupport.idle();
        assertEquals(-1, JPushInterface.badgeNumber);
        assertTrue(TestSupport.nativeCalls().isEmpty());

        // When both a data Uri and JMessageExtra are present, native receives the Uri's text.
        activity.onNewIntent(new Intent(ConsNotifyService.NOTIFY_DEFAULT, Uri.parse("{\"n_extras\":{}}")).putExtra("JMessageExtra", "{}"));
        TestSupport.idle();
        assertEquals("nativeReceiveJPushData {\"n_extras\":{}}", lastNative());
        assertEquals(0, JPushInterface.badgeNumber);
    }
}
