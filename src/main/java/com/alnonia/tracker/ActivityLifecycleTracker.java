/*
 * Reports activity lifecycle events to the shared AlnoniaWebDissector instance: a resumed activity
 * is recorded as a page view, and a paused one sends a heartbeat. The other lifecycle callbacks
 * are left empty.
 */
package com.alnonia.tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Used to track lifecycle of each activity.
 */
final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Runs on every pause, so one resume–pause cycle yields one page view followed by one
        // heartbeat.
        AlnoniaWebDissector.getInstance().trackHeartBeat();
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // The resumed activity itself is passed along, so the page view is tied to the screen now
        // in front.
        AlnoniaWebDissector.getInstance().trackPageView(activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }
}
