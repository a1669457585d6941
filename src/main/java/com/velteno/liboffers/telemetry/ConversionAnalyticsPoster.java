/*
 * Reports two conversion events to a ConversionController, a session start and an app-store open,
 * and does nothing for the other AnalyticsPoster callbacks. init must run first: it stores the
 * controller and a second AnalyticsPoster, and caches the app name and version, using "Unknown"
 * for either when it cannot be read. logSessionStartEvent keeps a flag in SharedPreferences, so a
 * start event that posts successfully is not sent again while that flag stays set. When the start
 * response carries a result, its source id is handed to the second poster's
 * logPurchaseConversionEventWithSourceId. Both posting methods are @Background and read the
 * advertising identifier first, returning without posting when it is null.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

@EBean(scope= Scope.Singleton)
public class ConversionAnalyticsPoster implements AnalyticsPoster
{
    // @app:data
    @RootContext
    Context context;

    /**
     * Name of the private SharedPreferences file that holds this class's state flags.
     */
    private static final String PREFS_NAME = "ConversionAnalyticsPoster";
    /**
     * Boolean key set to true only after a session-start post succeeds.
     */
    private static final String PREFS_KEY_START = "start";

    // @app:beans
    @Bean
    UuidUtils uuidUtils;

    /**
     * These four fields are filled by init; the posting methods use them without null checks, so
     * init has to run before either posting method.
     */
    ConversionController conversionController;
    String appName;
    String appVersion;
    AnalyticsPoster analyticsPoster;

    // methods
    public void init(ConversionController conversionController, AnalyticsPoster analyticsPoster)
        {
        // Both collaborators are required because the start-event path calls each of them.
        if (conversionController == null)
            throw new IllegalArgumentException("Conversion controller not supplied");

        if (analyticsPoster == null)
            throw new IllegalArgumentException("No analytics poster supplied");

        // get our basic app details
        appName = DeviceUtils.getApplicationName(context);
        // The cached name goes into every post, so a readable placeholder is stored instead of
        // null.
        if (appName == null)
            appName = "Unknown";
        appVersion = DeviceUtils.getApplicationVersion(context);
        if (appVersion == null)
            appVersion = "Unknown";

        this.analyticsPoster = analyticsPoster;
        this.conversionController = conversionController;
        }

    /**
     * The conversion stream is on only when the config's conversion flag is set.
     */
    public boolean isActivatedByOfferConfig(OfferConfig config)
        {
        return(config.telemetryStreamsConversionEnabled());
        }

    /**
     * Stores one boolean under the given key; commit() writes synchronously, so the flag is on
     * disk before the caller continues.
     */
    public void setPrefsOnUiThread(String which, boolean status)
        {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(which, status);
        editor.commit();
        OffersLog.d("Offers", "Conversion - Saved prefs ["+which+" / "+status+"]");
        }

    /**
     * Runs on a worker thread: it can block on the network post and then write preferences.
     */
    @Background
    public void logSessionStartEvent()
        {
        // only log our session start once
        String appId = uuidUtils.advertisingIdentifier();
        // Returning before the flag is written means a later call tries again once an id is
        // available.
        if (appId == null)
            {
            OffersLog.w("Offers", "Advertising id unavailable for conversion");
            return;
            }

        // check if we already gave this event
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // Defaults to false, so on first run, with no stored key, the event is posted.
        boolean postedStartAlready = prefs.getBoolean(PREFS_KEY_START, false);
        if (postedStartAlready)
            return;

        // log
        OffersLog.d("Offers", "Conversion - posting session start event [app "+appName+"]");
        // Success is read right after postStartEvent returns, so the controller has to fill this
        // container before returning.
        CallbackContainer<ConversionResponse> outContainer = new CallbackContainer<ConversionResponse>();
        conversionController.postStartEvent(outContainer, appId, appName);
        // On failure the flag stays unset, so the next session start posts again.
        if (!outContainer.getSuccess())
            {
            OffersLog.e("Offers", "Conversion - failed to post session start [err "+outContainer.getReason()+"]");
            return;
            }

        // fantasic, we logged up, so save our state
        OffersLog.d("Offers", "Conversion - successfully sent the session start event [isConv "+(outContainer.getResult() != null)+"]");
        // The flag is set on any successful post, whether or not the response carried a conversion
        // result.
        setPrefsOnUiThread(PREFS_KEY_START, true);
        // A non-null result marks an attributed conversion; its source id is forwarded so the
        // other poster records it.
        if (outContainer.getResult() != null)
            analyticsPoster.logPurchaseConversionEventWithSourceId(outContainer.getResult().getSourceId());
        }

    @Background
    public void logAppstoreOpenEventForOffer(Offer offer, int displayIndex)
        {
        String appId = uuidUtils.advertisingIdentifier();
        if (appId == null)
            {
            OffersLog.w("Offers", "Advertising id unavailable for conversion");
            return;
            }

        // log
        OffersLog.d("Offers", "Conversion - posting appstore open event [offer "+offer.getName()+"][target "+offer.getTargetBundleId()+"][id "+appId+"][appName "+appName+"]");
        // The store event names a target bundle, so an offer without one is logged and skipped.
        if ((offer.getTargetBundleId() == null) || (offer.getTargetBundleId().isEmpty()))
            {
            OffersLog.e("Offers", "Conversion - unable to get target bundle info from offer, dropping out [offer "+offer+"]");
            return;
            }

        // post the store event
        CallbackContainer<String> outContainer = new CallbackContainer<String>();
        conversionController.postStoreEvent(outContainer, appId, appName, offer.getTargetBundleId());
        // The outcome is only logged; a failed store post is not retried or recorded.
        if (outContainer.getSuccess())
            OffersLog.d("Offers", "Conversion - successfully posted the appstore event");
        else
            OffersLog.e("Offers", "Conversion - failed to post appstore event [err "+outContainer.getReason()+"]");
        }

    /**
     * This poster tracks only session start and app-store opens; the remaining callbacks below are
     * no-ops.
     */
    public void logDisplayEventForOffer(Offer offer, int displayIndex)
        {
        // do nothing
        }

    public void logReleaseEventForOffer(Offer offer, int displayIndex)
        {
        // do nothing
        }

    public void logCloseEventForOffer(Offer offer, int displayIndex)
        {
        // do nothing
        }

    public void logActivateEventForOffer(Offer offer, int displayIndex)
        {
        // do nothing
        }

    public void logWebpageOpenEventForOffer(Offer offer, int displayIndex)
        {
        // do nothing
        }

    public void logInterstitialOpenEventForOffer(Offer offer)
        {
        // do nothing
        }

    public void logInterstitialCloseEventForOffer(Offer offer)
        {
        // do nothing
        }

    public void logInterstitialClickThruEventForOffer(Offer offer)
        {
        // do nothing
        }

    public void logDiplayEventForGUI()
        {
        // do nothing
        }

    public void logCloseEventForGUI()
        {
        // do nothing
        }

    public void logEmbedOpenForUrl(String url)
        {
        // do nothing
        }

    public void logEmbedCloseForUrl(String url)
        {
        // do nothing
        }

    public void logEmbedActivateForGameId(String gameId)
        {
        // do nothing
        }

    public void logEmbedActivateForUrl(String url)
        {
        // do nothing
        }

    public void logEmbedActivateForFacebook()
        {
        // do nothing
        }

    public void logEmbedActivateForTwitter()
        {
        // do nothing
        }

	public void logPurchaseConversionEventWithSourceId(String sourceId)
        {
        // done in logSessionStartEvent()
        }

    public void logAdvertisingIdAvailabilityEvent()
        {
        // do nothing
        }

    /**
     * Posts go out directly through the controller, so nothing is queued here to flush.
     */
    public void flushEvents()
        {
        }
    }
