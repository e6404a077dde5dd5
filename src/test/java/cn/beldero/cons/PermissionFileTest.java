/*
 * Checks ConsQtActivity's permission flows and its web view's file chooser and downloads under
 * Robolectric. Each test starts the activity, often with one web view tagged 1, and then plays the
 * system's part by hand. answer() takes the pending permission request, grants the given
 * permissions, builds results from checkSelfPermission and delivers them. deliver() returns a
 * result to the chooser started with request code 12. Whatever reaches the page or a permission
 * callback is collected in got in arrival order, so the tests assert on its contents and size.
 */
package cn.beldero.cons;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 to 11: the file chooser, downloads, permission requests and audio/video permission for native.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionFileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> got = new ArrayList<>();
    private ConsQtActivity activity;

    private void start() {
        activity = TestSupport.start(new Intent(), true);
    }

    private WebView page() {
        start();
        // Tag 1 is the key later passed to findWebViewByTag.
        activity.createNewWebView(1, "https://h/mobile/home", false);
        TestSupport.idle();
        return activity.findWebViewByTag(1);
    }

    private String[] answer(String... grant) {
        // Also drops the matching entry from the plain started-activity queue, so later reads of
        // that queue see only intents the app itself starts.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Permissions not passed stay denied, so answer() with no arguments denies everything
        // asked. The results reflect the grant state at this moment.
        shadowOf(app).grantPermissions(grant);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = activity.checkSelfPermission(asked[i]);
        }
        shadowOf(activity).receiveResult(request, RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        TestSupport.idle();
        return asked;
    }

    private void ask(String... permissions) {
        // The string is the rationale text, and each boolean outcome the callback receives goes
        // into got.
        activity.sendRequestPermissionsMessage(permissions, "why", got::add);
        TestSupport.idle();
    }

    private void choose(WebView view) {
        // Invokes the page's chrome client as web content would, with got as the callback that
        // receives the chosen Uri array or null, and with no chooser params.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, got::add, null);
        TestSupport.idle();
    }

    private void download(WebView view, String url) {
        // Fires the view's download listener with a PDF mime type and a content length of 4.
        shadowOf(view).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 4);
        TestSupport.idle();
    }

    private Intent deliver(int resultCode, Intent data) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser must be started with request code 12.
        assertEquals(12, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        TestSupport.idle();
        return started.intent;
    }

    @Test
    public void fileChooserAsksCameraAndStorageAndHandsPickedFileToPage() {
        WebView view = page();
        choose(view);
        assertEquals(Set.of(CAMERA, READ_EXTERNAL_STORAGE), Set.of(answer(CAMERA, READ_EXTERNAL_STORAGE)));
        Uri picked = Uri.parse("content://docs/1");
        Intent chooser = deliver(RESULT_OK, new Intent().setData(picked));
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(files.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertArrayEquals(new Uri[]{picked}, (Uri[]) got.get(0));
    }

    @Test
    public void chooserResultReachesPageOnceAsClipDataCameraUriOrNull() {
        // Sets up a camera app that resolves ACTION_IMAGE_CAPTURE and grants the permissions in
        // advance, so each chooser opens without a permission round.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "cam";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE);
        WebView view = page();
        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent several = new Intent().setData(a);
        several.setClipData(clip);
        choose(view);
        // With several picks, ClipData wins over the data Uri and gives [a, b].
        deliver(RESULT_OK, several);
        choose(view);
        // A result with neither data nor ClipData falls back to the camera's output Uri.
        Intent chooser = deliver(RESULT_OK, new Intent());
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        choose(view);
        deliver(RESULT_CANCELED, several);
        // A second result for request code 12, with no chooser open, must add nothing; otherwise
        // got would hold five entries.
        shadowOf(activity).callOnActivityResult(12, RESULT_OK, several);
        // With camera now denied, the permission round hands null to the page and no chooser
        // starts.
        shadowOf(app).denyPermissions(CAMERA);
        choose(view);
        answer();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Four entries in order: the clip Uris, the camera Uri, null from the cancel and null from
        // the denial.
        assertEquals(4, got.size());
        assertArrayEquals(new Uri[]{a, b}, (Uri[]) got.get(0));
        assertArrayEquals(new Uri[]{photo}, (Uri[]) got.get(1));
        assertNull(got.get(2));
        assertNull(got.get(3));
    }

    @Test
    public void blobDownloadIsSavedWithItsExtensionAndOpenedThroughProvider() throws Exception {
        WebView view = page();
        download(view, "blob:https://h/f1");
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, answer(WRITE_EXTERNAL_STORAGE));
        String script = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(script.contains("'blob:https://h/f1'") && script.contains("Android.getBase64FromBlobData"));
        BlobFileHandler android = (BlobFileHandler) shadowOf(view).getJavascriptInterface("Android");
        // Calls the interface as the injected script would, passing a data URL whose base64 body
        // encodes the four bytes %PDF.
        android.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString("%PDF".getBytes(), Base64.NO_WRAP));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("cn.beldero.conspro.qtprovider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith(".pdf"));
        // The Uri's last segment is the saved file's name in the external files directory, and
        // that file holds exactly the decoded bytes.
        assertEquals("%PDF", Files.readString(new File(app.getExternalFilesDir(""), open.getData().getLastPathSegment()).toPath()));
    }

    @Test
    public void httpDownloadOpensViewerAndDeniedDownloadDoesNothing() {
        WebView view = page();
        download(view, "https://h/a.pdf");
        // With write storage denied, no viewer starts. Once it is granted, an http URL opens
        // directly in a viewer with the URL itself as data.
        answer();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        download(view, "https://h/a.pdf");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://h/a.pdf", open.getDataString());
    }

    @Test
    public void requestAsksOnlyMissingPermissionsAndCallbackGetsOutcome() {
        start();
        ask(RECORD_AUDIO);
        assertArrayEquals(new String[]{RECORD_AUDIO}, answer(RECORD_AUDIO));
        assertEquals(List.of(true), got);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ask(RECORD_AUDIO);
        assertEquals(List.of(true, true), got);
    }

    @Test
    public void deniedPermissionsGiveFalseAndPermanentOnesOfferSettings() {
        start();
        // A denial with rationale still true just gives false and shows no dialog. With rationale
        // false, the denial is treated as permanent and a dialog leads to app settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        ask(RECORD_AUDIO);
        answer();
        assertEquals(List.of(false), got);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        // Four permissions asked together produce a single false for the whole request.
        ask(WRITE_EXTERNAL_STORAGE, CAMERA, READ_EXTERNAL_STORAGE, RECORD_AUDIO);
        answer();
        assertEquals(List.of(false, false), got);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title names the denied permissions' groups, with storage appearing once for each
        // storage permission.
        assertEquals("请求相机、存储、麦克风、存储权限失败", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The positive button closes the dialog and opens this app's details page by package Uri.
        assertEquals("package:cn.beldero.conspro", settings.getDataString());
    }

    @Test
    public void huaweiExplainsBeforeAsking() {
        // On this manufacturer the activity first shows an explanation dialog with the rationale
        // text. It requests nothing until the positive button is pressed, and the grant then gives
        // true.
        ShadowBuild.setManufacturer("HUAWEI");
        start();
        ask(CAMERA);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限说明", shadowOf(dialog).getTitle().toString());
        assertEquals("why", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(dialog.isShowing());
        answer(CAMERA);
        assertEquals(List.of(true), got);
    }

    @Test
    public void audioAndVideoChecksReturnCurrentStateAndNativeGetsOutcome() {
        start();
        assertFalse(activity.checkAudioPermission());
        TestSupport.idle();
        answer(RECORD_AUDIO);
        assertTrue(activity.checkAudioPermission());
        TestSupport.idle();
        assertFalse(activity.checkVideoPermission());
        TestSupport.idle();
        answer();
        assertEquals(List.of("nativeAudioPermissionResult true", "nativeAudioPermissionResult true",
                        "nativeVideoPermissionResult false"),
                TestSupport.nativeCalls().stream().filter(c -> c.contains("PermissionResult")).toList());
    }
}
