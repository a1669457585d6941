package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * This service is responsible for communication with Web service to track conversion.
 * 
 */
public class ConversionRestletServiceController implements ConversionRESTService {

	private static 	final	String			LOG_TAG = "ConversionRestletServiceController";
	private			ClientResource			restletService;
	private			String					targetURL;

	/**
	 * Must be called before any service method i.e. startEvent.
	 * 
	 * @param targetURL String with target URL.
	 */
	@Override
	public void initialiseWithURL(String targetURL) {

		// The Restlet Engine is a process-wide singleton, so these changes affect every
		// ClientResource in the app, including the offer data controller.
		Log.d (LOG_TAG, "Converters: " + Engine.getInstance().getRegisteredConverters());
		// Each call adds another JacksonConverter, so repeated initialisation leaves duplicates in
		// the converter list.
		Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
		// Clearing first makes the HttpClient connector the only registered client connector.
		Engine.getInstance().getRegisteredClients().clear();
		Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));
		restletService  	= new ClientResource(targetURL);
		this.targetURL		= targetURL;
	}

	/**
	 * Request tracking id.
	 * 
	 * @param trackingId String with tracking id.
	 * @param targetBundleId String with target bundle id.
	 * @throws ResourceException if the request fails.
	 *
	 */
	@Override
	public ConversionResponse startEvent(String trackingId, String targetBundleId) {

		ConversionResponse conversionResponse = null;
		try {
			// Each event starts again from the base URL, so earlier segments and query parameters
			// are not carried over.
			restletService.setReference(targetURL);
			restletService.addSegment("conversionTracker");
			restletService.addSegment("startEvent");

			restletService.addQueryParameter("trackingId", trackingId);
			restletService.addQueryParameter("targetBundleId", targetBundleId);
			conversionResponse = restletService.get(ConversionResponse.class);

		}catch(ResourceException e){
			OffersLog.e(LOG_TAG, "Failed to start event [" + trackingId + "][" + targetBundleId + "]");
			// The exception is logged with the ids and rethrown, so callers see the failure.
			throw e;
		}

		return conversionResponse;
	}

	/**
	 * Report tracking id.
	 * 
	 * @param trackingId String with tracking id.
	 * @param sourceBundleId String with source bundle id.
	 * @param targetBundleId String with target bundle id.
	 * @return String with the service response, or an empty string if there was none.
	 * @throws ResourceException if the request fails.
	 */
	@Override
	public String storeEvent(String trackingId, String sourceBundleId, String targetBundleId) {
		String response = null;
		try {
			restletService.setReference(targetURL);
			restletService.addSegment("conversionTracker");
			restletService.addSegment("storeEvent");

			restletService.addQueryParameter("trackingId", trackingId);
			restletService.addQueryParameter("sourceBundleId", sourceBundleId);
			restletService.addQueryParameter("targetBundleId", targetBundleId);

			response = restletService.get(String.class);


		}catch(ResourceException e){
			OffersLog.e(LOG_TAG, "Failed to store event [" + trackingId + "][" + sourceBundleId + "][" + targetBundleId + "]");
			throw e;
		}

		// Callers never receive null on success; an empty body comes back as "".
		if (response == null) {
			response = "";
		}
		return response;
	}
}
