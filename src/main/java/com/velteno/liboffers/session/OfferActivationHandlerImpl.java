/*
 * Opens an offer's target outside the app with an ACTION_VIEW intent. Store offers try a store URI
 * first and fall back to a web page. Link offers have their custom scheme rewritten to http. After
 * each open, the event is reported to the analytics poster if one is set, using the "index" entry
 * of extraInfo. isDialogRequiredForOffer tells callers which link offers need an open-URL dialog
 * before activation.
 */
package com.velteno.liboffers.session;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.HashMap;

@EBean
public class OfferActivationHandlerImpl implements OfferActivationHandler {

	private final static String LOG_TAG = "OfferActivationHandlerImpl";

	/**
	 * Filled from the Context that OfferActivationHandlerImpl_ receives; every intent is started
	 * through it.
	 */
	@RootContext
	Context context;

	private static final String URL_OFFERS_PREFIX = "offers-http";
	private static final String URL_CRYSTAL_PREFIX = "crystal-http";
	private static final String URL_HTTP_PREFIX = "http";

	private AnalyticsPoster analyticsPoster;

	@Override
	public void activateOffer(Offer offerData, HashMap<String, Object> extraInfo) {
		try {
			// Offer types without a case do nothing. A null offer type makes the switch throw,
			// which the catch below logs.
			switch (offerData.getOfferType()) {
			case OFFER_TYPE_AMAZON:
				openAmazonStoreForOffer(offerData, extraInfo);
				break;
			case OFFER_TYPE_GOOGLEPLAY:
				openGooglePlayStoreForOffer(offerData, extraInfo);
				break;
			case OFFER_TYPE_HREF:
				openUrlOffer(offerData, extraInfo);
				break;
			}

		} catch (Throwable e) {
			OffersLog.e(LOG_TAG, "Failed to activate offer - " + offerData);
			OffersLog.e(LOG_TAG, "Error: " + e.getLocalizedMessage());
		}

	}

	private void openGooglePlayStoreForOffer(Offer offerData, HashMap<String, Object> extraInfo) {
		try {
			// startActivity throws ActivityNotFoundException when no app handles the store scheme,
			// which triggers the web fallback. If the fallback also throws, control leaves before
			// analytics is logged.
			openUrlIntent("market://details?id=" + offerData.getTargetBundleId());
		} catch (ActivityNotFoundException e) {
			openUrlIntent("http://play.google.com/store/apps/details?id=" + offerData.getTargetBundleId());
		}

		if (analyticsPoster != null) {
			// The index defaults to 0 when extraInfo has no "index" key. extraInfo must be
			// non-null whenever a poster is set, and the stored value must be an Integer or the
			// cast throws.
			Integer index = 0;
			if (extraInfo.containsKey("index"))
				index = (Integer) extraInfo.get("index");

			analyticsPoster.logAppstoreOpenEventForOffer(offerData, index);
		}
	}

	private void openAmazonStoreForOffer(Offer offerData, HashMap<String, Object> extraInfo) {
		try {
			openUrlIntent("amzn://apps/android?p=" + offerData.getTargetBundleId());
		} catch (ActivityNotFoundException e) {
			openUrlIntent("http://www.amazon.com/gp/mas/dl/android?p=" + offerData.getTargetBundleId());
		}

		if (analyticsPoster != null) {
			Integer index = 0;
			if (extraInfo.containsKey("index"))
				index = (Integer) extraInfo.get("index");

			analyticsPoster.logAppstoreOpenEventForOffer(offerData, index);
		}
	}

	private void openUrlOffer(Offer offerData, HashMap<String, Object> extraInfo) {
		String urlString = offerData.getHref();
		if (urlString != null && !urlString.isEmpty()) {
			// Rewrites the custom schemes to plain http so a browser can handle them; crystal-http
			// becomes http, offers-http becomes http. Only the leading scheme is replaced.
			urlString = urlString.replaceFirst("^" + URL_CRYSTAL_PREFIX, URL_HTTP_PREFIX);
			urlString = urlString.replaceFirst("^" + URL_OFFERS_PREFIX, URL_HTTP_PREFIX);

			openUrlIntent(urlString);

			if (analyticsPoster != null) {
				Integer index = 0;
				if (extraInfo.containsKey("index"))
					index = (Integer) extraInfo.get("index");

				analyticsPoster.logWebpageOpenEventForOffer(offerData, index);
			}
		} else {
			// Caught and logged in activateOffer, so no analytics event is sent for an empty link.
			throw new IllegalArgumentException("Invalid url specified for openURL");
		}
	}

	private void openUrlIntent(String url) {
		OffersLog.d("Offers", "Opening external URL: " + url);

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// Needed because the context may not be an Activity, and Android requires a new task to
		// start an activity from a non-Activity context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	public DialogType isDialogRequiredForOffer(Offer offerData) {
		DialogType dialogResult = DialogType.DIALOG_TYPE_NOT_REQUIRED;
		if (offerData.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF) {
			if (offerData.getHref().startsWith(URL_CRYSTAL_PREFIX) || offerData.getHref().startsWith(URL_OFFERS_PREFIX) || offerData.getHref().startsWith(URL_HTTP_PREFIX)) {
				dialogResult = DialogType.DIALOG_TYPE_OPEN_URL;
			}
		}
		return dialogResult;
	}

	/**
	 * A null poster is allowed; activations then open their targets without logging anything.
	 */
	public void setAnalyticsPoster(AnalyticsPoster analyticsPoster) {
		this.analyticsPoster = analyticsPoster;
	}

}
