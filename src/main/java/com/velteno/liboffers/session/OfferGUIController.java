/*
 * Owns at most one OfferGui at a time. The GUI is created when the UI is activated over an
 * activity and dropped once it reports deactivation complete, and its presence is what isUIActive
 * reports. The controller is also the OfferGuiSession handed to the GUI: it forwards each query to
 * the real session, which it holds only weakly, and answers false, 0 or null once that session is
 * gone. Frame interval and update method are stored here and pushed to a live GUI when set.
 * Lifecycle calls are forwarded only while a GUI exists.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.OfferGuiImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The offer GUI controller. This class simply acts as a wrapper and data broker to the underlying GUI implementation.
 */
public class OfferGUIController implements OfferGuiSession, OfferGuiDeactivateListener {
    
    private final static String LOG_TAG = "OfferGUIController";

    /** Map state between GUI and offer system */
    private WeakReference<OfferGuiSession> sessionHandler = new WeakReference<OfferGuiSession>(null);

    /**
     * Held weakly so the controller does not keep the callback alive. It is replaced on every
     * activateUIOverActivity call, even when a GUI already exists.
     */
    private WeakReference<OfferGUIControllerDelegate> delegate = new WeakReference<OfferGUIControllerDelegate>(null);

    /** The implementation of the GUI */
    private OfferGui offerGUI;

    /**
     * Set on activation and reset to null if building the GUI fails.
     */
    private OfferConfig offerConfig;
    /**
     * Set to defaults in the constructor. The frame interval is handed to a new GUI when drawing
     * starts.
     */
    private OfferSession.OffersFrameInterval frameInterval;
    private OfferSession.OffersUpdateMethod updateMethod;


    /**
     * The session is held only weakly, so the caller must keep its own strong reference or every
     * proxy below falls back to its default answer.
     */
    public OfferGUIController(OfferGuiSession handler) {
        sessionHandler = new WeakReference<OfferGuiSession>(handler);
        // Defaults
        frameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        updateMethod = OfferSession.OffersUpdateMethod.TIMER;
    }


    /** Actions */
    public void activateUIOverActivity(final Activity activity, OfferConfig offerConfig, final String theme, final OfferSession.OffersCorner corner, OfferGUIControllerDelegate callback,
            OfferGuiTelemetryHandler telemetryHandler) {
        delegate = new WeakReference<OfferGUIControllerDelegate>(callback);
        this.offerConfig = offerConfig;
        // When a GUI already exists, no new one is built and the stored config is not pushed to
        // the existing GUI.
        if (offerGUI == null) {
            try {
                // Built with the application context; the activity itself is passed only to
                // startDrawingOverActivity.
                offerGUI = new OfferGuiImpl(activity.getApplicationContext());
                // Passing this as the session routes every GUI query through the weak-reference
                // proxies below. The interface requires initialise to run before
                // startDrawingOverActivity.
                offerGUI.initialise(offerConfig, theme, this, telemetryHandler);
                offerGUI.startDrawingOverActivity(activity, corner, frameInterval);
            } catch (Throwable e) {
                OffersLog.e(LOG_TAG, "Failed to create Offers GUI");
                e.printStackTrace();
                // Resetting both fields keeps isUIActive false, so the next activation call tries
                // again from scratch.
                offerGUI = null;
                this.offerConfig = null;
            }

        }

    }

    public void deactivateUI(boolean immediately) {
        // Requires an active GUI, since offerGUI is dereferenced without a check. The flag is
        // passed as the GUI's isLeavingGame argument, and this controller is the listener, so
        // deactivateUIComplete clears the reference.
        offerGUI.deactivateUiWithListener(this, immediately);
    }

    public void deactivateUIComplete() {
        OffersLog.d(LOG_TAG, "GUI deactivation transition complete");
        // isUIActive stays true for the whole transition until this runs. offerConfig is kept.
        offerGUI = null;
    }

