/*
 * Contract for fetching an offer's image asynchronously and reporting the outcome to a handler
 * through downloadFinished.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.model.Offer;

public interface OfferImageDataClient {

	public void downloadImageDataForOffer(Offer offer,
			OfferImageDataClientResultHandler handler);
	
	public interface OfferImageDataClientResultHandler {
		public void downloadFinished(boolean succeeded, Offer offer, boolean updateCache);
	}
}
