package com.velteno.liboffers.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Offer GUI implementation, activates and manages the offer GUI elements that
 * appear over the game views, including removal on deactivation.
 */
public class OfferGuiImpl implements OfferGui, ViewControllerDelegate {
	
	/** The class' log tag */
	private static final String LOG_TAG = "OffersGUI";
	
	
	/** The weak reference back to the offer GUI session */
	private WeakReference<OfferGuiSession> offerGuiSession = new WeakReference<OfferGuiSession>(
			null);
	
	
	/** The weak reference back to the offer GUI deactivate listener */
	private WeakReference<OfferGuiDeactivateListener> deactivationListener = new WeakReference<OfferGuiDeactivateListener>(
			null);
	
	
	/** The game context reference */
	private Context context;
	
	
	/** The current offer config object which provides the bubble config */
	private OfferConfig offerConfig;
	
	
	/** The telemetry handler to pass to the offers release UI */
	private OfferGuiTelemetryHandler offerGuiTelemetryHandler;
	
	
	/** The corner to display the offers from */
	private OffersCorner cornerToDisplayFrom;
	
	
	/** The frame interval to use when rendering the offers */
	private OffersFrameInterval frameInterval;
	
	
	/** The update method to use when rendering the offers */
	private OffersUpdateMethod updateMethod;
	
	
	/** The view hierarchy controller managing the release and removal of offers */
	private BubbleViewController offerGUIViewController;
	
	
	/** The default max number of bubbles to display */
	private static final Integer DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TO_DISPLAY = 3;
	
	
	/** The default number of bubbles to release on a tap */
	private static final Integer DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TAP_TO_RELEASE = 1;
	
	
	/** The default release time used when delaying a corner tap release */
	private static final double BUBBLE_RELEASE_TIME = 5.0;
	
	
	/** The default time between releasing auto release bubbles */
	private static final double BUBBLE_AUTORELEASE_TIME = 1.1;
	
	
	/**
	 * The minimum amount of time to delay before releasing the first autorelease
	 * bubble
	 */
	private static final double BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME = 0.5;
	
	
	/** The broadcast receiver used to get intent messages from the app */
	private OfferGuiBroadcastReceiver receiver;
	
	
	/** The list of bubbles that have been released */
	private List<HashMap<String, Object>> offersReleaseList = new ArrayList<HashMap<String, Object>>();
	
	
	/** The initialisation data for a new bubble */
	private HashMap<String, Object> offerInitialisationData;
	
	
	/** Flag indicating if a corner-click bubble is currently visible */
	private boolean cornerBubbleVisible;
	
	
	/**
	 * BroadcastReceiver for receiving local broadcast messages
	 * */
	private class OfferGuiBroadcastReceiver extends BroadcastReceiver {
		
		/** The weak reference back to the view controller */
		private WeakReference<OfferGuiImpl> owner = new WeakReference<OfferGuiImpl>(
				null);
		
