/*
 * Saves file data that page JavaScript sends as a base64 data URL, then offers the file to a
 * viewer app. The static mimeType, set outside this method, must be in place before the page calls
 * getBase64FromBlobData. It picks the file extension from mimeExtensions, forms the data-URL
 * prefix that is stripped, and is the type given to the viewer intent. The file is named with a
 * timestamp to the second, and a view intent through the app's FileProvider follows only when
 * holder is set.
 */
package cn.beldero.cons;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import common.FileOpenCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class BlobFileHandler {
    /**
     * Shared by every instance and every call; a type absent from the map gives null from get,
     * which the path concatenation writes as the text null.
     */
    public static String mimeType;
    public final static MimeExtensionMap mimeExtensions = new MimeExtensionMap();

    /**
     * Supplies the FileOpener whose context names the FileProvider authority; when null, the file
     * is saved but not opened.
     */
    public FileOpenCallback holder;

    // MIME type -> file extension; a later entry for the same type replaces an earlier one
    static {
        mimeExtensions.put("video/3gpp", ".3gp");
        mimeExtensions.put("application/vnd.android.package-archive", ".apk");
        mimeExtensions.put("video/x-ms-asf", ".asf");
        mimeExtensions.put("video/x-msvideo", ".avi");
        mimeExtensions.put("image/bmp", ".bmp");
        mimeExtensions.put("text/plain", ".c");
        mimeExtensions.put("application/octet-stream", ".class");
        mimeExtensions.put("text/plain", ".conf");
        mimeExtensions.put("text/plain", ".cpp");
        mimeExtensions.put("application/msword", ".doc");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
        mimeExtensions.put("application/vnd.ms-excel", ".xls");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
        mimeExtensions.put("application/octet-stream", ".exe");
        mimeExtensions.put("image/gif", ".gif");
        mimeExtensions.put("application/x-gtar", ".gtar");
        mimeExtensions.put("application/x-gzip", ".gz");
        mimeExtensions.put("text/plain", ".h");
        mimeExtensions.put("text/html", ".htm");
        mimeExtensions.put("text/html", ".html");
        mimeExtensions.put("application/java-archive", ".jar");
        mimeExtensions.put("text/plain", ".java");
        mimeExtensions.put("image/jpeg", ".jpeg");
        mimeExtensions.put("image/jpeg", ".jpg");
        mimeExtensions.put("application/x-javascript", ".js");
        mimeExtensions.put("text/plain", ".log");
        mimeExtensions.put("audio/x-mpegurl", ".m3u");
        mimeExtensions.put("audio/mp4a-latm", ".m4b");
        mimeExtensions.put("audio/mp4a-latm", ".m4p");
        mimeExtensions.put("video/vnd.mpegurl", ".m4u");
        mimeExtensions.put("video/x-m4v", ".m4v");
        mimeExtensions.put("video/quicktime", ".mov");
        mimeExtensions.put("audio/x-mpeg", ".mp2");
        mimeExtensions.put("audio/x-mpeg", ".mp3");
        mimeExtensions.put("application/vnd.mpohun.certificate", ".mpc");
        mimeExtensions.put("video/mpeg", ".mpe");
        mimeExtensions.put("video/mpeg", ".mpeg");
        mimeExtensions.put("video/mpeg", ".mpg");
        mimeExtensions.put("video/mp4", ".mpg4");
        mimeExtensions.put("audio/mpeg", ".mpga");
        mimeExtensions.put("application/vnd.ms-outlook", ".msg");
        mimeExtensions.put("audio/ogg", ".ogg");
        mimeExtensions.put("application/pdf", ".pdf");
        mimeExtensions.put("image/png", ".png");
        mimeExtensions.put("application/vnd.ms-powerpoint", ".pps");
        mimeExtensions.put("application/vnd.ms-powerpoint", ".ppt");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx");
        mimeExtensions.put("text/plain", ".prop");
        mimeExtensions.put("text/plain", ".rc");
        mimeExtensions.put("audio/x-pn-realaudio", ".rmvb");
        mimeExtensions.put("application/rtf", ".rtf");
        mimeExtensions.put("text/plain", ".sh");
        mimeExtensions.put("application/x-tar", ".tar");
        mimeExtensions.put("application/x-compressed", ".tgz");
        mimeExtensions.put("audio/x-wav", ".wav");
        mimeExtensions.put("audio/x-ms-wma", ".wma");
        mimeExtensions.put("audio/x-ms-wmv", ".wmv");
        mimeExtensions.put("application/vnd.ms-works", ".wps");
        mimeExtensions.put("text/plain", ".xml");
        mimeExtensions.put("application/x-compress", ".z");
        mimeExtensions.put("application/x-zip-compressed", ".zip");
        // A type listed above under several extensions keeps its usual one, set last.
        mimeExtensions.put("application/octet-stream", ".bin");
        mimeExtensions.put("audio/mp4a-latm", ".m4a");
        mimeExtensions.put("video/mp4", ".mp4");
        mimeExtensions.put("text/plain", ".txt");
    }

    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) {
        // The stamp goes down to the second: two saves of the same type within one second get the
        // same path, and the later one overwrites the earlier.
        final String timeStr = (new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss")).format(new Date());
        File file = null;

        // Below Android N, file stays null, so the FileOutputStream constructor throws, the catch
        // prints it, and nothing is saved or opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context context = ConsQtActivity.getContext();
            String path;
            // App-specific external storage is used when it is mounted or built in (not
            // removable); otherwise the internal files directory is used.
            if ("mounted".equals(Environment.getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {
                // 外部存储可用
                path = context.getExternalFilesDir("").getPath();
            } else {
                // 外部存储不可用
                path = context.getFilesDir().getPath();
            }
            path += "/" + timeStr + mimeExtensions.get(mimeType);
            file = new File(path);
        }

        try {
            // Removes the leading data-URL header so only the base64 payload reaches the decoder;
            // the header must name the same type as mimeType to be matched.
            base64Data = base64Data.replaceFirst("data:" + mimeType + ";base64,", "");
            final byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            // Passing false for append truncates any file already at the path, and
            // try-with-resources closes the stream even when write fails.
            try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
                outputStream.write(bytes);
                outputStream.flush();
            }
        } catch (Exception e) {
            // Decode and write failures are printed, and no viewer is opened for the file.
            e.printStackTrace();
            return;
        }

        if (holder != null) {
            final FileOpener opener = (FileOpener) holder.opener;
            final var intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the viewer read the content URI without any storage permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the process name plus .qtprovider and must match the declared
            // provider. getUriForFile throws if the file lies outside that provider's configured
            // paths, and this call is outside the try, so such a failure is not caught here.
            intent.setDataAndType(FileProvider.getUriForFile(ConsQtActivity.context,
                    opener.context.getApplicationInfo().processName + ".qtprovider", file), mimeType);
            ConsQtActivity.getContext().startActivity(intent);
        }
    }
}
