package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.model.OfferDataContainer;

import java.util.List;

import org.restlet.Client;
import org.restlet.engine.ConnectorHelper;
import org.restlet.engine.Engine;
import org.restlet.engine.header.Header;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

/**
 * This service controller is responsible for communication with Web service for offer downloading.
 */
public class OfferDataRestletServiceController implements OfferDataRESTService {
	private static 	final	String			LOG_TAG = "OfferDataRestletServiceController";
	private			ClientResource			restletService;
	private			String					targetURL;

	/**
	 * Must be called before any service method i.e. downloadOfferData.
	 * 
	 * @param targetURL String with target URL.
	 */
	@Override
	public void initialiseWithURL(String targetURL) {

		Log.d (LOG_TAG,"initialising Restlet with URL: " + targetURL);

		Log.d (LOG_TAG, "Converters: " + Engine.getInstance().getRegisteredConverters());
		// Each call adds another JacksonConverter, so repeated initialisation leaves duplicates in
		// the converter list.
		Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
		Engine.getInstance().getRegisteredClients().clear();
		Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));
		// Only logs the connectors just registered; it registers nothing itself.
		registerForHTTPS();
		restletService  	= new ClientResource(targetURL);
		this.targetURL		= targetURL;

		Log.d (LOG_TAG, "Retry attempts:'" + restletService.getRetryAttempts());
		Log.d (LOG_TAG, "Retry delay:'" + restletService.getRetryDelay());

	}

	/**
	 * Download the offer data from the specified URL.
	 * 
	 * @param crystalUName String with UName.
	 * @param crystalUserID String with userID.
	 * @param crystalBundleID String with bundleID.
	 * @param crystalCountryCode String with country Code.
	 * @param crystalScreenSIze String with screen size
	 * @param crystalSDK String with SDK.
	 * @param crystalStoreType String with type of store.
	 * @throws IllegalStateException if response can not be created from downloaded data. 
	 *
	 */
	@Override
	public OfferDataContainer downloadOfferData(String crystalUName, String crystalUserID, String crystalBundleID, String crystalCountryCode, String crystalScreenSIze, String crystalSDK, String crystalStoreType) {

		OfferDataContainer offerData = null;
		try {
			// Each download starts again from the base URL, so the segments are added only once.
			restletService.setReference(targetURL);
			restletService.addSegment("offers");
			restletService.addSegment("offersfeed");

			//Headers
			@SuppressWarnings("unchecked")
			Series<Header> headers = (Series<Header>) restletService.getRequestAttributes().get("org.restlet.http.headers");
			if (headers == null) {
				headers = new Series<Header>(Header.class);
				restletService.getRequestAttributes().put("org.restlet.http.headers", headers);
			}

			headers.set("x-crystal-uname", crystalUName);
			headers.set("x-crystal-userid", crystalUserID);
			headers.set("x-crystal-bundleid", crystalBundleID);
			// Unlike the other headers, country code is sent only when it is given.
			if (crystalCountryCode != null) {
				headers.set("x-crystal-countrycode", crystalCountryCode);
			}
			headers.set("x-crystal-screensize", crystalScreenSIze);
			headers.set("x-crystal-sdk", crystalSDK);
			headers.set("x-crystal-storetype", crystalStoreType);

			Log.d (LOG_TAG, "Requesting offer data");
			offerData = restletService.get(OfferDataContainer.class);

		}catch(ResourceException e){
			Log.e(LOG_TAG, "Failed to download offer: " + e.getLocalizedMessage());
			throw e;
		}

		Log.d (LOG_TAG, "Data: " + offerData);

		// A successful request with no convertible body yields null, which is reported as an
		// IllegalStateException rather than returned.
		if (offerData == null) {
			throw new IllegalStateException("Failed to convert downloaded offer data to JSON representation");
		}

		return offerData;
	}


	/**
	 * Logs the registered client connectors and their protocols.
	 */
	public void registerForHTTPS() {

		final List<ConnectorHelper<Client>> clients = Engine.getInstance().getRegisteredClients();

		Log.d (LOG_TAG, "Connectors - "+ clients.size());
		for(final ConnectorHelper<Client> connectorHelper: clients){

			Log.d (LOG_TAG, "Connector = " + connectorHelper.getClass());
			Log.d (LOG_TAG, "protocols = "+connectorHelper.getProtocols());

		}
	}
}
