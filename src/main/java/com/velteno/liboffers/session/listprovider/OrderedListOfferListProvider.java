package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic offer list provider/filter. Transparently pass back the list given to
 * it.
 */
public class OrderedListOfferListProvider implements OfferListProvider {

	/**
	 * Holds the caller's list as given, so later changes to that list show up in getOffers.
	 */
	List<Offer> offerList;
	
	@Override
	public void initWithOffers(List<Offer> offerList) {
		this.offerList = offerList;
	}

	@Override
	public List<Offer> getOffers() {
		// Before initWithOffers, or after it is given null, callers get a fresh empty list rather
		// than null.
		if (offerList != null) {
			return offerList;
		}
		else return new ArrayList<Offer>();
	}

}
