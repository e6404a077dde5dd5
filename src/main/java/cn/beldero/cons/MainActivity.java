/*
 * Gates startup on the privacy policy. When the isFirstUse preference is unset or true, it shows a
 * non-cancelable dialog with the privacy.txt asset; otherwise it starts ConsQtActivity directly.
 * onClickAgree grants JPush collection consent and starts ConsQtActivity, and onClickDisagree
 * finishes this activity. This activity reads isFirstUse with a default of true and never writes
 * it.
 */
package cn.beldero.cons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.beldero.conspro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MainActivity extends Activity
{
    public void onClickAgree(View v) {
        // dialog is assigned only on the first-use path of onCreate, so this handler relies on
        // that dialog having been shown.
        dialog.dismiss();
        //用户同意隐私政策权限
        JCollectionAuth.setAuth(getApplicationContext(), true);
        startActivity(new Intent(this, ConsQtActivity.class));
    }
    public void onClickDisagree(View v) {
        finish();
    }
    public AlertDialog dialog;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("isFirstUse", MODE_PRIVATE);
        boolean isFirstUse = preferences.getBoolean("isFirstUse", true);
        if(isFirstUse) {
            // If the asset cannot be opened, privacyText stays null and the content view shows
            // empty text.
            String privacyText = null;
            try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(
                                getAssets().open("privacy.txt"),
                                StandardCharsets.UTF_8))) {
                StringBuffer stringBuffer = new StringBuffer();
                // A read error partway through keeps the lines already read, because privacyText
                // is assigned after this inner catch.
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        // readLine strips line endings, so each line gets a newline back and the
                        // text always ends with one.
                        stringBuffer.append(line).append("\n");
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                privacyText =  stringBuffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }

            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
            TextView title = dialogView.findViewById(R.id.tv_title);
            TextView content = dialogView.findViewById(R.id.tv_content);
            title.setText("隐私政策");

            //动态设置content的内容
            content.setText(privacyText);

            dialog = new AlertDialog.Builder(this).setView(dialogView).show();

            //动态设置dialog的大小
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // For example, a 1080 x 2400 screen gives an 864 x 1200 dialog; integer division
            // truncates any remainder.
            params.width = dm.widthPixels * 4 / 5;//屏幕宽度4/5
            params.height = dm.heightPixels / 2;//屏幕高度1/2
            dialog.getWindow().setAttributes(params);

            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);//设置透明
            dialog.setCancelable(false);//点击返回键不消失
            dialog.setCanceledOnTouchOutside(false);//点击屏幕区域外侧不消失

        }else{
            // Returning users skip the dialog; this activity is not finished, so it stays beneath
            // ConsQtActivity.
            startActivity(new Intent(this, ConsQtActivity.class));
        }
    }
}
