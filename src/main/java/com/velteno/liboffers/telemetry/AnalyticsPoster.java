package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

/**
 * Analytics poster defines a standard interface for various data sources and analytics
 * to adhere to. GA is one reference monitoring implementation.
 * 
 * These methods are synchronous calls.
 */
public interface AnalyticsPoster {
	
	/**
	 * Every Poster instance will need to determine if it's in use or not -- this is based
	 * on parsing of the data included in the OfferConfig and telemetrystreams data.
	 * @param offerConfig 
	 */
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig);
	
	/**
	 * The index is the offer's position in the list being displayed.
	 */
	public void logDisplayEventForOffer(Offer offer, int index);
	public void logReleaseEventForOffer(Offer offer, int index);
	public void logCloseEventForOffer(Offer offer, int index);
	public void logActivateEventForOffer(Offer offer, int index);
	
	public void logAppstoreOpenEventForOffer(Offer offer, int index);
	public void logWebpageOpenEventForOffer(Offer offer, int index);
	
	public void logInterstitialOpenEventForOffer(Offer offer);
	public void logInterstitialCloseEventForOffer(Offer offer);
	public void logInterstitialClickThruEventForOffer(Offer offer);
	
	// overall data for the GUI
	public void logDiplayEventForGUI();
	public void logCloseEventForGUI();
	
	// for the GUI interactions e.g. login FB / sign up for SYN
	public void logEmbedOpenForUrl(String url);
	public void logEmbedCloseForUrl(String url);
	public void logEmbedActivateForGameId(String gameId);
	public void logEmbedActivateForUrl(String url);
	public void logEmbedActivateForFacebook();
	public void logEmbedActivateForTwitter();
	
	public void logSessionStartEvent();
	
	public void logPurchaseConversionEventWithSourceId(String sourceId);
	
	public void logAdvertisingIdAvailabilityEvent();
	
	
	/**
	 * Asks each poster to send anything it has buffered.
	 */
	public void flushEvents();
}