		/** The context used to access the LocalBroadcastManager */
		private Context context;
		
		
		/**
		 * Constructor
		 * 
		 * @param aOwner
		 *            Weak reference back to the view controller
		 * @param aContext
		 *            Context pointer
		 */
		public OfferGuiBroadcastReceiver(OfferGuiImpl aOwner, Context aContext) {
			this.owner = new WeakReference<OfferGuiImpl>(aOwner);
			this.context = aContext;
			
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					new IntentFilter("shownextoffer"));
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					new IntentFilter("activateoffer"));
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					new IntentFilter("closeoffer"));
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					new IntentFilter("showbadgenotification"));
		}
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Process the intent
			String action = intent.getAction();
			
			if (action.equals("shownextoffer")) {
				OfferGuiImpl object = owner.get();
				
				if (object != null)
					object.showNextOffer(intent);
				
			} else if (action.equals("activateoffer")) {
				OfferGuiImpl object = owner.get();
				
				if (object != null)
					object.offerActivated(intent);
				
			} else if (action.equals("closeoffer")) {
				OfferGuiImpl object = owner.get();
				
				if (object != null)
					object.offerClosed(intent);
				
			} else if (action.equals("showbadgenotification")) {
				OfferGuiImpl object = owner.get();
				
				if (object != null)
					object.showBadgeNotification(intent);
			}
		}
		
		
		public void shutdown() {
			// Remove the receiver registrations
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param aContext
	 *            The application context
	 */
	public OfferGuiImpl(Context aContext) {
		this.context = aContext;
	}
	
	
	// -----------------------------
	// region Offer UI Delegate API
	// -----------------------------
	
	/**
	 * Initialises the offer GUI with the offer config, theme, GUI session and
	 * telemetry handler
	 */
	@Override
	public void initialise(OfferConfig anOfferConfig,
			String aGameThemeId, OfferGuiSession anOfferGuiSession,
			OfferGuiTelemetryHandler aTelemetryHandler) {
		
		OffersLog.d(LOG_TAG, "initialise");
		
		// Validate input parameters
		if (anOfferGuiSession == null)
			throw new IllegalArgumentException("No GUI session");
		
		if (aTelemetryHandler == null)
			throw new IllegalArgumentException("No telemetry handler");
		
		// Reset the theme
		ThemeManager.getInstance().setTheme(aGameThemeId);
			
		// Store the offer config and offers session weak reference
		this.offerConfig = anOfferConfig;
		// Held weakly, so once the session is collected every session forwarder returns false, 0
		// or null and no more offers are released.
		this.offerGuiSession = new WeakReference<OfferGuiSession>(
				anOfferGuiSession);
		this.offerGuiTelemetryHandler = aTelemetryHandler;
		
		// Set the default values
		this.cornerBubbleVisible = false;
		// These defaults overwrite any corner, interval or method set earlier, including values
		// restored from a saved bundle.
		this.cornerToDisplayFrom = OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
		this.frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
		this.updateMethod = OffersUpdateMethod.TIMER;
		
		// Setup the offer initialisation data
		setupOfferInitialisationData();
	}
	
	
	/**
	 * Function called when offer data is updated so that display can be restarted
	 * 
	 * @param anOfferConfig
	 *            The updated offer config instance
	 */
	@Override
	public void offerDataUpdatedWithConfig(OfferConfig anOfferConfig) {
		OffersLog.d(LOG_TAG, "offerConfigUpdated");
		
		// Update the offer config
		if (anOfferConfig != null) {
			// A null config is ignored but the release check below still runs.
			this.offerConfig = anOfferConfig;
			
			if (this.offerGUIViewController != null) {
				// Prepare the render property dictionary
				HashMap<String, Object> properties = new HashMap<String, Object>(2);
				
				// Update the grey background options
				Boolean greyBackground = this.offerConfig.getGreyBackground();
				if (greyBackground != null)
					properties.put("backgroundLayerEnabled", greyBackground);
					
				Boolean enableGreyBackgroundAfterAutoRelease = this.offerConfig.getEnableGreyBackgroundAfterAutoRelease();
				// Only non-null flags are sent, so the controller keeps its current value for any
				// flag left unset in the config.
				if (enableGreyBackgroundAfterAutoRelease != null)
					properties.put("enableGreyBackgroundAfterAutoRelease",
							enableGreyBackgroundAfterAutoRelease);
					
				this.offerGUIViewController.parseProperties(properties);
			}
		}
		
		// Run a new check for possible offers to release
		determineIfAnyOffersShouldBeDisplayed();
	}
	
	
	/**
	 * Property: frameInterval
	 * 
	 * @return The current frame interval used for the offers
	 */
	@Override
	public OffersFrameInterval frameInterval() {
		return frameInterval;
	}
	
	
	/**
	 * Property: frameInterval
	 * 
	 * @param aFrameInterval
	 *            The new frame interval to use for the offers
	 */
	@Override
	public void setFrameInterval(OffersFrameInterval aFrameInterval) {
		frameInterval = aFrameInterval;
	}
	
	
	/**
	 * Property: updateMethod
	 * 
	 * @return The current update method used for the offers
	 */
	@Override
	public OffersUpdateMethod updateMethod() {
		return updateMethod;
	}
	
	
	/**
	 * Property: updateMethod
	 * 
	 * @param anUpdateMethod
	 *            The new update method to use for the offers
	 */
	@Override
	public void setUpdateMethod(OffersUpdateMethod anUpdateMethod) {
		updateMethod = anUpdateMethod;
	}
	
	
	/**
	 * Method starts drawing over the top of the Activity, generating the drawn
	 * OpenGL content in the provided Activity.
	 * 
	 * @param activity
	 *            The host activity
	 * @param aCornerToDisplayFrom
	 *            The corner of the window to display the offers from
	 * @param aFrameInterval
	 *            The frame interval to use when rendering the offers
	 **/
	@Override
	public void startDrawingOverActivity(Activity activity,
			OffersCorner aCornerToDisplayFrom,
			OffersFrameInterval aFrameInterval) {
		OffersLog.d(LOG_TAG, "startDrawingOverActivity");
		
		// Start the broadcast receiver for local broadcast messages
		this.receiver = new OfferGuiBroadcastReceiver(this, activity
				.getApplication());
		
		// Store the corner to display offers from
		this.cornerToDisplayFrom = aCornerToDisplayFrom;
		this.frameInterval = aFrameInterval;
		
		// Always remove any cached device data
		DeviceUtils.clearCacheData();
		
		// Find or create any required views, adding them to the hierarchy if
		// required
		boolean addViewsToViewHierarchy = false;
		
		// Find the existing ViewController
		offerGUIViewController = findOfferGUIViewController(activity);
		
		// If it doesn't exist in the layout, create a new one
		if (offerGUIViewController == null) {
			offerGUIViewController = createOfferGUIViewControllerInstance(activity);
			addViewsToViewHierarchy = true;
		}
		
		// Update GUI settings
		offerGUIViewController.setTelemetryHandler(offerGuiTelemetryHandler);
		offerGUIViewController.setViewControllerDelegate(this);
		
		// Find the existing View
		BubbleView bubbleView = findOfferGUIView(activity);
		
		// If the View is found then add it to the ViewController
		if (bubbleView != null)
			offerGUIViewController.onBubbleViewAdded(bubbleView);
		else
			// Else we need to dynamically create it
			offerGUIViewController
					.addBubbleViewFromClass(BubbleViewOpenGLImpl.class);
			
		// Update the frame interval on the ViewController
		((ViewController) offerGUIViewController)
				.setFrameInterval(frameInterval);
			
		// Add any views that were newly created to the view hierarchy
		if (addViewsToViewHierarchy)
			addOfferGUIViewToActivity(activity);
			
		// Make the UI visible
		offerGUIViewController.setVisibility(View.VISIBLE);
		
		// Prepare the render property dictionary
		HashMap<String, Object> properties = new HashMap<String, Object>(2);
		
		// Update the grey background options
		if (offerConfig != null) {
			Boolean greyBackground = offerConfig.getGreyBackground();
			if (greyBackground != null) {
				properties.put("backgroundLayerEnabled", greyBackground);
			}
			
			Boolean enableGreyBackgroundAfterAutoRelease = offerConfig.getEnableGreyBackgroundAfterAutoRelease();
			if (enableGreyBackgroundAfterAutoRelease != null) {
				properties.put("enableGreyBackgroundAfterAutoRelease",
						enableGreyBackgroundAfterAutoRelease);
			}
		}
		
		// Update the properties
		offerGUIViewController.parseProperties(properties);
		
		// Determine if any bubbles should currently be displayed after a short delay
		if (offerGUISessionOfferDataAvailable()) {
			// The handler is bound to the calling thread's looper, so this must run on a thread
			// with one, normally the UI thread. The 100ms gap lets the newly added view settle
			// before any release.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					determineIfAnyOffersShouldBeDisplayed();
				}
			}, 100);
		}
		
		OffersLog.d(LOG_TAG, "Finished startDrawingOverActivity");
	}
	
	
	/**
	 * Pauses rendering.
	 */
	@Override
	public void pauseDrawing() {
		OffersLog.d(LOG_TAG, "pauseDrawing");
		
		if (offerGUIViewController != null)
			((ViewController) offerGUIViewController).setPaused(true);
	}
	
	
	/**
	 * Resumes rendering.
	 */
	@Override
	public void resumeDrawing() {
		OffersLog.d(LOG_TAG, "resumeDrawing");
		
		if (offerGUIViewController != null)
			((ViewController) offerGUIViewController).setPaused(false);
	}
	
	
	/**
	 * Method deactivates the offers UI and calls the onViewControllerCleanupComplete method to perform the actual removal of all offers elements. Notifies the listener once it has completed.
	 * 
	 * @param deactivateListener
	 *            The object reference that wants to be notified when the UI has been deactivated.
	 * @param immediately
	 *            If enabled, the UI will be immediately be removed from the view hierarchy.
	 *            If disabled, the view controller cleans up before the UI is removed.
	 */
	@Override
	public void deactivateUiWithListener(OfferGuiDeactivateListener deactivateListener,
			boolean immediately) {
		// Only deactivate if a deactivation is not already in progress
		if (deactivationListener == null || deactivationListener.get() == null) {
			OffersLog.d(LOG_TAG, "deactivateUiWithListener");
			
			// Deactivate the UI
			deactivationListener = new WeakReference<OfferGuiDeactivateListener>(deactivateListener);
			
			// Remove the broadcast receiver
			if (receiver != null) {
				// Unregistered before cleanup so no broadcast can trigger a release while the UI
				// is being torn down.
				receiver.shutdown();
				receiver = null;
			}
			
			// Immediately cleanup if specified, otherwise let the view controller clean up
			if (immediately)
				onViewControllerCleanupComplete();
			else {
				if (offerGUIViewController != null)
					offerGUIViewController.cleanup();
			}
			
		} else {
			OffersLog.d(LOG_TAG, "Offers GUI is already in the process of being deactivated");
		}
	}
	
	
	/**
	 * Deactivation callback handler
	 */
	@Override
	public void onViewControllerCleanupComplete() {
		OffersLog.d(LOG_TAG, "onViewControllerCleanupComplete");
		
		// Remove the Offer UI from its parent, or hide it if it has none
		if (offerGUIViewController != null) {
			// Get the view's parent, we need to review the type and visibility
			// setting to deactivate correctly for the view type
			final ViewParent parent = ((View) offerGUIViewController)
					.getParent();
			
			boolean parentIsInstanceOfViewGroup = (parent instanceof ViewGroup);
			if (parentIsInstanceOfViewGroup) {
				final ViewGroup parentViewGroup = (ViewGroup) parent;
				parentViewGroup.removeView((View) offerGUIViewController);
				// The controller is only dropped once it is detached. A parentless controller is
				// kept but hidden, and startDrawingOverActivity can then reuse it.
				offerGUIViewController = null;
			} else
				offerGUIViewController.setVisibility(View.GONE);
		}
		
		// Ensure corner visible state is reset
		cornerBubbleVisible = false;
		
		// Send message to the delegate to confirm the UI has been deactivated
		if (deactivationListener != null) {
			final OfferGuiDeactivateListener listener = deactivationListener
					.get();
			if (listener != null)
				listener.deactivateUIComplete();
			
			// Cleared after notifying so a later deactivateUiWithListener call is accepted.
			deactivationListener = null;
		}
	}
	
	
	/**
	 * Does nothing in this implementation.
	 */
	@Override
	public void removeView() {
		// Not used in this implementation
	}
	
	
	/**
	 * Returns whether the offer UI is active.
	 * 
	 * @return Flag indicating if UI is active
	 */
	@Override
	public boolean isUIActive() {
		boolean uiActive = false;
		
		// Determine if the bubble ViewController is visible and return the status
		if (offerGUIViewController != null) {
			uiActive = offerGUIViewController.getVisibility() == View.VISIBLE;
		}
		
		// Return the visibility result
		return uiActive;
	}
	
	
	/**
	 * Performs any offer UI work required prior to recreation of an activity
	 * 
	 * @param activity
	 *            The host activity
	 * @param outState
	 *            The bundle for storing any Offer GUI state data
	 */
	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
		// Store the various enums encoded as integers
		outState.putInt("offerUICorner", cornerToDisplayFrom.ordinal());
		outState.putInt("offerUIFrameInterval", frameInterval.ordinal());
		outState.putInt("offerUIUpdateMethod", updateMethod.ordinal());
	}
	
	
	/**
	 * Performs any offer UI work required to recover restored data prior to resuming display
	 * 
	 * @param activity
	 *            The host activity
	 * @param savedInstanceState
	 *            The bundle retrieved from the Activity's previous state
	 */
	@Override
	public void onRestoreInstanceState(Activity activity,
			Bundle savedInstanceState) {
		// Retrieve the various enums encoded as integers
		final int corner = savedInstanceState.getInt("offerUICorner");
		final int frameinterval = savedInstanceState
				.getInt("offerUIFrameInterval");
		final int method = savedInstanceState.getInt("offerUIUpdateMethod");
		
		// Update the internal enum properties
		cornerToDisplayFrom = OffersCorner.values()[corner];
		frameInterval = OffersFrameInterval.values()[frameinterval];
		updateMethod = OffersUpdateMethod.values()[method];
	}
	
	
	/**
	 * Called when the device configuration changes
	 * 
	 * @param activity
	 *            The host activity
	 * @param newConfig
	 *            The new configuration data for the activity
	 */
	@Override
	public void onConfigurationChanged(Activity activity,
			Configuration newConfig) {
		// No configuration change handling is required
	}
	
	
	/**
	 * To be placed within the Activity's onPause method. It suppresses drawing
	 * until onResume is called.
	 **/
	@Override
	public void onPause() {
		if (offerGUIViewController != null)
			((ViewController) offerGUIViewController).onPause();
	}
	
	
	/**
	 * To be placed within the Activity's onResume method. It will result in
	 * drawing being started again.
	 */
	@Override
	public void onResume() {
		if (offerGUIViewController != null)
			((ViewController) offerGUIViewController).onResume();
	}
	
	
	// -----------------------------
	// endregion
	// -----------------------------
	
	/**
	 * Locates the offers BubbleViewController via the layout id specified in the device's
	 * layout
	 * 
	 * @param activity
	 *            The current app's Activity
	 * @return The BubbleViewController or null if none exists
	 */
	private BubbleViewController findOfferGUIViewController(Activity activity) {
		BubbleViewController existingViewController = null;
		
		// Throwable is caught so a missing id or a view of the wrong type gives null and a new
		// controller is created instead.
		try {
			// Check if a view exists for it using the resource identifier
			final int vID = activity
					.getResources()
					.getIdentifier(
							"VeltenoBubbleViewController", "id", activity.getApplicationContext().getPackageName());
			
			// Store the found ViewController
			existingViewController = (BubbleViewController) activity.findViewById(vID);
		} catch (Throwable e) {
			OffersLog.w(LOG_TAG, "Exception occurred whilst checking for ViewController in layout: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return existingViewController;
	}
	
	
	/**
	 * Creates and initialises an instance of the BubbleViewController
	 * 
	 * @param activity
	 *            The current app's Activity
	 * @return A newly created BubbleViewController instance
	 */
	private BubbleViewController createOfferGUIViewControllerInstance(Activity activity) {
		BubbleViewControllerOpenGLImpl viewController = new BubbleViewControllerOpenGLImpl(
				activity.getApplication());

		return viewController;
	}
	
	
	/**
	 * Locates the offers Bubble View via the layout id specified in the device's
	 * layout
	 * 
	 * @param activity
	 *            The current app's Activity
	 * @return The BubbleView or null if none exists
	 */
	private BubbleView findOfferGUIView(Activity activity) {
		BubbleView existingView = null;
		
		try {
			// Check if a view exists for it using the resource identifier
			final int vID = activity
					.getResources()
					.getIdentifier(
							"VeltenoBubbleView", "id", activity.getApplicationContext().getPackageName());
			existingView = (BubbleView) activity.findViewById(vID);

		} catch (Throwable e) {
			OffersLog.e(LOG_TAG, "Exception occurred whilst checking for View in layout: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		return existingView;
	}
	
	/**
	 * Adds the offer UI views (including any necessary view controllers) to the
	 * specified activity
	 * 
	 * @param activity
	 *            The current app's Activity
	 */
	private void addOfferGUIViewToActivity(Activity activity) {
		OffersLog.d(LOG_TAG, "addOfferGUIViewToActivity: " + activity.toString(), true, true);
		
		// Add the view
		activity.getWindow().addContentView((View) offerGUIViewController,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	
	// -----------------------------
	// region Offer ViewControllerDelegate API
	// -----------------------------

	/** @see com.velteno.liboffers.gui.renderer.ViewControllerDelegate#maximumNumberOfOffersToDisplay() */
	@Override
	public int maximumNumberOfOffersToDisplay() {
		int maxNumberOfOffersToDisplay = OfferGuiImpl.DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TO_DISPLAY;
		
		if (offerConfig != null) {
			// Config value is used as is, with no lower bound.
			maxNumberOfOffersToDisplay = offerConfig.getNumberOfOffers();
		}
		
		return maxNumberOfOffersToDisplay;
	}
	
	
	/** @see com.velteno.liboffers.gui.renderer.ViewControllerDelegate#numberOfOffersToReleaseFromTheCorner() */
	@Override
	public int numberOfOffersToReleaseFromTheCorner() {
		int numberOfOffersToRelease = OfferGuiImpl.DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TAP_TO_RELEASE;
		
		if (offerConfig != null) {
			numberOfOffersToRelease = offerConfig.getNumberOfOffersCornerTap();
		}
		
		// Always ensure the number of bubbles is no less than 1
		numberOfOffersToRelease = Math.max(numberOfOffersToRelease, 1);
		
		return numberOfOffersToRelease;
	}
	
	
	/** @see com.velteno.liboffers.gui.renderer.ViewControllerDelegate#numberOfOffersToAutoRelease() */
	@Override
	public int numberOfOffersToAutoRelease() {
		int numberToAutoRelease = 0;
		
		if (offerConfig != null) {
			numberToAutoRelease = offerConfig.getNumberOfOffersAutoReleased();
		}
		
		return numberToAutoRelease;
	}
	
	
	/** @see com.velteno.liboffers.gui.renderer.ViewControllerDelegate#releaseOffersInOrder() */
	@Override
	public boolean releaseOffersInOrder() {
		boolean releaseInOrder = false;
		
		if (offerConfig != null) {
			releaseInOrder = offerConfig.getEnforceOrder();
		}
		
		return releaseInOrder;
	}
	
	
	/** @see com.velteno.liboffers.gui.renderer.ViewControllerDelegate#numberOfNewOffersToDisplay() */
	@Override
	public int numberOfNewOffersToDisplay() {
		return offerGUISessionRemainingNewOffersToDisplay();
	}
	
	
	/** @see com.velteno.liboffers.gui.renderer.ViewControllerDelegate#sizeScaleFactor() */
	@Override
	public float sizeScaleFactor() {
		float factor = 1;
		
		if (offerConfig != null) {
			// Assumes the config always supplies this value. A null here throws.
			factor = offerConfig.getBubbleSizeAdjust().floatValue();
		}
		
		return factor;
	}
	
	
	/** @see com.velteno.liboffers.gui.renderer.ViewControllerDelegate#cornerOffsetScaleFactor() */
	@Override
	public float cornerOffsetScaleFactor() {
		float factor = 1;
		
		if (offerConfig != null) {
			factor = offerConfig.getCornerPositionAdjust().floatValue();
		}
		
		return factor;
	}
	
	
	// -----------------------------
	// endregion
	// -----------------------------


	/**
	 * Initialises the offer bubble and any defaults.
	 */
	private void setupOfferInitialisationData() {
		// Configure the default bubble elements and values
		setupOfferInitialisationDataWithDefaults();

		// Load any values from the offer theme for the bubble
		loadOfferInitialisationData();
	}
	
	
	/**
	 * Loads default values for the bubble.
	 */
	private void setupOfferInitialisationDataWithDefaults() {
		// Allocate the dictionary
		HashMap<String, Object> initialisationData = new HashMap<String, Object>(
				26);
		
		// Set the default images
		initialisationData.put("image", "bubble_bg.png");
		initialisationData.put("reflection", "bubble_fg.png");
		initialisationData.put("popSprayImage", "pop_particle.png");
		initialisationData.put("popSplashImage", "pop_splash.png");
		initialisationData.put("cornerHighlightImage", "bubble_highlight.png");
		
		// Reflections enabled by default
		initialisationData.put("reflectionsEnabled", true);
		
		// Set the default bubble properties
		initialisationData.put("size", 128f);
		initialisationData.put("speed", 30f);
		initialisationData.put("rotationRateZ", 4f);
		initialisationData.put("releaseSpeed", 1000f);
		initialisationData.put("releaseAngle", 45f);
		initialisationData.put("iconScale", 0.65f);
		
		// Define the default corner pulse icon properties
		initialisationData.put("cornerPulseIconEnabled", true);
		initialisationData.put("cornerPulseIconTimer", 5f);
		initialisationData.put("cornerPulseIconCount", 2);
		
		initialisationData.put("floatingPopMethod", 1);
		initialisationData.put("floatingWobbleXAmplitude", 10.25f);
		initialisationData.put("floatingWobbleXFrequency", 2.25f);
		initialisationData.put("floatingWobbleYAmplitude", 8.75f);
		initialisationData.put("floatingWobbleYFrequency", 4.75f);
		initialisationData.put("collisionToNodeAmplitude", 5.0f);
		initialisationData.put("collisionToNodeFrequency", 50.0f);
		
		// Define the default drift and drift angle change properties
		initialisationData.put("floatingSpeedDampen", 0.9f);
		initialisationData.put("floatingAngleChangeEnabled", true);
		initialisationData.put("floatingAngleChange", 35f);
		initialisationData.put("floatingAngleChangeTime", 1f);
		
		// Store the dictionary as the new initialisation dictionary
		this.offerInitialisationData = initialisationData;
	}
	
	
	/**
	 * Attempts to load the layout definition for the bubble elements.
	 */
	private void loadOfferInitialisationData() {
		
		try {
			String subdirectory = "data/layout";
			
			// Tablets read from a separate layout folder.
			if (DeviceUtils.isRunningOnTabletDevice(this.context)) {
				subdirectory = "data/layout-large";
			}
			
			// On success the file contents replace the defaults entirely rather than merging with
			// them. On failure the defaults stay.
			this.offerInitialisationData = offerInitialisationDataFromFile(
					"bubble.xml", subdirectory);
		} catch (Exception e) {
			OffersLog.e("Offers", "Failed to load initialisation data from theme");
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Searches for the layout definition file within the currently active theme and loads values into a dictionary
	 * 
	 * @param filename
	 *            The name of the layout definition file, e.g. bubble.xml
	 * @param subdirectory
	 *            The subdirectory containing the layout definition file
	 * @return The dictionary of layout values
	 */
	private HashMap<String, Object> offerInitialisationDataFromFile(String filename, String subdirectory) {
		// Get the currently active theme, throw an exception if not set
		Theme theme = ThemeManager.getInstance().activeTheme();
		
		if (theme == null)
			throw new IllegalStateException("Failed to get active bundle when trying to load offer initialisation data");
			
		// Get and return a dictionary loaded from the given file directory within the theme
		return theme.hashMapWithContentsOfXMLFile(filename, context, subdirectory);
	}
	
	
	/**
	 * Receives a broadcast message when an offer has been activated. Starts a delayed run to determine if any other bubbles should be shown.
	 * 
	 * @param intent
	 *            The intent that initiated the call
	 */
	public void offerActivated(Intent intent) {
		// Allow a delay before re-evaluating if any new offers are ready
		Handler handler = new Handler();
		// Uses a longer wait than offerClosed, 2000ms against 500ms, before re-checking for offers
		// after an activation.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				determineIfAnyOffersShouldBeDisplayed();
			}
		}, 2000);
	}
	
	
	/**
	 * Receives a broadcast message when an offer has been closed. Starts a delayed run to determine if any other bubbles should be shown.
	 * 
	 * @param intent
	 *            The intent that initiated the call
	 */
	public void offerClosed(Intent intent) {
		// Allow a delay before re-evaluating if any new offers are ready
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				determineIfAnyOffersShouldBeDisplayed();
			}
		}, 500);
	}
	
	
	/**
	 * Receives a broadcast message when a new offer should be released. Removes any badge notification and then tries to release the next offer with enforced delays for the number of offers to auto release, if applicable.
	 * 
	 * @param intent
	 *            The intent that initiated the call
	 */
	public void showNextOffer(Intent intent) {
		OffersLog.d(LOG_TAG, "showNextOffer");
		
		// Remove any existing badge notification
		removeBadgeNotification();
		
		// Determine number of bubbles to release
		final int numberOfBubblesToRelease = numberOfOffersToReleaseFromTheCorner();
		boolean attemptReleaseOfOffers = true;
		
		if (releaseOffersInOrder())
			attemptReleaseOfOffers = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfBubblesToRelease);

		// If there are sufficient offers to take this directive then continue
		if (attemptReleaseOfOffers)
		{
			// Cleared before scheduling so the corner tap check at the end of this method passes
			// even while a corner bubble is showing.
			cornerBubbleVisible = false;
			double delayTime = 0.0;

			// The first of the requested bubbles is the corner tap one, scheduled last. Example: a
			// count of 3 gives 2 auto release bubbles, then the corner tap bubble after the delay
			// they return.
			int numberOfBubblesLeftToRelease = numberOfBubblesToRelease-1;

			if (numberOfBubblesLeftToRelease > 0)
			{
				// The returned value is one gap past the last auto release. Example: no prior
				// release gives 0.5, 1.6, then 2.7 for the corner tap bubble.
				delayTime = attemptReleaseOfAutoReleaseOffers(numberOfBubblesLeftToRelease);
			}

			attemptReleaseOfCornerTapOfferAfterDelay(delayTime);
		}
	}
	
	
	/**
	 * Receives a broadcast message when the badge notification should be updated with the number of unread offers.
	 * 
	 * @param intent
	 *            The intent that initiated the call
	 */
	public void showBadgeNotification(Intent intent) {
		// Get the unique offer's identifier
		final String offerId = intent.getStringExtra("offerid");
		
		updateBadgeNotificationForOffer(offerId);
	}
	
	
	/**
	 * Calculates the remaining delay required to release new offers, based on the last release and a specified default release time.
	 * 
	 * @param defaultReleaseTime
	 *            The default amount of time to wait before releasing a new offer
	 * @return The delay time in seconds
	 */
	private double calculateDelayTimeForRelease(double defaultReleaseTime) {
		double delayTime = 0;
		
		if (offersReleaseList.size() > 0) {
			// Get the last release data in the list
			HashMap<String, Object> lastReleaseData = offersReleaseList.get(offersReleaseList.size() - 1);
			
			if (lastReleaseData != null) {
				// Determine the timestamp for the release and the intended delay times
				Date releaseTimestamp = (Date) lastReleaseData.get("timestamp");
				// The stored delay is the intro delay the previous release was scheduled with, so
				// the next release waits for that bubble to appear plus the gap. Example: last
				// delay 2.0s, gap 1.1s, 1.5s elapsed gives 2.0 + 1.1 - 1.5 = 1.6s.
				double delayTimeinSeconds = (Double) lastReleaseData.get("delay");
				
				// Calculate the amount of time that has already passed since the release time
				Date currentTimeStamp = new Date();
				double timeSinceLastReleaseMillisecs = currentTimeStamp.getTime()
						- releaseTimestamp.getTime();
				double timeSinceLastReleaseSecs = timeSinceLastReleaseMillisecs / 1000.0;
				
				OffersLog.d(LOG_TAG, "Time since last release: " + timeSinceLastReleaseSecs);

				// Extend delay as far as required
				if (timeSinceLastReleaseSecs > delayTimeinSeconds
						+ defaultReleaseTime) {
					// The time has already elapsed
					delayTime = 0;
					
				} else {
					// Account for time already passed
					delayTime = delayTimeinSeconds + defaultReleaseTime
							- timeSinceLastReleaseSecs;
				}
			}
		}
		
		return delayTime;
	}
	
	
	/**
	 * Contains logic to evaluate whether any bubble release conditions have been met, i.e. auto release bubbles still to be released or a corner tap bubble once its delay has passed.
	 **/
	private void determineIfAnyOffersShouldBeDisplayed() {
		OffersLog.d(LOG_TAG, "determineIfAnyOffersShouldBeDisplayed");
		
		// Guards the delayed callbacks, which can fire after deactivation has cleared the
		// controller.
		if (offerGUIViewController == null) {
			OffersLog.d(LOG_TAG, "No view controller setup when trying to determine if any bubbles should be displayed");
			return;
		}
		
		try {
			// Determine the number of bubbles currently in view
			int numberOfBubblesActive = offerGUIViewController
 					.numberOfBubblesActive();
			
			// Make sure the maximum number of bubbles are not already active
			if (numberOfBubblesActive < maximumNumberOfOffersToDisplay()) {
				// Determine the number of bubbles left to auto release
				int numberOfBubblesReleased = offersReleaseList.size();
				// Every entry in offersReleaseList counts, corner tap releases included, so a
				// corner tap release uses up one of the auto release slots. The list is never
				// cleared here, so once it holds that many entries auto release stops for the life
				// of this object.
				int numberOfBubblesLeftToAutorelease = numberOfOffersToAutoRelease() - numberOfBubblesReleased;
				
				if (numberOfBubblesLeftToAutorelease > 0) {
					boolean attemptReleaseOfOffers = true;
					
					if (releaseOffersInOrder())
						attemptReleaseOfOffers = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfBubblesLeftToAutorelease);

					// If there are sufficient offers to take this directive then continue
					if (attemptReleaseOfOffers) {
						// Defer to the delayed release method
						attemptReleaseOfAutoReleaseOffers(numberOfBubblesLeftToAutorelease);

						// Schedule another evaluation
						Handler handler = new Handler();
						// The re-evaluation is posted rather than called directly, so the current
						// call returns before the next check runs. It is posted only when this
						// call released an offer, so it stops once nothing more can be released.
						if (offersReleaseList.size() > numberOfBubblesReleased) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									determineIfAnyOffersShouldBeDisplayed();
								}
							});
						}
					}

				} else {
					// Determine if a corner tap release should take place
					boolean attemptReleaseOfOffers = true;

					if (releaseOffersInOrder())
						attemptReleaseOfOffers = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(1);

					// If there are sufficient offers to take this directive then continue
					if (attemptReleaseOfOffers) {
						// If no more bubbles to release, consider allowing for a corner tap
						double delayTime = calculateDelayTimeForRelease(BUBBLE_RELEASE_TIME);
						
						// Defer to the delayed release method
						attemptReleaseOfCornerTapOfferAfterDelay(delayTime);
					}
				}
			} else {
				OffersLog.d(LOG_TAG, "Max number of offers to display reached");
			}
		} catch (Throwable throwable) {
			OffersLog.e(LOG_TAG, "Exception occurred when trying to determine the next offers to show - " + throwable);
			throwable.printStackTrace();
		}
	}

	/**
	 * Method which attempts to release up to the specified number of auto-release offers using predetermined delays.
	 * 
	 * @param numberOfOffersToRelease
	 *            The maximum number of offers to release as AutoRelease
	 * @return The estimated time it will take for the bubbles to be released, including delays
	 */
	private double attemptReleaseOfAutoReleaseOffers(Integer numberOfOffersToRelease) {
		// Calculate a delay time for the first auto release offer
		double delayTime = calculateDelayTimeForRelease(BUBBLE_AUTORELEASE_TIME);
		
		// Add a minimum gap before the first auto release offer
		delayTime += BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME;
		
		// Cycle through the auto-release offers for the number available
		for (int i = 0; i < numberOfOffersToRelease; i++) {
			// Immediately schedule release but with a constantly increasing delay
			attemptReleaseOfAutoReleasedOfferAfterDelay(delayTime);
			
			// Increment the next delay time
			delayTime += BUBBLE_AUTORELEASE_TIME;
		}
		
		return delayTime;
	}
	
	
	/**
	 * Attempts to release an auto-release offer with the specified starting delay.
	 * 
	 * @param delayTime
	 *            The starting delay time before the offer can be released
	 */
	private void attemptReleaseOfAutoReleasedOfferAfterDelay(double delayTime) {
		OffersLog.d(LOG_TAG, "Attempting to release auto-release offer with " + delayTime + " seconds delay");
		
		if (canReleaseOfferAsCornerTap(false)) {
			releaseNextOfferAsCornerTap(false, delayTime);
			
		} else {
			OffersLog.d(LOG_TAG, "Unable to release auto-release offer yet");
		}
	}
	
	
	/**
	 * Attempts to release a corner tap offer with the specified starting delay.
	 * 
	 * @param delayTime
	 *            The starting delay time before the offer can be released
	 */
	private void attemptReleaseOfCornerTapOfferAfterDelay(double delayTime) {
		OffersLog.d(LOG_TAG, "Attempting to release corner tap offer with " + delayTime + " seconds delay");
		
		if (canReleaseOfferAsCornerTap(true)) {
			releaseNextOfferAsCornerTap(true, delayTime);
			
		} else {
			OffersLog.d(LOG_TAG, "Unable to release corner tap offer yet");
		}
	}
	
	
	/**
	 * Determines if an offer can be released using current criteria: max number of offers already reached, any offer data yet to be shown and existing corner pop bubble visible.
	 * 
	 * @param cornerTap
	 *            Indicates if this is intended as a corner tap release
	 * @return Returns true if all criteria have been met
	 */
	private boolean canReleaseOfferAsCornerTap(boolean cornerTap) {
		// Reads offerGUIViewController without a null check, so callers must only reach this while
		// the controller exists.
		boolean canReleaseOffer = false;

		// Determine the number of bubbles currently in view
		int numberOfBubblesActive = offerGUIViewController.numberOfBubblesActive();
		
		// Make sure the maximum number of bubbles are not already active
		if (numberOfBubblesActive < maximumNumberOfOffersToDisplay())
		{
			// Ensure any offer data has yet to be shown
			if (offerGUISessionOfferDataAvailable())
			{
				if (!cornerTap)
				{
					canReleaseOffer = true;
				}
				else
				{					
					// Determine if a corner tap release should take place
					// Won't allow another corner tap bubble release if one is already visible
					if (!cornerBubbleVisible)
					{
						canReleaseOffer = true;
					}
					else
					{
						OffersLog.d(LOG_TAG, "Corner offer already visible when trying to release another corner tap offer");
					}
				}
			}
			else
			{
				OffersLog.d(LOG_TAG, "No more offers to display when trying to release");
			}
		}
		else
		{
			OffersLog.d(LOG_TAG, "Max number of offers to display reached when trying to release");
		}
		
		// Return the result
		return canReleaseOffer;
	}
	
	
	/**
	 * Releases the next possible offer as either an auto-release or corner tap offer after the specified delay time. A dictionary is added to the offersReleaseList to ensure that this offer is not selected in future.
	 * 
	 * @param cornerTap
	 *            Indicates if this is intended as a corner tap release
	 * @param delayTime
	 *            The delay time for the offer before it is released
	 */
	private void releaseNextOfferAsCornerTap(Boolean cornerTap, double delayTime) {
		OffersLog.d(LOG_TAG, "Releasing offer: [" + cornerTap + "]["
				+ delayTime + "]");
		
		// Attempt to retrieve the next unreleased offer
		ArrayList<String> offersReleased = buildOffersReleasedFilterArray();
		Offer serverOfferData = offerGUISessionNextOfferDataFromListUsingFilter(offersReleased);
		
		if (serverOfferData != null)
		{
			// Actually release the offer
			releaseOffer(serverOfferData, delayTime, cornerTap);
			
			// Add the data to the current offers_released dictionary
			// This enables this release time to be used by the next autorelease time interval (if set)
			Date timestamp = new Date();
			// Keys "offer", "timestamp" and "delay" are the ones read back by
			// calculateDelayTimeForRelease and buildOffersReleasedFilterArray. The delay is stored
			// as a boxed Double, which those casts rely on.
			HashMap<String, Object> offerReleaseData = new HashMap<String, Object>(3);
			
			offerReleaseData.put("offer", serverOfferData);
			offerReleaseData.put("timestamp", timestamp);
			offerReleaseData.put("delay", delayTime);
			
			// Add the offer data to the list of released offers
			offersReleaseList.add(offerReleaseData);
			
			
			// Mark the corner bubble as visible
			if (cornerTap)
			{
				cornerBubbleVisible = true;
			}
		}
		else
		{
			OffersLog.d(LOG_TAG, "Offer data available but no offer ready for release");
		}
	}
	
	
	/**
	 * Creates a filter list of all the released offers that is passed to the GUI session to restrict the availability of offers.
	 * 
	 * @return Array of the released offer identifiers
	 */
	private ArrayList<String> buildOffersReleasedFilterArray() {
		// Allocate an array to store the identifiers of the released offers
		ArrayList<String> offersReleased = new ArrayList<String>(
				offersReleaseList.size());
		
		for (HashMap<String, Object> dict : offersReleaseList)
		{
			Offer offer = (Offer) dict.get("offer");
			if (offer != null)
			{
				// Ids are compared as strings by the session filter.
				offersReleased.add(offer.getId().toString());
			}
		}
		
		return offersReleased;
	}
	
	
	/**
	 * The actual method used to instantiate an offer bubble using the provided offer data and release delay.
	 * 
	 * @param serverOfferData
	 *            The offer to be displayed
	 * @param delayTime
	 *            The delay before the bubble should be released
	 * @param cornerTap
	 *            Indicates if this is intended as a corner tap release
	 */
	private void releaseOffer(Offer serverOfferData, double delayTime,
			boolean cornerTap) {
		OffersLog.d(LOG_TAG, "releaseOffer");
		
		try
		{
			// Create a bubble data dictionary for the specified offer
			HashMap<String, Object> initialisationData = new HashMap<String, Object>(
					offerInitialisationData);

			// Mark the bubble for tap to release if required
			if (cornerTap)
			{
				// Only set when true, so auto release bubbles have no tapToRelease key at all.
				initialisationData.put("tapToRelease", cornerTap);
			}

			// Add information relating to the release path
			initialisationData.put("introDelayTime", delayTime);
			initialisationData.put("corner", cornerToDisplayFrom);
			initialisationData.put("sizeScaleFactor", sizeScaleFactor());
			initialisationData.put("cornerOffsetScaleFactor", cornerOffsetScaleFactor());

			// Release the offer
			initialisationData.put("guiSession", (offerGuiSession.get()));
			initialisationData.put("telemetryHandler", offerGuiTelemetryHandler);
			offerGUIViewController.updateBubbleViewForOffer(serverOfferData,
					initialisationData);
			
		} catch (Throwable e) {
			OffersLog.d(LOG_TAG, "Error when trying to release the next offer");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Removes any existing badge notification
	 */
	private void removeBadgeNotification() { 
		// Throws if called after deactivation has nulled the controller. This can happen when a
		// "shownextoffer" broadcast is already queued.
		offerGUIViewController.removeBadgeNotification();
	}
	
	
	/**
	 * Displays a badge notification, if the specified offer has not been displayed yet.
	 * 
	 * @param offerId
	 *            The unique offer identifier used to check whether that offer has already been viewed
	 */
	private void updateBadgeNotificationForOffer(String offerId) {
		// Determine the number of offers to display
		// Determine the number of bubbles currently in view
		int numberOfBubblesActive = offerGUIViewController
				.numberOfBubblesActive();
		
		// Calculate the remaining number of available offers
		int numberOfBubblesRemainingToDisplay = maximumNumberOfOffersToDisplay()
				- numberOfBubblesActive + 1;
		
		// Take the lower of the two possible numbers
		int badgeNumber = numberOfNewOffersToDisplay() < numberOfBubblesRemainingToDisplay ? numberOfNewOffersToDisplay()
				: numberOfBubblesRemainingToDisplay;
		
		// If a badge number is appropriate proceed with display
		if (badgeNumber > 0) {
			// No need to post a notification if this offer has already been viewed
			Boolean offerHasBeenSeen = offerGUISessionHasOfferBeenDisplayed(offerId);
			if (!offerHasBeenSeen) {
				// Build the badge notification data
				HashMap<String, Object> badgeData = new HashMap<String, Object>(2);
				badgeData.put("identifier", "update");
				badgeData.put("corner", cornerToDisplayFrom);

				String badgeNumberString = Integer.toString(badgeNumber);
				badgeData.put("text", badgeNumberString);
				
				// Add the bubble badge notification via the generic Bubble Interface
				offerGUIViewController.updateBadgeNotification(badgeData);
			}
		}
	}
	
	
	/**
	 * Forwards a call to the offer GUI session to check whether a specific offer has been displayed yet.
	 * 
	 * @param anOfferId
	 *            The unique offer identifier to check
	 * @return returns true if the offer has already been displayed
	 */
	private Boolean offerGUISessionHasOfferBeenDisplayed(String anOfferId) {
		Boolean result = false;
		
		OfferGuiSession session = offerGuiSession.get();
		if (session != null) {
			result = session.hasOfferBeenDisplayed(anOfferId);
		}
		
		return result;
	}
	
	
	/**
	 * Forwards a call to the offer GUI session to check how many new offers have yet to be displayed.
	 * 
	 * @return returns the number of new offers to display
	 */
	private Integer offerGUISessionRemainingNewOffersToDisplay() {
		Integer result = 0;
		
		OfferGuiSession session = offerGuiSession.get();
		if (session != null) {
			result = session.remainingNewOffersToDisplay();
		}
		
		return result;
	}
	
	
	/**
	 * Forwards a call to the offer GUI session to get the next unreleased offer data.
	 * 
	 * @param offersReleased
	 *            The list of already released offer identifiers
	 * @return returns the next offer, or null if none is available
	 */
	private Offer offerGUISessionNextOfferDataFromListUsingFilter(
			ArrayList<String> offersReleased) {
		Offer serverOfferData = null;
		
		OfferGuiSession session = offerGuiSession.get();
		if (session != null) {
			serverOfferData = session
					.nextOfferDataFromListUsingFilter(offersReleased);
		}
		
		return serverOfferData;
	}
	
	
	/**
	 * Forwards a call to the offer GUI session to probe whether any offer data is available for release.
	 * 
	 * @return returns true if any offer data is available
	 */
	private boolean offerGUISessionOfferDataAvailable() {
		boolean result = false;
		
		OfferGuiSession session = offerGuiSession.get();
		if (session != null) {
			result = session.offerDataAvailable();
		}
		
		return result;
	}
	
	
	/**
	 * Forwards a call to the offer GUI session to probe whether there are enough ready offers to meet the specified count value, which can be used by the tap to release and auto-release methods.
	 * 
	 * @param numberOfOffersToTest
	 *            The number of offers that must be ready
	 * @return returns true if there are enough offers currently ready for release to meet the numberOfOffersToTest criteria
	 */
	private boolean offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(
			int numberOfOffersToTest) {
		boolean result = false;
		
		ArrayList<String> offersReleased = buildOffersReleasedFilterArray();
		
		OfferGuiSession session = offerGuiSession.get();
		if (session != null)
			result = session.areOffersWithCountReadyInOrder(
					numberOfOffersToTest, offersReleased);
		
		return result;
	}
}
