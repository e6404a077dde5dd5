/*
 * Plays a first launch end to end and prints each step instead of asserting. It prints the privacy
 * dialog's title and content and the activity that agreeing starts. It then drives that activity
 * as native would, creating, attaching, showing and filling web view 1. Finally it prints the
 * view's state and every message logged under the "QtNative" tag.
 */
package cn.beldero.cons;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.beldero.conspro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example (run with -Dtest=StartExample): a first-time user launches the app
 * and agrees, then the native program's part is played on the main screen that opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        MainActivity gate = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = gate.dialog;
        System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.tv_title)).getText());
        System.out.println(((TextView) dialog.findViewById(R.id.tv_content)).getText());
        dialog.findViewById(R.id.btn_agree).performClick();
        Intent opened = shadowOf(gate).getNextStartedActivity();
        System.out.println("Agree opened " + opened.getComponent().getShortClassName());

        // Built from the intent the gate started, so the main screen gets whatever agreeing passed
        // along.
        ConsQtActivity activity = Robolectric.buildActivity(ConsQtActivity.class, opened).setup().get();
        activity.registerNativeFunction();
        activity.createNewWebView(1, "13800000000", true);
        activity.attachWebViewToMainLayout(1);
        activity.showWebView(1);
        activity.loadHtmlAtWebView(1, "<h1>会诊首页</h1><p>欢迎</p>");
        // Idling runs the queued web view work before its state is printed.
        TestSupport.idle();

        WebView view = activity.findWebViewByTag(1);
        System.out.println("Web view 1 " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + (view.getParent() != null ? ", in the main layout" : "") + ", shows: "
                + shadowOf(view).getLastLoadData().data);
        System.out.println("Native calls:");
        ShadowLog.getLogsForTag("QtNative").forEach(item -> System.out.println("  " + item.msg));
    }
}
