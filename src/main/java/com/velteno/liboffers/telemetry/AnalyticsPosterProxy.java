/*
 * Sends every telemetry event on to a replaceable list of AnalyticsPoster implementations, and
 * also serves as the OfferGuiTelemetryHandler by turning its offer callbacks into the matching log
 * calls. AnalyticsPostController installs the posters activated by the current OfferConfig through
 * setPosterImpls, so until then the list is empty and events reach only the debug log. Each
 * forwarding method writes a debug line first, returns if the list is null, and otherwise calls
 * the same method on every poster in list order.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

import java.util.ArrayList;
import java.util.List;

@EBean
public class AnalyticsPosterProxy implements AnalyticsPoster, OfferGuiTelemetryHandler {

	/**
	 * Starts as an empty list and is replaced whole by setPosterImpls; it is null only if null is
	 * passed there.
	 */
	List<AnalyticsPoster> posterList;
	/**
	 * Records a session start that arrived while posterList was null.
	 */
	boolean pendingSessionStartEvent = false;
	
	public AnalyticsPosterProxy() {
		super();
		posterList = new ArrayList<AnalyticsPoster>(3);
	}
	
	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list change which
	 * posters receive events; an empty list mutes all forwarding.
	 */
	public void setPosterImpls(List<AnalyticsPoster> implList) {
		posterList = implList;
	}
	
	@Override
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
		// The proxy is never a candidate for activation, because only concrete posters decide this
		// from the OfferConfig, so any call here fails.
		throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations");
	}

	@Override
	public void logDisplayEventForOffer(Offer offer, int index) {
		// offer must be non-null, since its name is read for this log line before any other check;
		// the same holds in every offer-taking method below.
		OffersLog.d("Offers", "PostController - logDisplayEventForOffer [idx " + index + "][offer " + offer.getName() + "]");
		if (posterList == null) return;
		
		// With the list AnalyticsPostController builds, the Google Analytics poster runs before
		// the conversion poster whenever both are active.
		for (AnalyticsPoster poster : posterList) {
			poster.logDisplayEventForOffer(offer, index);
		}
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, int index) {
		OffersLog.d("Offers", "PostController - logReleaseEventForOffer [idx " + index + "][offer " + offer.getName() + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logReleaseEventForOffer(offer, index);
		}
	}

	@Override
	public void logCloseEventForOffer(Offer offer, int index) {
		OffersLog.d("Offers", "PostController - logCloseEventForOffer [idx " + index + "][offer " + offer.getName() + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logCloseEventForOffer(offer, index);
		}
	}

	@Override
	public void logActivateEventForOffer(Offer offer, int index) {
		OffersLog.d("Offers", "PostController - logActivateEventForOffer [idx " + index + "][offer " + offer.getName() + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logActivateEventForOffer(offer, index);
		}
	}

	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, int index) {
		OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [idx " + index + "][offer " + offer.getName() + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logAppstoreOpenEventForOffer(offer, index);
		}
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, int index) {
		OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [idx " + index + "][offer " + offer.getName() + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logWebpageOpenEventForOffer(offer, index);
		}
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer) {
		OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer " + offer.getName() + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logInterstitialOpenEventForOffer(offer);
		}
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer) {
		OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer " + offer.getName() + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logInterstitialCloseEventForOffer(offer);
		}
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer) {
		OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer " + offer.getName() + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logInterstitialClickThruEventForOffer(offer);
		}
	}

	@Override
	public void logDiplayEventForGUI() {
		OffersLog.d("Offers", "PostController - logDiplayEventForGUI");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logDiplayEventForGUI();
		}
	}

	@Override
	public void logCloseEventForGUI() {
		OffersLog.d("Offers", "PostController - logCloseEventForGUI");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logCloseEventForGUI();
		}
	}

	/**
	 * URL and gameId strings are forwarded as given, including null, which prints as null in the
	 * log line.
	 */
	@Override
	public void logEmbedOpenForUrl(String url) {
		OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url " + url + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logEmbedOpenForUrl(url);
		}
	}

	@Override
	public void logEmbedCloseForUrl(String url) {
		OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url " + url + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logEmbedCloseForUrl(url);
		}
	}

	@Override
	public void logEmbedActivateForGameId(String gameId) {
		OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId " + gameId + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logEmbedActivateForGameId(gameId);
		}
	}

	@Override
	public void logEmbedActivateForUrl(String url) {
		OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url " + url + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logEmbedActivateForUrl(url);
		}
	}

	@Override
	public void logEmbedActivateForFacebook() {
		OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logEmbedActivateForFacebook();
		}
	}

	@Override
	public void logEmbedActivateForTwitter() {
		OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logEmbedActivateForTwitter();
		}
	}
	
	public void logSessionStartEvent() {
		OffersLog.d("Offers", "PostController - logSessionStartEvent");
		// Unlike the other methods, a null list here keeps the session start in
		// pendingSessionStartEvent instead of dropping it; an empty list still drops it silently.
		if (posterList == null) {
			pendingSessionStartEvent = true;
			return;
		}
		
		for (AnalyticsPoster poster : posterList) {
			poster.logSessionStartEvent();
		}
	}

	/**
	 * sourceId reaches each poster unchanged; a null prints as null in the log line.
	 */
	@Override
	public void logPurchaseConversionEventWithSourceId(String sourceId) {
		OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithSourceId [src " + sourceId + "]");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logPurchaseConversionEventWithSourceId(sourceId);
		}
	}

	/**
	 * Writes no debug line, unlike the other forwarding methods; each poster flushes in list
	 * order.
	 */
	public void flushEvents() {
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.flushEvents();
		}
	}

	/**
	 * These four handler callbacks take Integer indexes, and unboxing to int means a null index
	 * throws NullPointerException before anything is logged.
	 */
	@Override
	public void offerWasDisplayedWithIndex(Offer o, Integer index) {
		logDisplayEventForOffer(o, index);
	}

	@Override
	public void offerWasReleasedWithIndex(Offer o, Integer index) {
		logReleaseEventForOffer(o, index);
	}

	@Override
	public void offerWasActivatedWithIndex(Offer o, Integer index) {
		logActivateEventForOffer(o, index);
	}

	@Override
	public void offerWasClosedWithIndex(Offer o, Integer index) {
		logCloseEventForOffer(o, index);
	}

	/**
	 * AnalyticsPostController calls this right after installing a new poster list, so each newly
	 * activated poster gets it once per change of telemetry streams.
	 */
	@Override
	public void logAdvertisingIdAvailabilityEvent() {
		OffersLog.d("Offers", "PostController - logAdvertisingIdAvailabilityEvent");
		if (posterList == null) return;
		
		for (AnalyticsPoster poster : posterList) {
			poster.logAdvertisingIdAvailabilityEvent();
		}
	}
}
