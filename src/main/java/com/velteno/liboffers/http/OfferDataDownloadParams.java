/*
 * Mutable holder of the query values for an offer data download; OfferDataControllerImpl requires
 * every field except baseUrl and countryCode to be non-empty.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;

public final class OfferDataDownloadParams {

    public String baseUrl;
    public String uname;
    public String userId;
    public String bundleId;
    public String countryCode;
    public String screenSize;
    public String sdk;
    public String storeType;

    /**
     * Maps the store enum to the string the service expects. A null argument throws
     * NullPointerException at the switch, and any other constant throws IllegalStateException.
     */
    public void setStoreType(OfferSession.StoreType storeType) {
        switch (storeType) {
            case STORE_TYPE_AMAZON:
                this.storeType = "amazon";
                break;
            case STORE_TYPE_GOOGLE_PLAY:
                this.storeType = "googleplay";
                break;
            case STORE_TYPE_SAMSUNG:
                this.storeType = "samsung";
                break;
            default:
                throw new IllegalStateException("Unrecognised store type");
        }
    }

}
