package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;

/**
 * The interface provided to the GUI allows it to query the session for the offer data and configuration as well as inform it of the state of the current offer.
 */
public interface OfferGuiSession {

	/**
	 * Returns true if enough offer data is available to start offers.
	 * 
	 */
	public boolean offerDataAvailable();

	/**
	 * Returns the number of new offers that can be displayed before the cap on maximum offers per period is reached.
	 */
	public int remainingNewOffersToDisplay();

	/**
	 * Returns true if the offer has already been displayed
	 */
	public boolean hasOfferBeenDisplayed(String offerId);

	/**
	 * Inspect the offer data filtering out any offer ids provided in the filter array
	 */
	public Offer nextOfferDataFromListUsingFilter(ArrayList<String> filter);

	/**
	 * Check a list of offers is ready to display
	 */
	public boolean areOffersWithCountReadyInOrder(Integer numOffers, ArrayList<String> filter);

	/**
	 * Get the current state of the offer config
	 */
	public OfferConfig getOfferConfig();

	/**
	 * Instructs the Offers session to activate an offer.
	 * 
	 * @param offerData
	 *            the offer from the gui
	 * @param offerIndex
	 *            the offer index received from the GUI. This informs the analytics poster of the order in which the offers where displayed.
	 */
	public void activateOfferWithIndex(Offer offerData, Integer offerIndex);

	/**
	 * Call this after activating the offer.
	 * 
	 * @param offerData
	 *            the offer
	 * @param offerIndex
	 *            the offer index received from the GUI. This informs the analytics poster of the order in which the offers where displayed.
	 */
	public void offerWasReleasedWithIndex(Offer offerData, Integer offerIndex);
}
