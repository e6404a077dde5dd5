package result;

import android.content.Intent;

/**
 * A QR scan's outcome; contents is null when the scan was cancelled or found nothing.
 */
public final class ScanResult {
    public final String contents;

    public ScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
                      String errorCorrectionLevel, String barcodeImagePath, Intent originalIntent) {
        this.contents = contents;
    }
}
