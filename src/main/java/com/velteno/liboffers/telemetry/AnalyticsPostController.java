package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.http.ConversionControllerImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to the Android Annotations injection framework.
 * This class does a couple of things:
 * 1) It injects the singletons that are required by the chain of command
 * 2) It receives offerConfigUpdated callbacks to decide what kind of data
 *    if any should be posted
 * 3) It provides an AnalyticsPoster object to the chain of command. All classes should get a reference to 
 * the singleton instance of the poster and post data in this way.
 * 
 */

@EBean
public class AnalyticsPostController implements OfferConfigUpdateObserver {
	
	@RootContext Context rootContext;
	
	@Bean AnalyticsPosterProxy posterProxy;
	
	@Bean(ConversionAnalyticsPoster.class)
	AnalyticsPoster conversionAnalyticsPoster;
	
	@Bean(GoogleAnalyticsPoster.class)
	AnalyticsPoster googleAnalyticsPoster;
	
	@Bean(ConversionControllerImpl.class)
	ConversionController conversionController;
	
	@Bean UuidUtils uuidUtils;
	
	/**
	 * This is the last config received. Its telemetry streams decide whether the posters are
	 * rebuilt.
	 */
	OfferConfig currentOfferConfig;
	
	/**
	 * These are all the concrete posters. Which of them are active is chosen per config in
	 * offerConfigUpdated.
	 */
	List<AnalyticsPoster> bigPosterList;
	
	@AfterInject
	void afterInject() {
		
		// Hard-coded list of the concrete posters to work with

		bigPosterList = new ArrayList<AnalyticsPoster>(2);
		bigPosterList.add(googleAnalyticsPoster);
		bigPosterList.add(conversionAnalyticsPoster);
		
		// Until a config arrives, the proxy forwards to an empty list, so events are dropped. The
		// list is not null, so logSessionStartEvent does not mark the start as pending either.
		posterProxy.setPosterImpls(new ArrayList<AnalyticsPoster>(0));
		
		// The posters are only activated and initialised once an OfferConfig
		// arrives in offerConfigUpdated
	}
	
	/**
	 * Callers get the proxy rather than a concrete poster, so swapping the active posters later
	 * reaches existing references.
	 */
	public AnalyticsPoster getAnalyticsPoster() {
		return posterProxy;
	}
	
	public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler() {
		return posterProxy;
	}
	
	/**
	 * The posters are rebuilt and re-initialised only when the telemetry streams differ from the
	 * last config. Otherwise the config is just stored. The first call always rebuilds.
	 * getTelemetryStreams() on the stored config must not return null, or the equals call throws.
	 */
	@Override
	public void offerConfigUpdated(OfferConfig offerConfig) {
		// if the telemetry streams haven't changed, only keep the new config
		if (currentOfferConfig == null || !currentOfferConfig.getTelemetryStreams().equals(offerConfig.getTelemetryStreams())) {
			currentOfferConfig = offerConfig;
			List<AnalyticsPoster> supportedList = new ArrayList<AnalyticsPoster>(bigPosterList.size());
			
			OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig [" + offerConfig.getTelemetryStreams() + "]");
			for (AnalyticsPoster poster: bigPosterList) {
				if (poster.isActivatedByOfferConfig(offerConfig)) {
					supportedList.add(poster);
					// Each poster type needs different init arguments, so the dispatch here is by
					// concrete class. A new poster type added to bigPosterList also needs a branch
					// here.
					if (poster instanceof ConversionAnalyticsPoster) {
						((ConversionAnalyticsPoster)poster).init(conversionController, posterProxy);
					}
					else if (poster instanceof GoogleAnalyticsPoster) {
						((GoogleAnalyticsPoster)poster).init(currentOfferConfig, rootContext, GoogleAnalytics.getInstance(rootContext));
					}
				}
			}
			
			// This is set only after every active poster is initialised, so the proxy never
			// forwards to one that has not been set up.
			posterProxy.setPosterImpls(supportedList);
			
			// Goes to every activated poster through the proxy
			posterProxy.logAdvertisingIdAvailabilityEvent();
		} else {
			currentOfferConfig = offerConfig;
		}
	}
}
