/*
 * Extends GoogleAnalyticsPoster as a single process-wide instance bound to the application
 * context, and fills its uuidUtils field with the shared UuidUtils_ instance during construction.
 * Calls to logAdvertisingIdAvailabilityEvent are handed to BackgroundExecutor, so the parent's
 * logic runs off the calling thread and the call returns at once. Runtime exceptions raised there
 * are logged rather than propagated.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class GoogleAnalyticsPoster_
    extends GoogleAnalyticsPoster
{


    private GoogleAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
        ((UuidUtils_) uuidUtils).afterSetContentView_();
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = ((Activity) context_);
        }
        // uuidUtils is the UuidUtils_ singleton, so every holder of it sees the same cached uuid
        // and advertising id.
        uuidUtils = UuidUtils_.getInstance_(context_);
    }

    public static GoogleAnalyticsPoster_ getInstance_(Context context) {
        if (instance_ == null) {
            // The application context is stored instead of the passed one, so the singleton does
            // not keep an Activity alive. Later calls ignore their argument and return the first
            // instance.
            instance_ = new GoogleAnalyticsPoster_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {
    }

    @Override
    public void logAdvertisingIdAvailabilityEvent() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    // Calls the parent implementation explicitly, because calling the method on
                    // this would re-enter this override and post another task.
                    GoogleAnalyticsPoster_.super.logAdvertisingIdAvailabilityEvent();
                } catch (RuntimeException e) {
                    Log.e("GoogleAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    private static GoogleAnalyticsPoster_ instance_;
    private Context context_;

}
