/*
 * Callbacks that report an offer's GUI events (displayed, released, closed, activated), each with
 * the offer and the index at which it was shown.
 */
package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

/**
 * Callback interface to the Session
 */
public interface OfferGuiTelemetryHandler {

	public void offerWasDisplayedWithIndex(Offer offerData, Integer offerIndex);

	public void offerWasReleasedWithIndex(Offer offerData, Integer offerIndex);

	public void offerWasClosedWithIndex(Offer offerData, Integer offerIndex);

	public void offerWasActivatedWithIndex(Offer offerData, Integer offerIndex);
}
