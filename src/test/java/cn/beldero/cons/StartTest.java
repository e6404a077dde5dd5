/*
 * Checks the launch gate in MainActivity, the app start in ConsQtApplication and the first start
 * of ConsQtActivity. The gate reads the "isFirstUse" shared preference. On first use it shows a
 * privacy dialog that can't be cancelled; agreeing turns JCollectionAuth on and opens
 * ConsQtActivity, and disagreeing finishes the gate. Later launches go straight to the main
 * screen. App-start tests compare the calls logged under "JPush". Main-screen tests check the
 * loading overlay, cookie clearing, the first-use flag, the "cons_call" channel and the
 * notification permission prompt.
 */
package cn.beldero.cons;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.TextView;


import cn.beldero.conspro.R;
import cn.jiguang.api.utils.JCollectionAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 3: the launch gate, the app start and the main screen start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the same key and file the gate reads; commit writes synchronously, so an activity
     * built right after sees the value.
     */
    private void setFirstUse(boolean firstUse) {
        app.getSharedPreferences("isFirstUse", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", firstUse).commit();
    }

    @Test
    public void firstLaunchShowsPrivacyDialogAndAgreeOpensMainScreenWithCollectionOn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = activity.dialog;
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        String privacy;
        // The dialog must show assets/privacy.txt exactly, decoded as UTF-8.
        try (InputStream in = app.getAssets().open("privacy.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            privacy = out.toString(StandardCharsets.UTF_8);
        }
        assertEquals(privacy, ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // Back presses and outside touches can't dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(JCollectionAuth.auth);
        assertFalse(dialog.isShowing());
        assertEquals(ConsQtActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeFinishesWithoutOpeningMainScreen() {
        // ConsQtActivity.context is static and survives earlier tests, so it is cleared before the
        // gate starts.
        ConsQtActivity.context = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.dialog.findViewById(R.id.btn_disagree).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(JCollectionAuth.auth);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Even through destroy no service is started, unlike the main screen, which starts its
        // foreground service when stopped.
        controller.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void leavingAndReturningToPrivacyDialogStartsNoService() {
        ConsQtActivity.context = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Leaving and returning while the dialog is up, then destroying, must start no service
        // either.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void laterLaunchOpensMainScreenDirectly() {
        setFirstUse(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No dialog is created when the first-use flag is false.
        assertNull(activity.dialog);
        assertEquals(ConsQtActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appStartInitsPushWithCollectionOffFirstAndRegistersForegroundMonitor() {
        // The application's onCreate ran when Robolectric created it for this test, with the
        // first-use flag at its default; JPush then sees exactly setDebugMode, setAuth false and
        // init, in that order.
        List<String> calls = ShadowLog.getLogsForTag("JPush").stream().map(item -> item.msg).collect(Collectors.toList());
        assertEquals(List.of("setDebugMode true", "setAuth false", "init"), calls);
        assertTrue(((ConsQtApplication) app).isFirstUse);

        // Stopping the main screen starts ConsForegroundService with ACTION_START.
        Robolectric.buildActivity(ConsQtActivity.class).setup().pause().stop();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_START", service.getAction());
        assertEquals(ConsForegroundService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void laterAppStartLeavesCollectionAlone() {
        setFirstUse(false);
        // Clearing the log and calling onCreate again by hand shows a later start, in which
        // setAuth is not called at all.
        ShadowLog.clear();
        app.onCreate();
        List<String> calls = ShadowLog.getLogsForTag("JPush").stream().map(item -> item.msg).collect(Collectors.toList());
        assertEquals(List.of("setDebugMode true", "init"), calls);
    }

    @Test
    public void firstMainScreenStartAsksForNotificationsAndSetsUpScreen() {
        // Notifications are switched off so the start shows the permission prompt.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // A cookie set before the start must be gone after it.
        CookieManager.getInstance().setCookie("https://example.org", "session=1");
        ConsQtActivity activity = TestSupport.start(new Intent(), false);

        FrameLayout root = activity.findViewById(android.R.id.content);
        // The loading overlay is the last child of the content root and is hidden once setup ends.
        View loading = root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.GONE, loading.getVisibility());
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
        // The first start turns the first-use flag off.
        assertFalse(app.getSharedPreferences("isFirstUse", Context.MODE_PRIVATE).getBoolean("isFirstUse", true));
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("cons_call");
        // The "cons_call" channel plays the raw resource entercons.
        assertEquals("android.resource://cn.beldero.conspro/raw/entercons", channel.getSound().toString());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通知权限开启提醒", shadowOf(prompt).getTitle().toString());
        // The positive button opens the notification settings for this package and closes the
        // prompt.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("cn.beldero.conspro", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(prompt.isShowing());
    }

    @Test
    public void notificationPromptCancelDismissesAndLaterStartsDoNotAsk() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ConsQtActivity activity = TestSupport.start(new Intent(), false);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the prompt without opening settings.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowAlertDialog.reset();
        // A second start, with notifications still off, shows no prompt.
        TestSupport.start(new Intent(), false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstStartWithNotificationsOnAsksNothing() {
        // Notifications stay at Robolectric's default here, and no prompt appears.
        TestSupport.start(new Intent(), false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
