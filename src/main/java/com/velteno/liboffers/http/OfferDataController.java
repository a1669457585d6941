/*
 * Contract for fetching offer data: configure with initWithConfig, then call startDownload, whose
 * listener receives either the data or a failure reason. getCurrentOfferData returns the last
 * result kept.
 */
package com.velteno.liboffers.http;

import android.app.Activity;

import com.velteno.liboffers.model.OfferData;

public interface OfferDataController {

    void initWithConfig(OfferDataDownloadParams config, Activity activity);
    void startDownload(OfferDataControllerListener listener);
    OfferData getCurrentOfferData();


    public interface OfferDataControllerListener {

        /**
         * updateCache is always true when this is called from OfferDataControllerImpl.
         */
        void offerDataDownloaded(OfferData offerData, boolean updateCache);
        void offerDataDownloadFailed(String reason);
    }
}
