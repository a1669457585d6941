package com.velteno.liboffers.session;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;

import java.util.HashMap;

/**
 * The handler of the activation of offers. Decides what action should be taken depending on the type of offer.
 */
public interface OfferActivationHandler {

	/**
	 * DIALOG_TYPE_OPEN_URL is returned only for href offers whose link starts with a known web
	 * prefix.
	 */
	public enum DialogType {
		DIALOG_TYPE_NOT_REQUIRED, DIALOG_TYPE_OPEN_URL,
	}

	/**
	 * Activate the offer.
	 * 
	 * @param offerData
	 *            The offer data
	 * @param extraInfo
	 *            Extra information, such as the offer's index
	 */
	void activateOffer(Offer offerData, HashMap<String, Object> extraInfo);

	/**
	 * Whether a dialog is required to be displayed to the user before activation. This may be needed if there is no native interface for an advert e.g. a web store page.
	 * 
	 * @param offerData
	 *            The offer data
	 * @return Whether a dialog is required and if so, what type
	 */
	DialogType isDialogRequiredForOffer(Offer offerData);

	/**
	 * Set the analytics poster to inform on offer activation via OS native mechanisms
	 * 
	 * @param analyticsPoster
	 *            The analytics poster to use
	 */
	public void setAnalyticsPoster(AnalyticsPoster analyticsPoster);
}
