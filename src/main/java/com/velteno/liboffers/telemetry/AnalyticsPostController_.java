/*
 * Subclass of AnalyticsPostController that wires its injected fields from one Context: init_ fills
 * each dependency through its getInstance_ method, then runs afterInject, and rebind repeats this
 * for a new context.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velteno.liboffers.http.ConversionControllerImpl_;
import com.velteno.liboffers.utils.UuidUtils_;

public final class AnalyticsPostController_
    extends AnalyticsPostController
{

    private Context context_;

    private AnalyticsPostController_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Passes the hook on to each dependency only when the context is an Activity; the casts rely
     * on init_ having filled these fields through the matching getInstance_ methods.
     */
    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
        ((AnalyticsPosterProxy_) posterProxy).afterSetContentView_();
        ((ConversionControllerImpl_) conversionController).afterSetContentView_();
        ((ConversionAnalyticsPoster_) conversionAnalyticsPoster).afterSetContentView_();
        ((GoogleAnalyticsPoster_) googleAnalyticsPoster).afterSetContentView_();
        ((UuidUtils_) uuidUtils).afterSetContentView_();
        return ;
    }

    /**
     * Works only with an Activity context; any other context makes this cast throw
     * ClassCastException.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        rootContext = context_;
        posterProxy = AnalyticsPosterProxy_.getInstance_(context_);
        conversionController = ConversionControllerImpl_.getInstance_(context_);
        conversionAnalyticsPoster = ConversionAnalyticsPoster_.getInstance_(context_);
        googleAnalyticsPoster = GoogleAnalyticsPoster_.getInstance_(context_);
        uuidUtils = UuidUtils_.getInstance_(context_);
        // Must run last, because afterInject puts googleAnalyticsPoster and
        // conversionAnalyticsPoster into bigPosterList and resets posterProxy's list, and before
        // the lines above they would still be null.
        afterInject();
    }

    public static AnalyticsPostController_ getInstance_(Context context) {
        return new AnalyticsPostController_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
