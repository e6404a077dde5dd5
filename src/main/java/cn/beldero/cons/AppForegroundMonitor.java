/*
 * Counts started activities to tell when the app leaves and re-enters the foreground, and moves
 * the main screen's foreground service to match. A stop that leaves no started activity sets
 * inBackground and starts the service. The next start from zero clears it and stops the service.
 * Both callbacks share the count and the flag.
 */
package cn.beldero.cons;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public final class AppForegroundMonitor implements Application.ActivityLifecycleCallbacks {
    public final ConsQtApplication application;
    public int startedActivityCount;
    public boolean inBackground;

    public AppForegroundMonitor(ConsQtApplication application) {
        this.application = application;
        startedActivityCount = 0;
        // Starting false means the first launch start does not try to stop a service that never
        // ran.
        inBackground = false;
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        if (++startedActivityCount == 1) {
            if (inBackground) {
                Log.i(application.TAG, "enter foreground");
                inBackground = false;
                // Null while only the launch gate has run: there is no main screen to move yet.
                if (ConsQtActivity.getContext() != null) {
                    ((ConsQtActivity) ConsQtActivity.getContext()).stopForegroundService();
                }
            }
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        --startedActivityCount;

        // Moving between activities never reaches zero here, because the new activity starts
        // (count 2) before the old one stops (count 1); the flag check starts the service once per
        // drop to zero.
        if (startedActivityCount <= 0) {
            if (!inBackground) {
                Log.i("ConsQtApplication", "enter background");
                inBackground = true;
                if (ConsQtActivity.getContext() != null) {
                    ((ConsQtActivity) ConsQtActivity.getContext()).startForegroundService();
                }
            }
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
