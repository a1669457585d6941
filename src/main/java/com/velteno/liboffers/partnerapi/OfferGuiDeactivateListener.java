package com.velteno.liboffers.partnerapi;

/**
 * Called after the OfferGui has deactivated
 */
public interface OfferGuiDeactivateListener {
	/**
	 * Callback to an optional delegate to indicate deactivation of the UI is complete
	 */
	void deactivateUIComplete();
}
