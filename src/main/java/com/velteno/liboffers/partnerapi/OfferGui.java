package com.velteno.liboffers.partnerapi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferConfig;

/**
 * The interface to the Offer GUI (toast and grid)
 */
public interface OfferGui {

	/**
	 * Sets up the initial state with the data, session and telemetry handler.
	 * 
	 * This must be called after construction, before usage.
	 * 
	 * @param offerConfig
	 *            The configuration for the GUI
	 * @param theme
	 *            The theme name
	 * @param session
	 *            The OfferGuiSession interface
	 * @param telemetryHandler
	 *            The OfferGuiTelemetryHandler interface
	 */
	public void initialise(OfferConfig offerConfig, String theme, OfferGuiSession session, OfferGuiTelemetryHandler telemetryHandler);

	/**
	 * Updates real time offer data with new OfferConfig
	 * 
	 * @param offerConfig
	 *            The new configuration
	 */
	public void offerDataUpdatedWithConfig(OfferConfig offerConfig);

	/**
	 * Instructs the UI to start drawing over the specified activity.
	 * 
	 * @param activity
	 *            The Activity of the view which the offer ui will be drawn over.
	 * @param corner
	 *            Specifies the corner the offers ui should be drawn in.
	 * @param frameInterval
	 *            The frame rate of the offers ui.
	 */
	public void startDrawingOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval);

	/**
	 * Pauses rendering of the UI
	 */
	public void pauseDrawing();
	
	/**
	 * Resumes rendering of the UI
	 */
	public void resumeDrawing();

	/**
	 * Kick off the transition to the deactivated state. Only an optional callback is sent on successfully deactivating the UI
	 * 
	 * @param callback
	 *            Use null if not requiring a callback
	 */
	public void deactivateUiWithListener(OfferGuiDeactivateListener callback, boolean isLeavingGame);

	/**
	 * Deactivate the GUI and clean up
	 */
	public void removeView();

	/**
	 * The OffersFrameInterval enum definition
	 * 
	 * @return OffersFrameInterval Controls the frame rate of the offers ui.
	 */
	public OfferSession.OffersFrameInterval frameInterval();

	/**
	 * Set the frame interval
	 * 
	 * @param frameInterval
	 *            The frame rate of the offers ui.
	 */
	public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval);

	/**
	 * The OffersUpdateMethod enum definition
	 * 
	 * @return OffersUpdateMethod Which method should be used to trigger updates to the GUI
	 */
	public OfferSession.OffersUpdateMethod updateMethod();

	/**
	 * Set the update method used to trigger GUI animations
	 * 
	 * @param method
	 *            OffersUpdateMethod How to update the GUI
	 */
	public void setUpdateMethod(OfferSession.OffersUpdateMethod method);

	/**
	 * @return True if the UI is drawn over an activity
	 */
	public boolean isUIActive();

	/**
	 * Handles standard android activity life cycle events
	 */
	public void onPause();

	/**
	 * Counterpart to onPause; forwards the host activity's resume so drawing can restart.
	 */
	public void onResume();

	/**
	 * Called on before window orientation change
	 */
	public void onSaveInstanceState(Activity owningActivity, Bundle outState);

	/**
	 * Called to restore state saved before a window orientation change
	 */
	public void onRestoreInstanceState(Activity owningActivity, Bundle savedInstanceState);

	/**
	 * Handles standard android activity life cycle events
	 * 
	 * @param owningActivity
	 *            The host activity
	 */
	public void onConfigurationChanged(Activity owningActivity, Configuration newConfig);
	
}
