package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.ConversionResponse;

/**
 * Class to handle communication wih Conversion tracker web service.
 */
public interface ConversionRESTService {

	/**
	 * Must be called before any service method i.e. startEvent.
	 * 
	 * @param targetURL String with target URL.
	 */
	public void initialiseWithURL (String targetURL);

	/**
	 * Request tracking id.
	 * 
	 * @param trackingId String with tracking id.
	 * @param targetBundleId String with target bundle id.
	 * 
	 * @return ConversionResponse instance with tracking id.
	 */
	public ConversionResponse startEvent(String trackingId, String targetBundleId);

	/**
	 * Report tracking id.
	 * 
	 * @param trackingId String with tracking id.
	 * @param sourceBundleId String with source bundle id.
	 * @param targetBundleId String with target bundle id.
	 * 
	 * @return String with the service response.
	 */
	public String storeEvent(String trackingId, String sourceBundleId, String targetBundleId);
}
