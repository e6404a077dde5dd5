/*
 * Hosts a ZXing barcode scanner under an app-compat toolbar, with a CaptureManager driving the
 * DecoratedBarcodeView. onCreate builds the view, configures the manager from the launching intent
 * and saved state, and starts decoding. Each lifecycle override then forwards to the manager so
 * the scanner follows the activity's state.
 */
package cn.beldero.cons;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.beldero.conspro.R;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ToolbarCaptureActivity extends AppCompatActivity {
    public CaptureManager capture;
    public DecoratedBarcodeView barcodeScannerView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture_appcompat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        // A blank title leaves no text beside the up arrow enabled below.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        barcodeScannerView = (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);

        capture = new CaptureManager(this, barcodeScannerView);
        // Scan options come from the launching intent, and the saved state lets the manager
        // restore itself after recreation.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Up navigation behaves like the back key and reports the event as handled.
        onBackPressed();
        return true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets key events first, such as volume keys; only keys it does not
        // handle reach the default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
