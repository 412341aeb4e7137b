/*
 * Registers itself for the lifecycle of every activity in the app and counts the started ones.
 * When that count drops to zero, the timeout is posted to the main looper, and any activity
 * starting again cancels it. Registration happens in the constructor, so release must be called to
 * drop any pending timeout and unregister.
 */
package com.taldavo.sdk.internal.visitconsole.connection;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches whether the app is in the foreground during a visit. When the app stays in the
 * background past the timeout, the listener is told, so the visit can end.
 */
public class VisitConnectionManager implements Application.ActivityLifecycleCallbacks {

    /**
     * 3 × 60 × 1000 = 180000 ms, which is three minutes.
     */
    public static final long BACKGROUND_TIMEOUT_MS = 3 * 60 * 1000;

    public interface Listener {
        void onBackgroundTimeout();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks finds and cancels the one that was posted.
     */
    private final Runnable timeout = this::onTimeout;
    private final boolean endVisitInBackground;
    private Listener listener;
    /**
     * Example: the console and one other activity started gives 2; stopping one leaves 1 and posts
     * no timer; stopping both posts the timeout.
     */
    private int startedActivities;

    /**
     * @param endVisitInBackground whether a long stay in the background ends the visit
     */
    public VisitConnectionManager(Context context, boolean endVisitInBackground) {
        this.endVisitInBackground = endVisitInBackground;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void release(Context context) {
        handler.removeCallbacks(timeout);
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
    }

    private void onTimeout() {
        if (listener != null) {
            listener.onBackgroundTimeout();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        handler.removeCallbacks(timeout);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // A stop from a finishing activity schedules nothing, so finishing the last activity does
        // not post the timeout.
        if (startedActivities == 0 && endVisitInBackground && !activity.isFinishing()) {
            handler.postDelayed(timeout, BACKGROUND_TIMEOUT_MS);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
