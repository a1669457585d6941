package com.velteno.liboffers.gui.misc;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Internal class used to encapsulate all types of update method, giving a general interface
 * for update functionality.
 */

@SuppressWarnings("unused")
public class UpdateProxy {
    private static String LOG_TAG = "UpdateProxy";
    private static boolean ENABLE_PROXY_LOGGING = false;

    private Timer timer;
    private Thread thread;
    /**
     * Held weakly so the timer does not keep the delegate alive; once it is collected, updates do
     * nothing.
     */
    private WeakReference<UpdateProxyDelegate> delegate = new WeakReference<>(null);
    private OfferSession.OffersUpdateMethod offersUpdateMethod;
    private double updateInterval;

    public UpdateProxy(UpdateProxyDelegate delegate, OfferSession.OffersUpdateMethod updateMethod, OfferSession.OffersFrameInterval interval) {
        timer = null;
        thread = null;

        this.delegate = new WeakReference<>(delegate);
        offersUpdateMethod = updateMethod;

        // Starts immediately, so the delegate may be called on the timer thread before the creator
        // has finished constructing.
        startUpdating(interval);
    }

    public void shutdown() {
        stopUpdating();
    }

    /* Standard timer */

    void createStandardTimer(OfferSession.OffersFrameInterval frameInterval) {
        OffersLog.d(LOG_TAG, "createStandardTimer: " + frameInterval, ENABLE_PROXY_LOGGING);

        // Frame interval counts 60 Hz frames, e.g. a value of 2 gives 1/60*2 ≈ 0.0333 s.
        double timeInterval = 1.0 / 60.0 * frameInterval.getValue();
        updateInterval = timeInterval;
        timer = new Timer("offersgui");

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                update();
            }
        };

        // Truncated to whole milliseconds: 33.3 ms becomes 33, and first run is immediate.
        timer.schedule(task, 0, (long) (timeInterval * 1000));
    }

    public void destroyStandardTimer() {
        OffersLog.d(LOG_TAG, "destroyStandardTimer", ENABLE_PROXY_LOGGING);

        // Cancel stops future runs; a run in progress still finishes. There is nothing to cancel
        // when no timer was created or it was already destroyed.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /* Thread */

    public void createThread(OfferSession.OffersFrameInterval frameInterval) {
    }

    public void destroyThread() {
    }

    /* General methods */

    public void startUpdating(OfferSession.OffersFrameInterval frameInterval) {
        OffersLog.d(LOG_TAG, "startUpdating: " + frameInterval, ENABLE_PROXY_LOGGING);

        // Any running timer is stopped first so two timers never drive updates together.
        if (timer != null || thread != null) {
            stopUpdating();
        }

        // Only TIMER starts anything; other methods produce no updates.
        switch (offersUpdateMethod) {
            case TIMER:
                createStandardTimer(frameInterval);
                break;
            default:
                break;
        }
    }

    public void stopUpdating() {
        OffersLog.d(LOG_TAG, "stopUpdating", ENABLE_PROXY_LOGGING);

        // Only TIMER starts anything, so its timer is destroyed whatever the current method, in
        // case the method changed while it ran.
        destroyStandardTimer();
    }

    public void update() {
        // Runs on the timer thread, not the UI thread.
        UpdateProxyDelegate delegate = this.delegate.get();
        if (delegate != null) {
            delegate.doUpdate();
        }
    }

    public void threadUpdate() {
    }

    public OfferSession.OffersUpdateMethod updateMethod() {
        return offersUpdateMethod;
    }

    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
        offersUpdateMethod = updateMethod;
    }
}
