/*
 * Generated singleton subclass that wires up the session. getInstance_ builds one instance on the
 * application context, and init_ fills the four bean fields with their own singletons after the
 * superclass constructor has run. displayActivationDialog is moved onto BackgroundExecutor and
 * doDisplayActivationDialog is posted to handler_, so the call from activateOfferWithIndex returns
 * at once and the dialog is built on the handler's thread. RuntimeExceptions thrown inside either
 * runnable are logged and not rethrown.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.util.HashMap;

public final class OfferPrivateSession_
    extends OfferPrivateSession
{

    private Context context_;
    private static OfferPrivateSession_ instance_;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * first calls getInstance_.
     */
    private Handler handler_ = new Handler();

    private OfferPrivateSession_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        // With the application context stored by getInstance_ this check fails, so nothing is
        // forwarded.
        if (!(context_ instanceof Activity)) {
            return ;
        }
        ((AnalyticsPostController_) analyticsPostController).afterSetContentView_();
        ((Cache_) cache).afterSetContentView_();
        ((OfferActivationHandlerImpl_) offerActivationHandler).afterSetContentView_();
        ((OfferDownloadControllerImpl_) offerDownloadController).afterSetContentView_();
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        analyticsPostController = AnalyticsPostController_.getInstance_(context_);
        cache = Cache_.getInstance_(context_);
        offerActivationHandler = OfferActivationHandlerImpl_.getInstance_(context_);
        offerDownloadController = OfferDownloadControllerImpl_.getInstance_(context_);
    }

    /**
     * The first call's context fixes the instance; contexts passed on later calls are ignored.
     */
    public static OfferPrivateSession_ getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new OfferPrivateSession_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {
    }

    @Override
    public void doDisplayActivationDialog(final Activity activityForDialog, final OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String,Object> offerActivationData) {
        // Posting runs the superclass body on handler_'s looper thread, where the AlertDialog is
        // built and shown.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    OfferPrivateSession_.super.doDisplayActivationDialog(activityForDialog, dialogType, offer, offerActivationData);
                } catch (RuntimeException e) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void displayActivationDialog(final OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String,Object> offerActivationData) {
        // The superclass body then reads activityForOfferGui from the executor's thread.
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    OfferPrivateSession_.super.displayActivationDialog(dialogType, offer, offerActivationData);
                } catch (RuntimeException e) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
