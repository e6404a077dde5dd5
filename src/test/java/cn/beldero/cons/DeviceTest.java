/*
 * Drives a started ConsQtActivity under Robolectric and checks its device-facing calls: the
 * microphone and speaker ids it picks from faked audio devices and how it routes communication
 * audio, the native orientation reports it makes from accelerometer tilts, the orientation it
 * requests, the installer intent for an update file, the app-market check per maker, toasts and
 * the loading overlay, and the two-press back rule. The helpers build audio devices with chosen
 * ids, install them on the activity's AudioManager and find the overlay. Native calls are read
 * back as strings through TestSupport.
 */
package cn.beldero.cons;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static android.media.AudioDeviceInfo.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 15 to 18 and 23: audio routing, orientation, app update, toast and loading, back key.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an audio device of the given type and writes the id into its port handle by
     * reflection, so each device carries the number that getMicId and getSpeakerId are checked
     * against.
     */
    private static AudioDeviceInfo dev(int type, int id) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        // Only built-in microphones also get their port type field overwritten with this constant;
        // other types keep the builder's value.
        if (type == TYPE_BUILTIN_MIC) {
            ReflectionHelpers.setField(port, "mType", 0x80000004);
        }
        return info;
    }

    /**
     * Each call replaces both device lists, which lets one test walk through several setups on the
     * same manager.
     */
    private static AudioManager audio(ConsQtActivity activity, List<AudioDeviceInfo> in, List<AudioDeviceInfo> out) {
        AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(manager).setInputDevices(in);
        shadowOf(manager).setOutputDevices(out);
        return manager;
    }

    /**
     * Relies on the loading overlay being the last child of the content root.
     */
    private static View loading(ConsQtActivity activity) {
        FrameLayout root = activity.findViewById(android.R.id.content);
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static void back(ConsQtActivity activity) {
        // onKeyDown must consume the back key on every press, including the one that finishes the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    /**
     * With a Bluetooth SCO device on both sides, the SCO ids win over the built-in ones (6 over 1,
     * 7 over 2). The SCO output becomes the communication device, with SCO on and speakerphone
     * off.
     */
    @Test
    public void audioRoutingPrefersSco() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        AudioDeviceInfo sco = dev(TYPE_BLUETOOTH_SCO, 7);
        AudioManager manager = audio(activity, List.of(dev(TYPE_BUILTIN_MIC, 1), dev(TYPE_BLUETOOTH_SCO, 6)),
                List.of(dev(TYPE_BUILTIN_SPEAKER, 2), sco));
        assertEquals(6, activity.getMicId());
        assertEquals(7, activity.getSpeakerId());
        assertEquals(sco, manager.getCommunicationDevice());
        assertTrue(manager.isBluetoothScoOn());
        assertFalse(manager.isSpeakerphoneOn());
    }

    /**
     * Four setups in turn. The first of two SCO mics beats an earlier wired headset (5), and the
     * first of two wired headsets beats a built-in mic (3). The last of two built-in mics is taken
     * (2), and a list with only an unrecognised type gives 0.
     */
    @Test
    public void micPrefersFirstScoThenFirstWiredThenLastBuiltin() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        audio(activity, List.of(dev(TYPE_WIRED_HEADSET, 3), dev(TYPE_BLUETOOTH_SCO, 5),
                dev(TYPE_BLUETOOTH_SCO, 6)), List.of());
        assertEquals(5, activity.getMicId());
        audio(activity, List.of(dev(TYPE_BUILTIN_MIC, 1), dev(TYPE_WIRED_HEADSET, 3),
                dev(TYPE_WIRED_HEADSET, 4)), List.of());
        assertEquals(3, activity.getMicId());
        audio(activity, List.of(dev(TYPE_BUILTIN_MIC, 1), dev(TYPE_BUILTIN_MIC, 2)), List.of());
        assertEquals(2, activity.getMicId());
        audio(activity, List.of(dev(TYPE_TELEPHONY, 9)), List.of());
        assertEquals(0, activity.getMicId());
    }

    @Test
    public void speakerFallsBackToWiredThenBuiltinSpeakerphone() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        AudioManager manager = audio(activity, List.of(), List.of(dev(TYPE_BLUETOOTH_SCO, 7)));
        // Routes to SCO first, so the next assertions show that picking a wired output leaves no
        // communication device, SCO off and speakerphone off.
        activity.getSpeakerId();
        audio(activity, List.of(), List.of(dev(TYPE_BUILTIN_SPEAKER, 2), dev(TYPE_WIRED_HEADPHONES, 3)));
        assertEquals(3, activity.getSpeakerId());
        assertNull(manager.getCommunicationDevice());
        assertFalse(manager.isSpeakerphoneOn());
        assertFalse(manager.isBluetoothScoOn());
        // With only the built-in speaker left, its id 2 is returned and speakerphone is switched
        // on.
        audio(activity, List.of(), List.of(dev(TYPE_BUILTIN_SPEAKER, 2)));
        assertEquals(2, activity.getSpeakerId());
        assertTrue(manager.isSpeakerphoneOn());
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Sends one accelerometer reading with the given x and y and zero z to all registered
     * listeners; 9.8 on an axis means gravity along it.
     */
    private void tilt(float x, float y) {
        Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, y, 0}).build());
    }

    /**
     * The activity starts by requesting orientation 1 (portrait). The test tilts upright, turns
     * the display to rotation 90, tilts sideways and then upright again. Exactly one
     * nativeScreenOrientationChanged 1 reaches native, and getScreenOrientation reports the
     * display's rotation of 90.
     */
    @Test
    public void orientationListenerReportsRealRotationChangeOnce() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        assertEquals(1, activity.getRequestedOrientation());
        tilt(0, -9.8f);
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        tilt(9.8f, 0);
        tilt(0, -9.8f);
        assertEquals(List.of("nativeScreenOrientationChanged 1"),
                TestSupport.nativeCalls().stream().filter(c -> c.startsWith("nativeScreen")).toList());
        assertEquals(Surface.ROTATION_90, activity.getScreenOrientation());
    }

    @Test
    public void setScreenOrientationMapsLandscapePortraitAndNeither() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        // The flags map to requested orientation 0 (landscape) when both are true, 1 (portrait)
        // when only the first is true, and -1 (unspecified) when both are false.
        activity.setScreenOrientation(true, true);
        assertEquals(0, activity.getRequestedOrientation());
        activity.setScreenOrientation(true, false);
        assertEquals(1, activity.getRequestedOrientation());
        activity.setScreenOrientation(false, false);
        assertEquals(-1, activity.getRequestedOrientation());
    }

    @Test
    public void installApkOpensInstallerWithReadableContentUri() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        // Files in both the internal and the external app files directory must map to a content
        // Uri under the app's provider authority, with read permission granted to the receiving
        // installer.
        for (File dir : new File[]{app.getFilesDir(), app.getExternalFilesDir(null)}) {
            activity.installApk(new File(dir, "update.apk").getPath());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            assertTrue(intent.getData().toString().matches("content://cn\\.beldero\\.conspro\\.qtprovider/.+/update\\.apk"));
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void isOnAppMarketOnlyForThisPackageOnListedMakers() {
        // A listed maker gives true and an unlisted one false. A listed maker still gives false
        // once the process name is not the bare package name.
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        ShadowBuild.setManufacturer("HONOR");
        assertTrue(activity.isOnAppMarket());
        ShadowBuild.setManufacturer("samsung");
        assertFalse(activity.isOnAppMarket());
        ShadowBuild.setManufacturer("xiaomi");
        activity.getApplicationInfo().processName = "cn.beldero.conspro:other";
        assertFalse(activity.isOnAppMarket());
    }

    @Test
    public void showToastAndLoading() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        // The toast shows the second argument, not the first.
        activity.showToast("title", "已保存");
        TestSupport.idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        View loading = loading(activity);
        // The same view switches between VISIBLE and GONE rather than being added and removed.
        activity.showLoading(true);
        assertEquals(View.VISIBLE, loading.getVisibility());
        activity.showLoading(false);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void loadingStaysHiddenDuringUpdateDownload() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        // After readyForDownloadUpdate, showLoading(true) leaves the overlay GONE.
        activity.readyForDownloadUpdate();
        activity.showLoading(true);
        assertEquals(View.GONE, loading(activity).getVisibility());
    }

    /**
     * The clock moves 3 seconds on, so the first press comes more than two seconds after time
     * zero. That press goes to nativeSystemBack and shows the exit hint. A second press one second
     * later finishes the activity.
     */
    @Test
    public void backAsksNativeThenHintsThenSecondPressFinishes() {
        ConsQtActivity activity = TestSupport.start(new Intent(), true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        back(activity);
        List<String> calls = TestSupport.nativeCalls();
        assertEquals("nativeSystemBack", calls.get(calls.size() - 1));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressesMoreThanTwoSecondsApartOnlyHint() {
        // Here no press reaches nativeSystemBack. The first press, with the clock not advanced,
        // finishes at once. After a reset, two presses 2001 ms apart each only show the hint,
        // giving two toasts.
        ConsQtActivity activity = TestSupport.start(new Intent(), false);
        back(activity);
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        back(activity);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        back(activity);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        assertFalse(TestSupport.nativeCalls().contains("nativeSystemBack"));
    }
}
