package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.OfferDataContainer;

/**
 * Class to handle communication wih Offer Data Web service.
 */
public interface OfferDataRESTService {

	/**
	 * Must be called before any service method i.e. downloadOfferData.
	 * 
	 * @param targetURL String with target URL.
	 */
	public void initialiseWithURL (String targetURL);

	/**
	 * Download the offer data from the specified URL.
	 * 
	 * @param crystalUName String with UName.
	 * @param crystalUserID String with userID.
	 * @param crystalBundleID String with bundleID.
	 * @param crystalCountryCode String with country Code.
	 * @param crystalScreenSIze String with screen size
	 * @param crystalSDK String with SDK.
	 * @param crystalStoreType String with type of store.
	 */
	public OfferDataContainer downloadOfferData(String crystalUName, String crystalUserID, String crystalBundleID, String crystalCountryCode, String crystalScreenSIze, String crystalSDK, String crystalStoreType);
}
