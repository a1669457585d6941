/*
 * Subclass that fills in the collaborator fields and moves selected calls onto the right threads.
 * init_ assigns the context and builds the four collaborators through their getInstance_ methods.
 * offerDataDownloaded and offerDataDownloadFailed are posted to handler_, so their superclass
 * bodies run on the thread that built this object. doDownloadOfferData goes to BackgroundExecutor.
 * In all three overrides a RuntimeException from the superclass body is logged and dropped, so the
 * caller never sees it.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferDownloadControllerImpl_
        extends OfferDownloadControllerImpl {

    private Context context_;
    /**
     * new Handler() binds to the Looper of the constructing thread, so getInstance_ must be called
     * on a thread that has one, or the constructor throws.
     */
    private Handler handler_ = new Handler();

    private OfferDownloadControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    @SuppressWarnings("unused")
    public void afterSetContentView_() {
        // Forwarding to the collaborators happens only when the context is an Activity.
        if (!(context_ instanceof Activity)) {
            return;
        }
        ((UuidUtils_) uuidUtils).afterSetContentView_();
        ((OfferImageDataClientImpl_) offerImageDataClient).afterSetContentView_();
        ((Cache_) cache).afterSetContentView_();
        ((OfferDataControllerImpl_) offerDataController).afterSetContentView_();
    }

    /**
     * Usable only with an Activity context; any other Context makes the cast throw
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
        // Sets the superclass's context field, which the download parameters and the shared
        // preferences lookups read.
        context = context_;
       	uuidUtils = UuidUtils_.getInstance_(context_);
       	offerImageDataClient = OfferImageDataClientImpl_.getInstance_(context_);
       	cache = Cache_.getInstance_(context_);
       	offerDataController = OfferDataControllerImpl_.getInstance_(context_);
    }

    /**
     * The Activity or Service instance which wants to do dependency injection.
     *
     * @param context the app context or custom context
     */
    public static OfferDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDownloadControllerImpl_(context);
    }

    /**
     * Re-running init_ replaces all four collaborators with instances built for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void offerDataDownloadFailed(final String reason) {
        // The retry inside the superclass calls doDownloadOfferData, which this class's override
        // sends back to the background executor.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.offerDataDownloadFailed(reason);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void offerDataDownloaded(final OfferData offerData, final boolean updateCache) {
        // The superclass body touches cache, preferences and the listener, so it runs on
        // handler_'s thread rather than the caller's.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.offerDataDownloaded(offerData, updateCache);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void doDownloadOfferData(final String baseUrl, final OfferSession.StoreType storeType) {
        // The superclass body calls offerDataController.startDownload off the caller's thread.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.doDownloadOfferData(baseUrl, storeType);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
