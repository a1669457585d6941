/*
 * Contract for downloading an offer for a store from a base URL. Results go to a listener as a
 * downloaded offer, an updated config or a failure reason, and getCurrentOfferConfig returns the
 * held config.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

public interface OfferDownloadController {

    void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener);
    OfferConfig getCurrentOfferConfig();

    public interface OfferDownloadControllerListener {
        void OfferDownloaded(Offer offer);
        void OfferDataUpdatedWithConfig(OfferConfig offerConfig);
        void OfferDownloadControllerFailed(String reason);
    }

}
