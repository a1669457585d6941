package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.List;

/**
 * This is a predicate or criteria used to filter the list of offers used by
 * the OfferController to display offers.
 */
public interface OfferListProvider {
	/**
	 * Providers are stateful: initWithOffers stores the list and getOffers later returns it,
	 * possibly reordered.
	 */
	public void initWithOffers(List<Offer> offers);
	public List<Offer> getOffers();
}
