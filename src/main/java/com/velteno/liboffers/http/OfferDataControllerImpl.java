/*
 * Downloads offer data through a REST service and reports it to a listener. initWithConfig must
 * run first: it checks the required parameters and builds the client from the base URL.
 * startDownload then uses those parameters for one blocking request. The latest data is kept in
 * offerData for getCurrentOfferData.
 */
package com.velteno.liboffers.http;

import android.app.Activity;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

@EBean
public class OfferDataControllerImpl
    implements OfferDataController {

    private OfferDataDownloadParams params;
    private OfferDataControllerListener listener;
    private String downloadFailedReason;
    private OfferData offerData;
    private OfferDataRESTService offerDataRESTServiceController = null;

    @Override
    public void initWithConfig(OfferDataDownloadParams config, Activity activity) {
        params = config;
        if (params.uname == null || params.uname.isEmpty()) {
            throw new IllegalArgumentException("Problem with uname param");
        } else if (params.userId == null || params.userId.isEmpty()) {
            throw new IllegalArgumentException("Problem with userId param");
        } else if (params.bundleId == null || params.bundleId.isEmpty()) {
            throw new IllegalArgumentException("Problem with bundleId param");
        } else if (params.screenSize == null || params.screenSize.isEmpty()) {
            throw new IllegalArgumentException("Problem with screenSize param");
        } else if (params.sdk == null || params.sdk.isEmpty()) {
            throw new IllegalArgumentException("Problem with sdk param");
        } else if (params.storeType == null || params.storeType.isEmpty()) {
            throw new IllegalArgumentException("Problem with store type");
        }
        try {
            offerDataRESTServiceController = new OfferDataRestletServiceController();
            offerDataRESTServiceController.initialiseWithURL(config.baseUrl);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Failed to create REST service controller");
            t.printStackTrace();
        }
    }

    @Override
    public void startDownload(OfferDataControllerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("No Listener");
        }

        this.listener = listener;

        try {
            // Without a client no request is made, and offerData keeps its earlier value; on a
            // fresh instance that value is null, which is reported as a failure.
            if (offerDataRESTServiceController != null) {
                OfferDataContainer container = offerDataRESTServiceController.downloadOfferData(params.uname, params.userId, params.bundleId, params.countryCode, params.screenSize, params.sdk, params.storeType);
                // A null container counts as no data, so the listener gets the failure callback.
                if (container != null) {
                    offerData = container.getData();
                } else {
                    offerData = null;
                }
            }
        } catch (Throwable t) {
            OffersLog.e("Offers", "Failed to create download offer data");
            downloadFailedReason = t.getLocalizedMessage();
            // A failed request must not report the data of an earlier download.
            offerData = null;
        }

        // The listener is called on the calling thread before this method returns. On failure, the
        // reason is the message of the last Throwable caught by this instance, or null if none was
        // caught.
        if (offerData != null) {
            this.listener.offerDataDownloaded(offerData, true);
        } else {
            this.listener.offerDataDownloadFailed(downloadFailedReason);
        }
    }

    @Override
    public OfferData getCurrentOfferData() {
        return offerData;
    }
}
