/*
 * Supplies one process-wide ConversionAnalyticsPoster, fills its context and uuidUtils fields, and
 * runs its two posting methods on BackgroundExecutor. getInstance_ builds the instance from the
 * application context on the first call and returns that instance on every later call. The
 * overridden posting methods return at once; the parent's code runs later on an executor thread,
 * and any RuntimeException there is logged, not thrown to the caller.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class ConversionAnalyticsPoster_
    extends ConversionAnalyticsPoster
    {


    private Context context_;
    /**
     * Created on the first getInstance_ call and shared by every later caller.
     */
    private static ConversionAnalyticsPoster_ instance_;

    private ConversionAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Through getInstance_ the context is the application context, not an Activity, so this
     * returns early.
     */
    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return;
        }
        ((UuidUtils_) uuidUtils).afterSetContentView_();
    }

    /**
     *
     * This is here for Fragments.
     * You should rather use injected views.
     *
     * @param id the view's id
     * @return The view if found or null otherwise
     */
    public View findViewById(int id) {
        // Works only when the context is an Activity; the cast fails for any other context.
        Activity activity_ = ((Activity) context_);
        return activity_ .findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        context = context_;
        // The uuidUtils dependency comes from its own singleton, built from the same context.
        uuidUtils = UuidUtils_.getInstance_(context_);
    }

    public static ConversionAnalyticsPoster_ getInstance_(Context context) {
        if (instance_ == null) {
            // Using the application context ties the singleton to the application rather than to
            // the first Activity that asked.
            instance_ = new ConversionAnalyticsPoster_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {
    }

    public void logAppstoreOpenEventForOffer(final Offer offer, final int displayIndex) {
        // The caller gets control back at once; exceptions are caught so they don't surface on the
        // executor thread.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    ConversionAnalyticsPoster_.super.logAppstoreOpenEventForOffer(offer, displayIndex);
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    public void logSessionStartEvent() {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    ConversionAnalyticsPoster_.super.logSessionStartEvent();
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

}