    public boolean isUIActive() {
        return offerGUI != null;
    }


    /** Properties proxies */
    public OfferSession.OffersFrameInterval frameInterval() {
        return frameInterval;
    }

    public void setFrameInterval(OfferSession.OffersFrameInterval newInterval) {
        if (offerGUI != null) {
            offerGUI.setFrameInterval(newInterval);
        }
        // Stored even with no GUI, so the value is used by the next GUI's
        // startDrawingOverActivity.
        frameInterval = newInterval;
    }

    public OfferSession.OffersUpdateMethod updateMethod() {
        return updateMethod;
    }

    public void setUpdateMethod(OfferSession.OffersUpdateMethod newMethod) {
        if (offerGUI != null) {
            // Only a live GUI receives the new method here.
            offerGUI.setUpdateMethod(newMethod);
        }
        updateMethod = newMethod;
    }


    public void offerDataUpdatedWithConfig(OfferConfig offerData) {
        if (offerGUI != null) {
            // Dropped when no GUI exists, and the config stored in this controller is left
            // unchanged.
            offerGUI.offerDataUpdatedWithConfig(offerData);
        }
    }


    /** Activity lifecycle proxies */
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OffersLog.d("Offers", "onConfigurationChanged");
        if (offerGUI != null) {
            offerGUI.onConfigurationChanged(activity, newConfig);
        }
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        OffersLog.d("Offers", "onRestoreInstanceState");
        if (offerGUI != null) {
            offerGUI.onRestoreInstanceState(activity, savedInstanceState);
        }
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.d("Offers", "onSaveInstanceState");
        if (offerGUI != null) {
            // The flag is written only while a GUI exists, so its absence in the bundle means no
            // GUI was active at save time.
            outState.putBoolean("offerUIWasActive", true);
            offerGUI.onSaveInstanceState(activity, outState);
        }
    }

    public void onPause() {
        if (offerGUI != null) {
            offerGUI.onPause();
        }
    }

    public void onResume() {
        if (offerGUI != null) {
            offerGUI.onResume();
        }
    }

    /** OfferGuiSession proxies */
    public boolean offerDataAvailable() {
        if (sessionHandler.get() != null) {
            return sessionHandler.get().offerDataAvailable();
        }
        // False once the session has been collected, so the GUI treats offer data as unavailable.
        return false;
    }


    public int remainingNewOffersToDisplay() {
        if (sessionHandler.get() != null) {
            return sessionHandler.get().remainingNewOffersToDisplay();
        }
        // With no session, 0 means the GUI shows no new offers.
        return 0;
    }

    public boolean hasOfferBeenDisplayed(String offerId) {
        if (sessionHandler.get() != null) {
            return sessionHandler.get().hasOfferBeenDisplayed(offerId);
        }
        return false;
    }

    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> filter) {
        if (sessionHandler.get() != null) {
            return sessionHandler.get().nextOfferDataFromListUsingFilter(filter);
        }
        // Null both when the session is gone and when the session itself finds no offer.
        return null;
    }

    public boolean areOffersWithCountReadyInOrder(Integer numOffers, ArrayList<String> filter) {
        if (sessionHandler.get() != null) {
            return sessionHandler.get().areOffersWithCountReadyInOrder(numOffers, filter);
        }
        return false;
    }

    public OfferConfig getOfferConfig() {
        if (sessionHandler.get() != null) {
            return sessionHandler.get().getOfferConfig();
        }
        return null;
    }

    public void activateOfferWithIndex(Offer offerData, Integer offerIndex) {
        if (sessionHandler.get() != null) {
            // Silently dropped when the session has been collected.
            sessionHandler.get().activateOfferWithIndex(offerData, offerIndex);
        }
    }

    public void offerWasReleasedWithIndex(Offer offerData, Integer offerIndex) {
        if (sessionHandler.get() != null) {
            sessionHandler.get().offerWasReleasedWithIndex(offerData, offerIndex);
        }
    }
}
