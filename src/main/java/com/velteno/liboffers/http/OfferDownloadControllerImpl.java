package com.velteno.liboffers.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.listprovider.OfferListProvider;
import com.velteno.liboffers.session.listprovider.OfferListProviderFactory;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches offer data (from cache or network), strips unsupported offer types, shuffles by rotation
 * algorithm, then fetches each offer's image and reports progress to a weakly held listener.
 */
@EBean
public class OfferDownloadControllerImpl implements
		OfferDownloadController,
		OfferImageDataClient.OfferImageDataClientResultHandler,
		OfferDataController.OfferDataControllerListener{

	// Private constants
	private final static String PREFS_NAME = "OfferDownloadController";
	private final static String PREFS_KEY_COUNTRY_CODE = "countryCode";
	private final static String PREFS_KEY_USERID = "UserId";
	/**
	 * Extra download attempts after the first failure, so offer data is tried at most three times
	 * per startDownload.
	 */
	private final static int NUM_RETRIES = 2;

	// Collaborating objects
	@Bean(OfferDataControllerImpl.class)
	OfferDataController offerDataController;
	@Bean(OfferImageDataClientImpl.class)
	OfferImageDataClient offerImageDataClient;
	@Bean
	Cache cache;
	@Bean
	UuidUtils uuidUtils;
	@RootContext
	Context context;

	// Member data
	private WeakReference<OfferDownloadControllerListener> listener = new WeakReference<OfferDownloadControllerListener>(null);
	private OfferData offerData;
	/**
	 * Reset to zero by each startDownload call; counts retries already made, not attempts.
	 */
	int retriesTried;
	String baseUrl;
	OfferSession.StoreType storeType;

	// Combined offer config and offer data is stored under this key in the cache
	private final static String OFFER_DATA_CACHE_ID = "offerdata";
	/**
	 * In-memory copy of the stored country code; once non-null, preferences are not read again.
	 */
	String countryCode;

	/**
	 * Offers whose image download has finished, by id, and the ids of those handed to the listener.
	 */
	private final Map<String, Offer> finishedOffers = new HashMap<String, Offer>();
	private final Set<String> offersHandedOn = new HashSet<String>();

	// Public method implementations - ODC
	public void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener) {
		// Null and empty base URLs are rejected before any state changes, so a failed call leaves
		// the previous listener in place.
		if (baseUrl == null || baseUrl.isEmpty()) {
			throw new IllegalArgumentException("Bad baseUrl");
		}

		if (listener == null) {
			throw new IllegalArgumentException("Null listener");			
		}

		// The new listener replaces the previous one even when data is already loaded, but in that
		// case no callback is made to it.
		this.listener = new WeakReference<OfferDownloadControllerListener>(listener);
		retriesTried = 0;
		this.baseUrl = baseUrl;
		this.storeType = storeType;

		// Only need to download data if we don't already have it
		if (offerData == null) {
			// This local shadows the field; the field is only set once offerDataDownloaded runs.
			OfferData offerData = getOfferDataFromCache();
			if (offerData == null) {
				OffersLog.d("Offers", "Starting download of data [baseUrl " + baseUrl + "][controller " + this + "]");
				doDownloadOfferData(baseUrl, storeType);
			}
			else {
				OffersLog.d("Offers", "Found the OfferData in the cache [OfferData " + offerData + "]");
				// Passing false avoids writing the cached data straight back into the cache.
				offerDataDownloaded(offerData, false);
			}
		}
		else {
			OffersLog.d("Offers", "Already got data on startDownload() [controller " + this + "]");
		}
	}

	/**
	 * Returns null on any cache error, wrong type or missing config or offer list, so a damaged
	 * entry leads to a fresh download.
	 */
	private OfferData getOfferDataFromCache() {
		Object cachedItem = null;
		try {
			cachedItem = cache.getCacheItemForId(OFFER_DATA_CACHE_ID);
		}
		catch (Throwable t) {
			OffersLog.e("Offers", "Exception occured when trying to retrieve offer data from cache: " + t);
		}

		if (cachedItem == null) {
			return null;
		}

		OfferData cachedOfferData = null;
		try {
			if (cachedItem instanceof OfferData) {
				cachedOfferData = (OfferData)cachedItem;
			}
		}
		catch (Exception e) {
			cachedOfferData = null;
		}

		if (cachedOfferData == null || cachedOfferData.getOfferConfig() == null || cachedOfferData.getOffers() == null) {
			return null;
		}

		return cachedOfferData;
	}

	public OfferConfig getCurrentOfferConfig() {
		if (offerData == null) {
			return null;
		}
		return offerData.getOfferConfig();
	}

	/**
	 * Runs on a background thread through the generated subclass; the result comes back through
	 * offerDataDownloaded or offerDataDownloadFailed.
	 */
	@Background
	public void doDownloadOfferData(String baseUrl,
			OfferSession.StoreType storeType) {
		// Collect the necessary parameters
		OfferDataDownloadParams params = new OfferDataDownloadParams();
		params.baseUrl = baseUrl;
		params.sdk = Config.getCombinedSDKAndAPIString();
		params.screenSize = DeviceUtils.screenBoundsString(context);
		params.bundleId = DeviceUtils.getApplicationName(context);
		params.uname = DeviceUtils.deviceUname(context);
		// May generate and store a new user id on first use.
		params.userId = getUuid();
		params.setStoreType(storeType);
		params.countryCode = countryCodeFromPrefs();	// Might be null

		// Configure and call into odc
		offerDataController.initWithConfig(params, null);

		offerDataController.startDownload(this);
	}

	/**
	 * Throws if no offer data is set; for each offer, uses the cached copy or starts an image
	 * download.
	 */
	private void downloadImageDataForOffersIfNeeded() {
		if (offerData == null) {
			throw new IllegalStateException("No this.offerData");
		}

		if (offerData.getOffers() != null) {
			for(Offer o : offerData.getOffers()) {
				// The cache key for an offer is its id as a string, the same key downloadFinished
				// writes.
				final Offer offerItem = getOfferItemFromCache(o.getId().toString());
				if (offerItem == null) {
					OffersLog.d("Offers", "Starting image data download [URL " + o.getImage() + "]");
					offerImageDataClient.downloadImageDataForOffer(o, this);	// Kicks off it's own thread
				}
				else {
					// This class doesn't care what's in the cached offer right now - it just lets the listener
					// specify if the item should be added to the cache or not
					OffersLog.d("Offers", "Found the offer in the cache [offer " + offerItem + "]");
					// Called synchronously here with updateCache false.
					downloadFinished(true, offerItem, false);
				}
			}
		}
	}

	/**
	 * Returns null when the cache throws or holds something other than an Offer under this key.
	 */
	private Offer getOfferItemFromCache(String key) {
		Object cachedItem = null;
		try {
			cachedItem = cache.getCacheItemForId(key);
		}
		catch (Throwable t) {
			OffersLog.e("Offers", "Exception occured when trying to retrieve offer item from cache: " + t);
		}

		Offer cachedOfferItem = null;
		try {
			if (cachedItem instanceof Offer) {
				cachedOfferItem = (Offer)cachedItem;
			}
		}
		catch (Exception e) {
			cachedOfferItem = null;
		}

		return cachedOfferItem;
	}

	// Private method implementations
	private String countryCodeFromPrefs() {
		if (countryCode == null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			if (settings.contains(PREFS_KEY_COUNTRY_CODE)) {
				countryCode = settings.getString(PREFS_KEY_COUNTRY_CODE, null);
			}
			else {
				countryCode = null;						
			}
		}
		return countryCode;
	}

	/**
	 * A null code is also written, and updates the in-memory copy as well.
	 */
	private void setCountryCodeInPrefs(String countryCode) {
		this.countryCode = countryCode;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_KEY_COUNTRY_CODE, countryCode);

		editor.commit();
	}

	/**
	 * Removes entries in place through the iterator, so the caller's list itself is changed; null
	 * or empty lists are left alone.
	 */
	void stripOfferListForUnsupportedOfferTypes(List<Offer> offers) {
		if (offers == null || offers.isEmpty()) {
			return;
		}
		Iterator<Offer> iterator = offers.iterator();

		while( iterator.hasNext() )
		{
			Offer o = iterator.next();
			switch (o.getOfferType()) {
				case OFFER_TYPE_INTERSTITIAL:
				case OFFER_TYPE_UNKNOWN:
				case OFFER_TYPE_SAMSUNG:
					iterator.remove();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Throws if no provider exists for the config's rotation algorithm; the offer list is replaced
	 * by the provider's ordering.
	 */
	void shuffleOfferDataWithListProvider(OfferData offerData) {
		if (offerData == null) {
			throw new IllegalArgumentException("No offerData provided");
		}
		// Assumes the offer config is non-null; cached data is checked for this, but downloaded
		// data is not.
		OfferConfig.RotationAlgorithm algorithm = offerData.getOfferConfig().getDecodedRotationAlgorithm();
		OfferListProvider listProvider = OfferListProviderFactory.providerForRotationAlgorithm(algorithm);
		if (listProvider == null) {
			// Throw if we don't get a provider for the rotation algorithm
			throw new IllegalStateException("Didn't get a provider");	
		}
		listProvider.initWithOffers(offerData.getOffers());
		offerData.setOffers(listProvider.getOffers());		
	}

	// Required to implement OfferImageDataClientResultHandler
	public void downloadFinished(boolean succeeded, Offer offerItem, boolean updateCache) {
		// Only the presence of bitmap data decides success; the boolean flag is not consulted.
		if (offerItem.getBitmapData() != null) {
			OffersLog.d("Offers", "Image download finished [URL " + offerItem.getImage() + "]");
			if (updateCache) {
				cache.replaceCacheItemForId(offerItem.getId().toString(), offerItem, offerItem.defaultExpiryDate());
			}
		}
		else {
			OffersLog.e("Offers", "Failed to download image [URL " + offerItem.getImage() + "]");
		}

		// Images finish in any order, so offers are handed on in the list's (rotation) order: each
		// once its own download and those of the offers before it have finished.
		finishedOffers.put(offerItem.getId().toString(), offerItem);
		for (Offer o : offerData.getOffers()) {
			Offer finished = finishedOffers.get(o.getId().toString());
			if (finished == null) {
				break;
			}
			if (finished.getBitmapData() != null && offersHandedOn.add(o.getId().toString())) {
				if ( listener.get() != null )
				{
					listener.get().OfferDownloaded(finished);
				}

				if ( listener.get() != null )
				{
					// A null config signals an update caused by an image rather than by new offer
					// data.
					listener.get().OfferDataUpdatedWithConfig(null);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread through the generated subclass, which also keeps retriesTried from
	 * being changed by two threads at once.
	 */
	@UiThread
	public void offerDataDownloadFailed(String reason) {
		OffersLog.e("Offers", "Failed to download offer data [reason " + reason + "][tried " + retriesTried + "]");

		if ( listener.get() != null )
		{
			// The listener is told about every failure, including ones that will be retried.
			listener.get().OfferDownloadControllerFailed("Failed to download offer data [reason " + reason + "][tried " + retriesTried + "]" );
		}
		
		// With NUM_RETRIES 2, failures at counts 0 and 1 retry; the third failure stops.
		if (retriesTried < NUM_RETRIES) {
			++retriesTried;
			OffersLog.d("Offers", "Retrying download...");
			doDownloadOfferData(baseUrl, storeType);
		}
	}

	@UiThread
	public void offerDataDownloaded(OfferData offerData, boolean updateCache) {
		OffersLog.d("Offers", "Download of offer data succeeded - " + offerData);
		// Setting this field makes later startDownload calls skip downloading.
		this.offerData = offerData;

		// Ignore offers that aren't of a type we support
		stripOfferListForUnsupportedOfferTypes(this.offerData.getOffers());

		// Cache the offerData and OfferConfig (this replaces any offer data already in the cache)
		if (updateCache) {
			cache.replaceCacheItemForId(OFFER_DATA_CACHE_ID, this.offerData, this.offerData.getOfferConfig().defaultExpiryDate());
		}

		// Cache the country code
		setCountryCodeInPrefs(this.offerData.getOfferConfig().getCountryCode());

		// Shuffle the offers in the data based on rotation algorithm
		shuffleOfferDataWithListProvider(this.offerData);

		// Download the images for offers that aren't already cached
		downloadImageDataForOffersIfNeeded();

		// Inform the listener
		if ( listener.get() != null )
		{
			listener.get().OfferDataUpdatedWithConfig(offerData.getOfferConfig());
		}
	}

	/**
	 * Reuses the id stored under PREFS_KEY_USERID in the cache; otherwise generates one and stores
	 * it. Cache failures are swallowed, so a new id may be made on each call.
	 */
	private String getUuid() {
		String uuid = null;

		try {
			// Try to retrieve a users id from the cache, if any. If we get one, just continue using it.
			Object cachedItem = cache.getCacheItemForId(PREFS_KEY_USERID);
			if (cachedItem != null) {
				// A non-String entry throws ClassCastException, which is caught, and a new id is
				// generated.
				uuid = (String)cachedItem;
			}
		}
		catch (Throwable t) {
		}

		if (uuid != null) {
			OffersLog.d("Offers", "Using UUID from cache: " + uuid);
			return uuid;
		}

		// Users uuid was not found, generate a new one
		uuid = uuidUtils.generateUuid();
		if (uuid == null) {
			// Sanity check
			throw new IllegalStateException("Failed to obtain UUID");
		}

		// Plug the users id into the cache
		try {
			cache.replaceCacheItemForId(PREFS_KEY_USERID, uuid, uuidUtils.defaultUUIDExpiryDate());
		}
		catch (Throwable t) {
		}

		OffersLog.d("Offers", "Using new UUID: " + uuid);
		return uuid;
	}

}
