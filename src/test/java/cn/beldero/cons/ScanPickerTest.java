/*
 * Exercises ConsQtActivity's photo scan, QR scan and image picker under Robolectric and checks
 * what each flow hands to the native side, as TestSupport.nativeCalls reads it from the "QtNative"
 * log. Each test starts a fresh activity with native functions registered and with camera and
 * storage permissions granted. It then triggers a flow and plays the part of whatever that flow
 * launches: the camera result, the scanner's decode callback, or the picker library's engines and
 * listeners taken from its shared SelectorConfig. Assertions cover the native call string and
 * which temporary files remain.
 */
package cn.beldero.cons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.beldero.conspro.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.luck.picture.lib.basic.PictureCommonFragment;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.config.Crop;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 to 14: scan photo, QR scan and the image picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPickerTest {
    /**
     * Static, so it keeps counting across tests in the JVM; each pick call advances the simulated
     * clock by one more minute than the call before: 1 minute, then 2, and so on.
     */
    private static int opened;

    /**
     * Granting both permissions up front lets the scan and picker paths run with those permissions
     * already held.
     */
    private static ConsQtActivity start() throws Exception {
        ConsQtActivity a = TestSupport.start(new Intent(), true);
        shadowOf(a.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE");
        return a;
    }

    /**
     * Opening the scan only queues work on the main looper; idling runs it so the camera intent
     * has been started. Tests feed the returned intent back through receiveResult to act as the
     * camera finishing.
     */
    private static Intent capture(ConsQtActivity a) {
        a.openScan();
        TestSupport.idle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", started.intent.getAction());
        return started.intent;
    }

    /**
     * The picker library keeps its configuration in the SelectorProviders singleton, so the
     * returned SelectorConfig is the one openImagePicker just built; tests call its engines and
     * listeners directly rather than driving the picker screens.
     */
    private static SelectorConfig pick(ConsQtActivity a, int max) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(++opened));
        a.openImagePicker(max);
        TestSupport.idle();
        assertEquals(PictureSelectorSupporterActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SelectorConfig c = SelectorProviders.getInstance().getSelectorConfig();
        // Mode 1 is expected for a one-image limit and 2 for anything else, so pick(a, 3) expects
        // mode 2 with maxSelectNum 3.
        assertEquals(max == 1 ? 1 : 2, c.selectionMode);
        assertEquals(max, c.maxSelectNum);
        return c;
    }

    /**
     * Writes a square image into the app's external files directory, as PNG when the name ends in
     * "png" and as JPEG otherwise, at quality 100.
     */
    private static File picture(Activity a, String name, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Pixel i goes to column i % size and row i / size; with size 100, i = 250 lands at (50,
        // 2) with colour 250 * 7919, so neighbouring pixels differ.
        for (int i = 0; i < size * size; i++) {
            bitmap.setPixel(i % size, i / size, i * 7919);
        }
        File file = new File(a.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * Polls up to 200 times at 25 ms each, about 5 seconds, draining the main looper on every pass
     * so asynchronously posted results get delivered; the final assertion fails the test on
     * timeout.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            TestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void scanPhotoPathReachesNativeAndFileIsDeleted() throws Exception {
        ConsQtActivity a = start();
        Intent intent = capture(a);
        // The camera is told to write into a content URI under the app's file provider authority.
        Uri output = intent.getParcelableExtra("output");
        assertEquals("cn.beldero.conspro.qtprovider", output.getAuthority());
        // The photo file must already exist before the camera returns; it sits in the external
        // Pictures directory under the URI's last segment.
        File photo = new File(a.getExternalFilesDir("Pictures"), output.getLastPathSegment());
        assertTrue(photo.exists());
        // The result carries no data, so the activity has to report the file it handed out;
        // afterwards that file is expected to be gone.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(TestSupport.nativeCalls().contains("nativeScanResponse " + photo.getAbsolutePath()));
        assertFalse(photo.exists());
    }

    @Test
    public void cancelledScanPhotoSendsNothing() throws Exception {
        ConsQtActivity a = start();
        shadowOf(a).receiveResult(capture(a), Activity.RESULT_CANCELED, null);
        assertTrue(TestSupport.nativeCalls().stream().noneMatch(call -> call.startsWith("nativeScanResponse")));
    }

    @Test
    public void qrScanOpensToolbarCaptureAndContentsReachNative() throws Exception {
        ConsQtActivity a = start();
        a.openQRScan();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The result is routed back to the activity by this request code.
        assertEquals(49374, started.requestCode);
        Intent intent = started.intent;
        assertEquals(ToolbarCaptureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.google.zxing.client.android.SCAN", intent.getAction());
        // Expected extras: orientation not locked, camera 0, beep on, and the prompt text shown in
        // the scanner.
        assertFalse(intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true));
        assertEquals(0, intent.getIntExtra("SCAN_CAMERA_ID", -1));
        assertTrue(intent.getBooleanExtra("BEEP_ENABLED", false));
        assertEquals("请将二维码放入框内扫描", intent.getStringExtra("PROMPT_MESSAGE"));

        // The scanner's own decode path: CaptureManager beeps (BEEP_ENABLED), then returns the result.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Built from the same intent, so the prompt and beep extras apply to this capture
        // activity.
        ToolbarCaptureActivity capture = Robolectric.buildActivity(ToolbarCaptureActivity.class, intent).setup().get();
        // The capture manager's private callback is the one the camera decoder would call;
        // invoking it with a QR result "abc" takes the real success path.
        ReflectionHelpers.<BarcodeCallback>getField(capture.capture, "callback")
                .barcodeResult(new BarcodeResult(new Result("abc", null, null, BarcodeFormat.QR_CODE), null));
        TestSupport.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // Only once the capture's result intent is passed back to the caller does "abc" reach
        // nativeQRScanResult.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertTrue(TestSupport.nativeCalls().contains("nativeQRScanResult abc"));
    }

    @Test
    public void toolbarCaptureShowsToolbarAndScannerAndUpCancelsWithoutNativeCall() throws Exception {
        ConsQtActivity a = start();
        a.openQRScan();
        Intent intent = shadowOf(a).getNextStartedActivity();
        ToolbarCaptureActivity capture = Robolectric.buildActivity(ToolbarCaptureActivity.class, intent).setup().get();
        Toolbar toolbar = capture.findViewById(R.id.my_awesome_toolbar);
        assertSame(capture.barcodeScannerView, capture.findViewById(R.id.zxing_barcode_scanner));
        // The toolbar must be the first child of the same parent that holds the scanner view.
        assertSame(toolbar, ((ViewGroup) capture.barcodeScannerView.getParent()).getChildAt(0));
        assertEquals("请将二维码放入框内扫描", capture.barcodeScannerView.getStatusView().getText().toString());
        assertTrue((capture.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Pressing up finishes the scanner with RESULT_CANCELED, and passing that back must not
        // call nativeQRScanResult.
        assertTrue(shadowOf(capture).clickMenuItem(android.R.id.home));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(capture).getResultIntent());
        assertTrue(TestSupport.nativeCalls().stream().noneMatch(call -> call.startsWith("nativeQRScanResult")));
    }

    @Test
    public void singlePickerLoadsWithGlideAndPickedPictureReachesNative() throws Exception {
        ConsQtActivity a = start();
        SelectorConfig c = pick(a, 1);
        // Built without an intent only to supply a context and, further down, its first fragment.
        PictureSelectorSupporterActivity selector = Robolectric.buildActivity(PictureSelectorSupporterActivity.class).setup().get();
        File file = picture(a, "p.jpg", 100);
        ImageView view = new ImageView(selector);
        // The image engine from the config must load the file into a plain ImageView; the wait
        // ends once a drawable is set.
        c.imageEngine.loadGridImage(selector, file.getAbsolutePath(), view);
        await(() -> view.getDrawable() != null);

        ArrayList<LocalMedia> picked = new ArrayList<>(List.of(LocalMedia.generateLocalMedia(a, file.getAbsolutePath())));
        ((PictureCommonFragment) selector.getSupportFragmentManager().getFragments().get(0)).onCompress(picked);
        await(() -> TestSupport.nativeCalls().contains("nativePickerImage [p.jpg=" + file.getAbsolutePath() + "]"));
    }

    @Test
    public void multiplePickerCompressesCropsAndSendsPicksOrEmptyListToNative() throws Exception {
        ConsQtActivity a = start();
        SelectorConfig c = pick(a, 3);
        File jpeg = picture(a, "a.jpg", 300), png = picture(a, "b.png", 300), plain = picture(a, "c.jpg", 50);
        Map<String, String> compressed = new HashMap<>();
        // The compress engine reports each source path with its output path; the map is keyed by
        // source, so entries are looked up below by the original absolute paths.
        c.compressFileEngine.onStartCompress(a, new ArrayList<>(List.of(Uri.fromFile(jpeg), Uri.fromFile(png))),
                (source, path) -> compressed.put(source, path));
        await(() -> compressed.size() == 2);
        // Each output must be non-empty and written to a new path, leaving the originals in place.
        for (String path : compressed.values()) {
            assertTrue(new File(path).length() > 0);
            assertFalse(path.equals(jpeg.getAbsolutePath()) || path.equals(png.getAbsolutePath()));
        }

        PictureSelectorSupporterActivity selector = Robolectric.buildActivity(PictureSelectorSupporterActivity.class).setup().get();
        LocalMedia first = LocalMedia.generateLocalMedia(a, jpeg.getAbsolutePath());
        first.setCompressPath(compressed.get(jpeg.getAbsolutePath()));
        first.setCompressed(true);
        LocalMedia second = LocalMedia.generateLocalMedia(a, png.getAbsolutePath());
        // The edit listener starts the crop activity from the picker fragment; building
        // UCropActivity from that started intent yields a result intent whose output URI becomes
        // the cut path.
        c.onEditMediaEventListener.onStartMediaEdit(selector.getSupportFragmentManager().getFragments().get(0), second, Crop.REQUEST_EDIT_CROP);
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, shadowOf(selector).getNextStartedActivity()).setup().get();
        second.setCutPath(Crop.getOutput(shadowOf(crop).getResultIntent()).getPath());
        second.setCut(true);
        LocalMedia third = LocalMedia.generateLocalMedia(a, plain.getAbsolutePath());

        // Each entry reports the path of its last step, in picked order: compressed for a.jpg,
        // cropped for b.png and original for c.jpg.
        c.onResultCallListener.onResult(new ArrayList<>(List.of(first, second, third)));
        assertTrue(TestSupport.nativeCalls().contains("nativePickerImage [a.jpg=" + first.getCompressPath() + ", b.png="
                + second.getCutPath() + ", c.jpg=" + plain.getAbsolutePath() + "]"));
        assertNotEquals(png.getAbsolutePath(), second.getCutPath());
        // After sending, the compressed and cropped copies are deleted while all three originals
        // stay.
        assertFalse(new File(first.getCompressPath()).exists() || new File(second.getCutPath()).exists());
        assertTrue(jpeg.exists() && png.exists() && plain.exists());

        // Cancelling the picker still calls native, with an empty list.
        c.onResultCallListener.onCancel();
        assertTrue(TestSupport.nativeCalls().contains("nativePickerImage []"));
    }
}
