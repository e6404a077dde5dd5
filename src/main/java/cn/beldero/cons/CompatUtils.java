/*
 * Static helpers for the Person builder and the window display-cutout field, so callers reach
 * these platform APIs in one place.
 */
package cn.beldero.cons;

import android.app.Person;
import android.view.WindowManager;

public abstract class CompatUtils {
    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }
    public static Person.Builder setImportant(Person.Builder builder) {
        return builder.setImportant(true);
    }
    /**
     * In short-edges mode the window content extends into the cutout area along the screen's short
     * edges.
     */
    public static void setShortEdgesCutoutMode(WindowManager.LayoutParams attr) {
        attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    public static void setCutoutMode(WindowManager.LayoutParams attr, int mode) {
        attr.layoutInDisplayCutoutMode = mode;
    }
}
