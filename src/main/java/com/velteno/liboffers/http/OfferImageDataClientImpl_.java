/*
 * Subclass that sets the context field and runs downloadImageDataForOffer on BackgroundExecutor,
 * logging any RuntimeException instead of passing it to the caller.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferImageDataClientImpl_
        extends OfferImageDataClientImpl {

    private Context context_;

    private OfferImageDataClientImpl_(Context context) {
        context_ = context;
        init_();
    }

    @SuppressWarnings("unused")
    public void afterSetContentView_() {
        // This bean has no collaborators to forward to, so the method does nothing either way.
        if (!(context_ instanceof Activity)) {
            return;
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
        // The superclass uses this context's main looper to post results.
        context = context_;
    }

    /**
     * The Activity or Service instance which wants to do dependency injection.
     *
     * @param context the app context or custom context
     */
    public static OfferImageDataClientImpl_ getInstance_(Context context) {
        // Each call builds a new instance with its own context.
        return new OfferImageDataClientImpl_(context);
    }

    /**
     * Only the context changes, which in turn changes the looper later results are posted to.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void downloadImageDataForOffer(final Offer offer, final OfferImageDataClientResultHandler resultHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    OfferImageDataClientImpl_.super.downloadImageDataForOffer(offer, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("OfferImageDataClientImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
