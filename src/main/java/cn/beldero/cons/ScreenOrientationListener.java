/*
 * Forwards every orientation-sensor change to ConsQtActivity, reached through its static
 * getContext, which must return that activity or the cast fails.
 */
package cn.beldero.cons;

import android.content.Context;
import android.view.OrientationEventListener;

public final class ScreenOrientationListener extends OrientationEventListener {
    @Override
    public final void onOrientationChanged(int orientation) {
        ConsQtActivity activity = (ConsQtActivity) ConsQtActivity.getContext();
        activity.onOrientationChanged();
    }
    public ScreenOrientationListener(Context context) {
        super(context);
    }
}
