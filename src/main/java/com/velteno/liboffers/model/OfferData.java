package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Used as a holder for the container data, should technically match the 
 * structure set by the Crystal WS data provider.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferData implements Serializable {

	private static final long serialVersionUID = -4897836351923843982L;

	// Offers.
	private 		List<Offer>		offers;

	// Offer configuration.
	private 		OfferConfig		offerConfig;

	/**
	 * Defaults to an empty list and an empty config, so a freshly built instance never returns
	 * null. A setter or deserialised JSON null can still replace them with null.
	 */
	public OfferData() {
		offers = new ArrayList<Offer>();
		offerConfig = new OfferConfig();

	}

	@Override
    public String toString() {

		String offersString = "offers: none";
		String offerConfigString = "offerConfig: " + offerConfig;

		// An empty or null list prints as "offers: none".
		if (offers != null && offers.size() > 0) {
			offersString = "offers: " + Arrays.toString(offers.toArray());

		}
        // The two parts are separated by a carriage return only, not a newline.
        return offerConfigString + "\r"+ offersString;
    }

	/**
	 * Get list of offers.
	 * 
	 * @return List of offer objects.
	 */
	public List<Offer> getOffers() {
		return offers;
	}

	/**
	 * Sets the list of offers.
	 * 
	 * @param offers List of offers.
	 */
	public void setOffers(List<Offer> offers) {
		this.offers = offers;
	}

	/**
	 * Get offer configuration instance.
	 * 
	 * @return OfferConfig instance with metadata.
	 */
	public OfferConfig getOfferConfig() {
		return offerConfig;
	}

	/**
	 * Sets offer configuration metadata.
	 * 
	 * @param offerConfig metadata.
	 */
	public void setOfferConfig(OfferConfig offerConfig) {
		this.offerConfig = offerConfig;
	}
}
