/*
 * Coordinates one offers session. init resets the offer lists, registers a local broadcast
 * receiver, clears expired cache entries and starts a download whose callbacks append offers to
 * offersList and pass config to the OfferGUIController. The GUI controller is shown over an
 * activity through activateUIOverActivity and reports released and activated offers back through
 * the delegate methods. Released ids go into offersDisplayed, which remainingNewOffersToDisplay
 * and hasOfferBeenDisplayed check by id string. An activated offer either goes straight to the
 * OfferActivationHandler or, when the handler asks for one, through a background hop and a
 * UI-thread confirmation dialog; init must run before the other methods, and closeSession undoes
 * what init set up.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.utils.AnnotationUtils;
import com.velteno.liboffers.utils.AnnotationsClosedown;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.api.Scope;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * The implementation of the offer session. It receives offers and config from an OfferDownloadController,
 * passes the config on to the OfferGUIController, and notifies the OfferSessionListener it owns when the
 * background layer changes state or when drawing should pause or restart.
 */
@EBean(scope=Scope.Singleton)
public class OfferPrivateSession
    implements OfferGuiSession, OfferDownloadController.OfferDownloadControllerListener, AnnotationsClosedown, OfferGUIControllerDelegate {
    
    /**
     * In the generated subclass these bean fields are filled by init_ after the superclass
     * constructor has returned, so they are still null while the OfferPrivateSession constructor
     * runs.
     */
    @Bean(OfferDownloadControllerImpl.class) OfferDownloadController offerDownloadController;
    @Bean(OfferActivationHandlerImpl.class) OfferActivationHandler offerActivationHandler;

    @Bean Cache cache;
    @Bean AnalyticsPostController analyticsPostController;
    
    /**
     * Constant true, so activateOfferWithIndex always asks the activation handler whether a dialog
     * is needed before activating.
     */
    private static final boolean ENABLE_ACTIVATION_DIALOG = true;

    private OfferGUIController offerGUIController;

    /**
     * Held weakly so the singleton session does not keep the listener alive; starting from a
     * reference to null lets get() return null before init.
     */
    private WeakReference<OfferSessionListener> offerSessionListener = new WeakReference<OfferSessionListener>(null);
    /**
     * In the singleton this is the application context passed by
     * OfferPrivateSession_.getInstance_, and the broadcast receiver registers with it.
     */
    private Context context;
    private OfferPrivateSessionBroadcastReceiver receiver = null;

    /**
     * Offers in download order, appended by OfferDownloaded; null before init and after
     * closeSession.
     */
    private List<Offer> offersList;
    /**
     * Ids stored as Offer.getId().toString(), the same form the queries below compare against;
     * duplicates are kept.
     */
    private List<String> offersDisplayed;

    private String offerTheme;

    /**
     * Set just before the activation dialog is built and read only when OK is clicked, so the
     * values present at click time are the ones activated.
     */
    private Offer offerToDisplayAfterActivationDialog = null;
    private HashMap<String, Object> offerActivationData = null;
	/**
	 * The activity most recently passed to activateUIOverActivity, cleared by deactivateUI; the
	 * activation dialog is built on it and refuses to show when it is null.
	 */
	private Activity activityForOfferGui = null;
    /**
     * While non-null, isUIActive reports the UI as active and activateUIOverActivity returns
     * early.
     */
    private Timer activationTimer = null;
    
    // This inner class listens for broadcasts stating whether the background layer is active
    // and passes them on to the owning session.
    private class OfferPrivateSessionBroadcastReceiver extends BroadcastReceiver {
        /**
         * Weak so the registration with LocalBroadcastManager does not keep the session alive.
         */
        private WeakReference<OfferPrivateSession> owner = new WeakReference<OfferPrivateSession>(null);
        private Context context;
        
        public OfferPrivateSessionBroadcastReceiver(OfferPrivateSession owner, Context context) {
            this.owner = new WeakReference<OfferPrivateSession>(owner);
            this.context = context;
            
            // Registration happens in the constructor, so each receiver needs a matching shutdown
            // call; closeSession makes it.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerBackgroundLayerActive"));
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // A broadcast arriving after the owner has been collected is dropped.
            if(action.equals("offerBackgroundLayerActive") == true && this.owner.get() != null) {
                this.owner.get().offerBackgroundChanged(intent);
            }
        }
        
        public void shutdown() {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
        }
    }
    
    public OfferPrivateSession(Context context) {
        this.context = context;
    }
    
    /**
     * A missing "active" extra reads as false, so such a broadcast closes offers; only true
     * releases them. Nothing is sent when the listener is gone.
     */
    public void offerBackgroundChanged(Intent intent) {
        // Show or hide offers depending on if it is active or not.
        Boolean activated = intent.getBooleanExtra("active", false);
        
    	if(activated == true) {
            OfferSessionListener listener = this.offerSessionListener.get();
            if(listener != null) {
                listener.offersReleased();
            }
    	}
    	else {
            OfferSessionListener listener = this.offerSessionListener.get();
            if(listener != null) {
                listener.offersClosed();
            }
    	}
    }
        
    /**
     * Must be called before the lists, GUI controller or receiver are used. The lists are created
     * before startDownload because the download callbacks append to offersList.
     */
    public void init(OfferSessionListener listener, String theme, OfferSession.StoreType storeType) {
        this.offersList = new ArrayList<Offer>(10);
        this.offersDisplayed = new ArrayList<String>(10);
        this.offerTheme = theme;
        
        this.offerSessionListener = new WeakReference<OfferSessionListener>(listener);
        
        this.offerGUIController = new OfferGUIController(this);

        this.receiver = new OfferPrivateSessionBroadcastReceiver(this, this.context);
        
        // Entries that expire before the current time are dropped before the new download starts.
        this.cache.clearCacheOfAllItemsExpiringBefore(new Date());
                          
        String offersServerUrl = null;
        
        try {
            String preBaked = "http%3A%2F%2Fcontent-server.example";
            // URLDecoder.decode turns percent escapes into characters; an unsupported encoding
            // throws, which is caught and leaves the URL null for the fallback below.
            offersServerUrl = URLDecoder.decode(preBaked, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // fall back to the plain URL if decoding gave nothing
        if (offersServerUrl == null || offersServerUrl.length() == 0) {
            offersServerUrl = "http://content-server.example";
        }
    
        // This session is passed as the download listener, so OfferDownloaded and
        // OfferDataUpdatedWithConfig receive the results.
        this.offerDownloadController.startDownload(offersServerUrl, storeType, this);
        
        final String configuration = "release";
        String initMessage = "*** [Offers] v" + Config.SDK_VERSION + " build " + Config.SDK_BUILD_NUMBER + " (" + configuration + ") ***";

        OffersLog.publicAPI("Offers", initMessage);
    }
    
    /**
     * Requires init, since receiver and the lists are dereferenced. deactivateUI runs first
     * because it needs offerGUIController, which is cleared below.
     */
    public void closeSession() {
        deactivateUI(true);

        this.offersList.clear();
        this.offersList = null;
        this.offersDisplayed.clear();
        this.offersDisplayed = null;
        this.offerTheme = null;

        this.offerSessionListener = null;
        this.offerGUIController = null;

        this.receiver.shutdown();
        this.receiver = null;
    }
    
    /**
     * Throws IllegalArgumentException for a null activity. The activity is saved before the active
     * checks, so a repeat call while the UI is up still changes which activity the activation
     * dialog uses.
     */
    public void activateUIOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval) {
    	if(activity == null) {
    		throw new IllegalArgumentException("Invalid activity specified");
    	}

        activityForOfferGui = activity;
    	
    	// check if already active
    	if(isUIActive()) {
            OffersLog.d("Offers", "UI already active");
    		return;
    	}
    	
        // check if already waiting to become active
        if (activationTimer != null) {
            OffersLog.d("Offers", "UI activation timer already active");
            return;
        }

        // attempt activation
        HashMap<String, Object> dictionary = new HashMap<String, Object>(2);
        // These keys must match the lookups in showUIWithDictionary; a missing key there becomes
        // null after the cast.
        dictionary.put("activity", activity);
        dictionary.put("corner", corner);
        dictionary.put("frameinterval", frameInterval);
        attemptUIActivationWithDictionary(dictionary);
    }

    /**
     * Chooses between waiting on an activation timer and showing the UI at once, depending on
     * timeSinceFirstActivationExpired.
     */
    private void attemptUIActivationWithDictionary(HashMap<String, Object> dictionary)
    {
        if (timeSinceFirstActivationExpired() == false) {
            createActivationTimerWithDictionary(dictionary);
        }
        else {
            showUIWithDictionary(dictionary);
        }
    }
    
    private boolean timeSinceFirstActivationExpired() {
        return true;
    }
    
    private void createActivationTimerWithDictionary(HashMap<String, Object> dictionary) {
        return;
    }

    private void stopActivationTimer() {
        return;
    }

    private double remainingTimeSinceFirstActivation(Date firstActivationTimestamp) {
        return 0;
    }
    
    private void showUIOnTimerCompletion(Timer theTimer) {
        return;
    }
    
    private void showUIWithDictionary(HashMap<String, Object> dictionary) {
        Activity activity = (Activity)dictionary.get("activity");
        OfferSession.OffersCorner corner = (OfferSession.OffersCorner)dictionary.get("corner");
        OfferSession.OffersFrameInterval frameInterval = (OfferSession.OffersFrameInterval)dictionary.get("frameinterval");

        // grab config and telemetry from other objects
        OfferConfig offerConfig = this.offerDownloadController.getCurrentOfferConfig();
        OfferGuiTelemetryHandler telemetryHandler = this.analyticsPostController.getOfferGuiTelemetryHandler();
        
        // attempt activation
        this.offerGUIController.setFrameInterval(frameInterval);
        // The session passes itself along with the telemetry handler, so the GUI controller has
        // the session to call back into.
        this.offerGUIController.activateUIOverActivity(activity, offerConfig, this.offerTheme, corner, this, telemetryHandler);
    }
    
    /**
     * The saved activity is cleared and the timer stopped even when the UI is already inactive, so
     * a dialog requested afterwards is refused by the null-activity check in
     * doDisplayActivationDialog.
     */
    public void deactivateUI(boolean immediately) {
    	this.activityForOfferGui  = null;
    	stopActivationTimer();
    	if(isUIActive() == false) {
            OffersLog.d("Offers", "UI already inactive");
            return;
        }

    	this.offerGUIController.deactivateUI(immediately);
    }
    
    /**
     * A pending activation timer counts as active, so callers see the UI as up before it is shown.
     */
    public boolean isUIActive() {
    	if (activationTimer != null) {
            return true;
        }

        return this.offerGUIController.isUIActive();
    }
    
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.d("Offers", "onSaveInstanceState");
        this.offerGUIController.onSaveInstanceState(activity, outState);
    }
    
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState)
    {
        OffersLog.d("Offers", "onRestoreInstanceState");
        
        // Only restore if the UI was marked active in the saved state.
        if (savedInstanceState.containsKey("offerUIWasActive") == false)
            return;
        
        OffersLog.d("Offers", "UI was active.  Restoring....");
        this.offerGUIController.onRestoreInstanceState(activity, savedInstanceState);
    }
    
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OffersLog.d("Offers", "onConfigurationChanged");
        
        this.offerGUIController.onConfigurationChanged(activity, newConfig);
    }
    
    public void onPause() {
    	this.offerGUIController.onPause();
    }
    
    public void onResume() {
    	this.offerGUIController.onResume();
    }
    
    /**
     * Requires init, since offersList is null before it and after closeSession.
     */
    public boolean offerDataAvailable() {
        return (this.offersList.size() > 0);
    }
    
    /**
     * Counts each offersList entry whose id string is not in offersDisplayed. For offers with ids
     * 1, 2, 2 and displayed ids 2 the result is 1; for ids 1, 1 with nothing displayed it is 2.
     * Returns 0 when offersList is null or empty.
     */
    public int remainingNewOffersToDisplay() {
        int result = 0;
        
        // reject if no offers returned from server
        if(this.offersList != null && this.offersList.size() > 0) {
            // worst case loop algorithm check the server returned offers against the list of the ones already
            // displayed.  Duplicates are counted as they are.
            for(Offer offer: this.offersList) {
                boolean offerAlreadyDisplayed = false;
            
                for(String releasedOfferId: this.offersDisplayed) {
                    if(releasedOfferId.equals(offer.getId().toString())) {
                        offerAlreadyDisplayed = true;
                        break;
                    }
                }
                
                if(offerAlreadyDisplayed == false) {
                    result++;
                }
            }
        }
        
        return result;
    }
    
    /**
     * An id added twice appears twice, but the membership checks treat it the same as once.
     */
    public void addOfferToDisplayedList(String offerId) {
        if(offerId == null || offerId.isEmpty() == true) {
            throw new IllegalArgumentException("Invalid offer Id specified when adding offer to the displayed list");
        }
        
        this.offersDisplayed.add(offerId);
    }
    
    /**
     * Compares against the string form that offerWasReleasedWithIndex stores.
     */
    public boolean hasOfferBeenDisplayed(String offerId) {
        if(offerId == null || offerId.isEmpty()) {
            throw new IllegalArgumentException("Invalid offerId supplied");
        }
        
        return (this.offersDisplayed.contains(offerId));
    }

    /**
     * Filters by the caller's list, not offersDisplayed, and returns the first offer in download
     * order that is unlisted and ready. For offers A (listed), B (not ready), C (ready) the result
     * is C. Returns null when nothing qualifies or offersList is empty.
     */
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayedOffers) {
        // reject nulls
        if(displayedOffers == null) {
            throw new IllegalArgumentException("Null displayedOffers");
        }
        
        // reject if no offers returned from server
        if(this.offersList.size() <= 0) {
            return null;
        }
        
        // worst case loop algorithm check the server returned offers against the list of the ones already
        // displayed.  Duplicates are treated as they are.
        for(Offer offer: this.offersList) {
            boolean offerAlreadyDisplayed = false;
            
            for(String releasedOfferId: displayedOffers) {
                if(releasedOfferId.compareTo(offer.getId().toString()) == 0) {
                    offerAlreadyDisplayed = true;
                    break;
                }
            }
            
            if(offerAlreadyDisplayed == false && offer.readyToDisplay()) {
                return offer;
            }
        }
        
        // nothing, return null here.
        return null;
    }
    
    /**
     * True only when the unlisted offers form a ready run: listed offers may come first, then
     * unlisted ones are counted while ready. With offers A (listed), B and C ready, D not ready
     * and count 2, A is skipped and B, C reach 2, giving true; with count 3, D stops the loop and
     * gives false. A listed offer after a ready one also gives false.
     */
    public boolean areOffersWithCountReadyInOrder(Integer numberOfOffersToTest, ArrayList<String> displayedOffers) {
        boolean result = false;
        
        // Early out
        if(numberOfOffersToTest == 0) {
            // Zero returns false before the null check, so displayedOffers may be null in that
            // case.
            return result;
        }
        
        // reject nulls
        if(displayedOffers == null) {
            throw new IllegalArgumentException("Null displayedOffers");
        }
        
        // counter used for checking offers in order and matching the right count
        Integer offersReadyCount = 0;
        
        // worst case loop algorithm check the server returned offers against the list of the ones already
        // displayed.  Duplicates are treated as they are.
        for(Offer offer: this.offersList) {
            boolean offerAlreadyDisplayed = false;
            
            for(String releasedOfferId: displayedOffers) {
                if(releasedOfferId.compareTo(offer.getId().toString()) == 0) {
                    offerAlreadyDisplayed  = true;
                    break;
                }
            }
            
            if(offerAlreadyDisplayed == false) {
                // An offer that is not ready breaks the order, so stop with a negative result
                if(offer.readyToDisplay() == false) {
                    break;
                }
                else {
                    // Add to the total count
                    offersReadyCount++;

                    // Exit early if we have found count at the top of loop or the last object has been checked
                    Offer lastObject = this.offersList.get(this.offersList.size() - 1);
                        
                    // lastObject is compared by identity, so reaching the final list entry ends
                    // with true even when fewer than numberOfOffersToTest offers were ready; a
                    // single ready offer with count 5 gives true.
                    if((offersReadyCount.equals(numberOfOffersToTest) == true) || (lastObject == offer)) {
                        result = true;
                        
                        break;
                    }
                }                
            }
            else {
                // A displayed offer after ready ones breaks the order
                if(offersReadyCount != 0) {
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Null when the download controller bean has not been injected.
     */
    public OfferConfig getOfferConfig() {
        OfferConfig result = null;
        
        if (this.offerDownloadController != null) {
            result = this.offerDownloadController.getCurrentOfferConfig();
        }
        
        return result;
    }
    
    /**
     * OfferDownloadControllerListener methods
     */
    
    public void OfferDownloadControllerFailed(String reason)
    {
    }
    
    /**
     * Analytics gets the new config before the session start event is logged, and the activation
     * handler then receives the same poster. The GUI controller is updated even for a null config.
     * Any Throwable is logged and swallowed so it does not propagate out of this callback.
     */
    public void OfferDataUpdatedWithConfig(OfferConfig config)
    {
        try {
            if (config != null) {
                if (this.analyticsPostController != null ) {
                    this.analyticsPostController.offerConfigUpdated(config);
                    this.analyticsPostController.getAnalyticsPoster().logSessionStartEvent();
                    this.offerActivationHandler.setAnalyticsPoster(this.analyticsPostController.getAnalyticsPoster());
                }

            }

            this.offerGUIController.offerDataUpdatedWithConfig(config);

        } catch (Throwable e) {
            OffersLog.w("Offers", "Exception occurred in OfferDataUpdatedWithConfig: " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * Offers arriving after closeSession, when offersList is null, are dropped.
     */
    public void OfferDownloaded(Offer offer) {
        if(this.offersList != null) {
            this.offersList.add(offer);
        }
    }

    /**
     * In the generated subclass this runs on a background executor. It reads the saved activity at
     * that moment and hands it to doDisplayActivationDialog, which the subclass posts to its
     * handler.
     */
    @Background
    void displayActivationDialog(OfferActivationHandler.DialogType dialogType, Offer offer, HashMap<String, Object> offerActivationData) {
    	Activity activityForDialog = activityForOfferGui;
    	doDisplayActivationDialog(activityForDialog, dialogType, offer, offerActivationData);
    }
    
    /**
     * Throws for a null offer, a null saved activity or any dialog type other than
     * DIALOG_TYPE_OPEN_URL; in the generated subclass these are logged inside the posted runnable
     * instead of reaching the caller. OK activates the offer stored in the fields; Cancel and the
     * back key only cancel the dialog.
     */
    @UiThread
    void doDisplayActivationDialog(Activity activityForDialog, OfferActivationHandler.DialogType dialogType, Offer offer, HashMap<String, Object> offerActivationData) {
        // reject nulls
        if(offer == null) {
            throw new IllegalArgumentException("No offer to display after dialog");
        }
        
        if(activityForOfferGui == null) {
        	throw new IllegalStateException("No activity saved for dialog");
        }
        
        if (dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
            throw new IllegalArgumentException("Only URL dialog type supported");
        }
        
        this.offerToDisplayAfterActivationDialog  = offer;
        this.offerActivationData = offerActivationData;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activityForDialog);
        
        if(dialogType == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
            builder.setCancelable(true)
                .setTitle("Open Web Page")
                .setMessage("You are about to leave the game to view an offer in the web browser. Would you like to proceed?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            OfferPrivateSession.this.offerActivationHandler.activateOffer(OfferPrivateSession.this.offerToDisplayAfterActivationDialog, OfferPrivateSession.this.offerActivationData);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            // nothing to do when the dialog is cancelled
                        }
                    });
                }

        AlertDialog dialog = builder.create();
        
        OffersLog.d("Offers", "Showing activation dialog");
        
        dialog.show();
    }

    /**
     * OfferGUIControllerDelegate methods
     */
    public void activateOfferWithIndex(Offer offer, Integer index) throws IllegalArgumentException {
        // A null or negative index is rejected before anything is logged or activated. The index
        // reaches the handler in a map under the key "index".
        if(index == null || index < 0) {
            throw new IllegalArgumentException("Invalid index specified for offer");
        }
                
        HashMap<String, Object> data = new HashMap<String, Object>(1);
        data.put("index", index);
        
        OffersLog.d("Offers", "Offer activated with [type " + offer.getType() + "][idx " + index + "]");

        if (OfferPrivateSession.ENABLE_ACTIVATION_DIALOG) {
            OfferActivationHandler.DialogType dialogType = this.offerActivationHandler.isDialogRequiredForOffer(offer);

            // Any type other than not-required goes through displayActivationDialog, whose
            // UI-thread step accepts only the URL dialog type.
            if (dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED) {
                this.displayActivationDialog(dialogType, offer, data);
            } else {
                this.offerActivationHandler.activateOffer(offer, data);
            }
        } else {
            this.offerActivationHandler.activateOffer(offer, data);
        }
    }
    
    public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        // The index is ignored; only the id, in string form, is recorded for the displayed-offer
        // checks.
        this.addOfferToDisplayedList(offer.getId().toString());
    }
    
    /**
     * AnnotationsClosedown methods
     */
    
    public void annotationsClosedown() {
        // Passes the generated subclass, which holds the static instance_, to AnnotationUtils.
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(this, OfferPrivateSession_.class);
    }
    
    /**
     * OfferGUIControllerDelegate methods
     */

    public void guiControllerWillTakeOverScreen() {
        // Asks the host to pause its own drawing while the GUI controller covers the screen;
        // nothing happens once the listener has been collected.
        OfferSessionListener listener = this.offerSessionListener.get();

        if (listener != null) {
            listener.pauseDrawing();
        }

    }

    public void guiControllerWillResignScreen() {
        // Counterpart of the pause above, sent when the GUI controller gives the screen back.
        OfferSessionListener listener = this.offerSessionListener.get();

        if (listener!= null) {
            listener.restartDrawing();
        }
    }
}
