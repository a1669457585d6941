/*
 * Subclass that holds a context for the offer data controller. getInstance_ creates a new instance
 * on each call, and rebind replaces the held context. The context is never passed to
 * OfferDataControllerImpl. findViewById casts it and throws ClassCastException when it is not an
 * Activity.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class OfferDataControllerImpl_
    extends OfferDataControllerImpl
{

    private Context context_;

    private OfferDataControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static OfferDataControllerImpl_ getInstance_(Context context) {
        return new OfferDataControllerImpl_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
