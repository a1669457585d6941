package com.velteno.liboffers.session;

import com.velteno.liboffers.model.OfferConfig;

/**
 * Observe {@link com.velteno.liboffers.OfferSession} for new offer configurations
 */
public interface OfferConfigUpdateObserver {

	/**
	 * Called when the {@link OfferConfig} has been updated
	 * 
	 * @param offerConfig
	 *            The new configuration
	 */
	public void offerConfigUpdated(OfferConfig offerConfig);
}
