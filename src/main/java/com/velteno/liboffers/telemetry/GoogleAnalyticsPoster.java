/*
 * Sends offer, embed, conversion and advertising-id events to Google Analytics through one
 * Tracker, as screen views, events or both, depending on two flags read from OfferConfig. init
 * must run first: it sets the flags and, when either is on, creates the tracker and sets custom
 * dimensions that apply to every hit (app name, version, SDK string, web app version). Each
 * logging helper sets the tracker's screen name to a slash-separated path, sends whichever hit
 * types are enabled with per-hit custom dimensions, and then clears the screen name. These methods
 * are synchronized so that the set-send-clear steps from different threads don't interleave. The
 * embed activate calls need a URL saved by an earlier embed open or close call.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@EBean(scope=Scope.Singleton)
public class GoogleAnalyticsPoster implements AnalyticsPoster
    {
    // constants
    static final int GAE_CUSTOM_PROPERTY_INDEX_APPNAME = 1;
    /**
     * Custom dimension slots. Tracker-level ones are set in init as "&cd" followed by the slot
     * number, for example "&cd2" for the app version; the others are set on each hit.
     */
    static final int GAE_CUSTOM_PROPERTY_INDEX_APPVERSION = 2;
    static final int GAE_CUSTOM_PROPERTY_INDEX_SDK = 4;
    static final int GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE = 7;
    static final int GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX = 8;
    static final int GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME = 9;
    static final int GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE = 10;
    static final int GAE_CUSTOM_PROPERTY_INDEX_CATEGORY = 11;
    static final int GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID = 12;
    static final int GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE = 13;
    static final int GAE_CUSTOM_PROPERTY_INDEX_WEBAPPVERSION = 14;

    // members
    boolean doEvents = false;
    /**
     * Both flags stay false until init and decide which hit types the helpers send.
     */
    boolean doPageViews = false;

    GoogleAnalytics googleAnalytics;
    /**
     * These two stay null when init returns early with both streams off; the helpers and
     * flushEvents use them without null checks.
     */
    Tracker tracker;
    /**
     * Remembered from the last embed open or close, and used as the embed id by the activate
     * calls.
     */
    String lastUsedEmbedUrl = null;

    // @app:beans
    @Bean
    UuidUtils uuidUtils;


    // methods
    public void init(OfferConfig config, Context context, GoogleAnalytics googleAnalytics)
        {
        // The flags are read before the early return, so a disabled config still leaves both
        // explicitly false.
        doEvents = config.telemetryStreamsGoogleEventsEnabled();
        doPageViews = config.telemetryStreamsGooglePageViewsEnabled();

        // don't do anything if no telemetry enabled
        if ((!doPageViews) && (!doEvents))
            return;

        // get our member
        this.googleAnalytics = googleAnalytics;

        // set our inturval to log
        this.googleAnalytics.setLocalDispatchPeriod(10);

        // set the account and throttle rate
        if ((config.getGoogleAccount() == null) || (config.getGoogleAccount().isEmpty()))
            throw new IllegalStateException("No google account set in OfferConfig");
        // The account is known to be non-empty here; if it was missing, the throw above left
        // googleAnalytics set but tracker null.
        String account = config.getGoogleAccount();
        tracker = this.googleAnalytics.newTracker(account);
        // A null or zero throttle keeps the library's default sample rate; otherwise the value is
        // a percentage, so 25 samples about a quarter of hits.
        if ((config.getTelemetryThrottle() != null) && (config.getTelemetryThrottle() != 0))
        	tracker.setSampleRate(config.getTelemetryThrottle());

        // get our app name
        String appName = DeviceUtils.getApplicationName(context);
        // The app id is always the device app name, while the app name and dimension 1 use the
        // configured game name when there is one. For example, app "Puzzles" with game "Gems"
        // gives app id "Puzzles" and app name "Gems".
        tracker.setAppId(appName);
        if ((config.getGameName() != null) && (config.getGameName().length() > 0))
            appName = config.getGameName();
        tracker.setAppName(appName);

        // add to our event
        tracker.set("&cd"+String.valueOf(GAE_CUSTOM_PROPERTY_INDEX_APPNAME), appName);

        // add our app version
        String appVer = DeviceUtils.getApplicationVersion(context);
        // With no readable version, neither the dimension nor the tracker's app version is set.
        if (appVer != null)
            {
            tracker.set("&cd"+String.valueOf(GAE_CUSTOM_PROPERTY_INDEX_APPVERSION), appVer);
            tracker.setAppVersion(appVer);
            }

        // add current SDK revision
        String fullVer = Config.getSDKString();
        tracker.set("&cd"+String.valueOf(GAE_CUSTOM_PROPERTY_INDEX_SDK), fullVer);

        // web app version
        if ((config.getWebAppVersion() != null) && (config.getWebAppVersion().length() > 0))
            tracker.set("&cd"+String.valueOf(GAE_CUSTOM_PROPERTY_INDEX_WEBAPPVERSION), config.getWebAppVersion());
        }

    /**
     * Active when at least one of the two Google streams is enabled.
     */
    public boolean isActivatedByOfferConfig(OfferConfig config)
        {
        if (config.telemetryStreamsGoogleEventsEnabled())
            return true;
        if (config.telemetryStreamsGooglePageViewsEnabled())
            return true;
        return false;
        }

    /**
     * Builds "/category/event/name/image/index" with a 1-based index. For example, offer "Foo"
     * with no image at index 0 for a display event gives "/offer/display/Foo/unknown/1".
     */
    private synchronized void logEventForOffer(Offer offer, int displayIndex, String event, String category)
        {
        // validate
        if (offer == null)
            throw new IllegalArgumentException("Null offer");
        if (displayIndex < 0)
            throw new IllegalArgumentException("Invalid index " + displayIndex);
        if ((event == null) || (event.isEmpty()))
            throw new IllegalArgumentException("Invalid event " + event);
        if ((category == null) || (category.isEmpty()))
            throw new IllegalArgumentException("Invalid category " + category);

        // merge our index
        displayIndex++;

        // build our offer name
        String offerName = "unknown";
       	// A missing name or image becomes "unknown", so the path always has five segments.
       	if (offer.getName() != null)
       	    offerName = offer.getName();

        // build our image details
        String offerImage = "unknown";
        if (offer.getImageName() != null)
            offerImage = offer.getImageName();

        // build our event path
        String eventPath = "/" + category + "/" + event + "/" + offerName + "/" + offerImage + "/" + Integer.toString(displayIndex);

        // send our pageview and event
        tracker.setScreenName(eventPath);
        // The page view takes its screen from the name set just above, so the name must be set
        // before the send and cleared after it.
        if (doPageViews)
            tracker.send(new HitBuilders.AppViewBuilder()
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, category)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, event)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME, offerName)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, offerImage)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX, Integer.toString(displayIndex))
                    .build());
        // The event value is the 1-based display index, the same number that ends the path.
        if (doEvents)
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(event)
                    .setLabel(offerName)
                    .setValue(displayIndex)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, category)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, event)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME, offerName)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, offerImage)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX, Integer.toString(displayIndex))
                    .build());

        // disable
        tracker.setScreenName(null);
        }

    private synchronized void logEventForEmbed(String action, String targetId, String embedId)
        {
        // validate
        if ((action == null) || (action.isEmpty()))
            throw new IllegalArgumentException("Invalid action parameter " + action);
        if ((embedId == null) || (embedId.isEmpty()))
            throw new IllegalArgumentException("Invalid embedSourceId parameter " + embedId);

        // build our event path
        // we might need to escape the ids
        String embedIdEscaped = null;
        String targetIdEscaped = null;
        // UTF-8 is always available in Java, so the raw-id fallback in the catch is not expected
        // to run.
        try
            {
            embedIdEscaped = URLEncoder.encode(embedId, "UTF-8");
            if (targetId != null)
                targetIdEscaped = URLEncoder.encode(targetId, "UTF-8");
            }
        catch (UnsupportedEncodingException e)
            {
            embedIdEscaped = embedId;
            targetIdEscaped = targetId;
            }

        // use the appropriate path
        String eventPath;
        // A null or empty target drops that segment and gives "/embed/action/embedId".
        if ((targetIdEscaped != null) && (!targetIdEscaped.isEmpty()))
            eventPath = "/embed/" + action + "/" + targetIdEscaped + "/" + embedIdEscaped;
        else
            eventPath = "/embed/" + action + "/" + embedIdEscaped;

        // send our pageview and event
        tracker.setScreenName(eventPath);
        if (doPageViews)
            tracker.send(new HitBuilders.AppViewBuilder()
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "embed")
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, action)
                    .build());
        // The event label uses the unescaped target id when there is one, and otherwise the
        // unescaped embed id.
        if (doEvents)
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("embed")
                    .setAction(action)
                    .setLabel(((targetIdEscaped != null) && (!targetIdEscaped.isEmpty())) ? (targetId) : (embedId))
                    .setValue(0)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "embed")
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, action)
                    .build());

        // disable
        tracker.setScreenName(null);
        }

    /**
     * Path is "/offer/conversion/sourceId/targetId"; both ids are required and go into the path
     * unescaped.
     */
    private synchronized void logEventForConversion(String sourceId, String targetId)
        {
        // validate
        if ((sourceId == null) || (sourceId.isEmpty()))
            throw new IllegalArgumentException("No source ID");
        if ((targetId == null) || (targetId.isEmpty()))
            throw new IllegalArgumentException("No target ID");

        // build our event path
        String eventPath = "/offer/conversion/" + sourceId + "/" + targetId;

        // send our pageview and event
        tracker.setScreenName(eventPath);
        if (doPageViews)
        	tracker.send(new HitBuilders.AppViewBuilder()
        		.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "offer")
        		.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, "conversion")
        		.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID, sourceId)
        		.build());
        if (doEvents)
        	tracker.send(new HitBuilders.EventBuilder()
        	    .setCategory("offer")
        	    .setAction("conversion")
        	    .setLabel(sourceId)
        	    .setValue(0)
        	    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "offer")
        	    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, "conversion")
        	    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID, sourceId)
        	    .build());

        // disable
        tracker.setScreenName(null);
        }

    /**
     * The offer wrappers below differ only in the event name passed; all of them use the "offer"
     * category.
     */
    public void logDisplayEventForOffer(Offer offer, int displayIndex)
        {
        logEventForOffer(offer, displayIndex, "display", "offer");
        }

    public void logReleaseEventForOffer(Offer offer, int displayIndex)
        {
        logEventForOffer(offer, displayIndex, "release", "offer");
        }

    public void logCloseEventForOffer(Offer offer, int displayIndex)
        {
        logEventForOffer(offer, displayIndex, "close", "offer");
        }

    public void logActivateEventForOffer(Offer offer, int displayIndex)
        {
        logEventForOffer(offer, displayIndex, "activate", "offer");
        }

    public void logAppstoreOpenEventForOffer(Offer offer, int displayIndex)
        {
        logEventForOffer(offer, displayIndex, "appstoreopen", "offer");
        }

    public void logWebpageOpenEventForOffer(Offer offer, int displayIndex)
        {
        logEventForOffer(offer, displayIndex, "webpageopen", "offer");
        }

    /**
     * Interstitials have no display position, so they pass 0, which is reported as 1.
     */
    public void logInterstitialOpenEventForOffer(Offer offer)
        {
        logEventForOffer(offer, 0, "open", "interstitial");
        }

    public void logInterstitialCloseEventForOffer(Offer offer)
        {
        logEventForOffer(offer, 0, "close", "interstitial");
        }

    public void logInterstitialClickThruEventForOffer(Offer offer)
        {
        logEventForOffer(offer, 0, "clickthru", "interstitial");
        }

    public void logDiplayEventForGUI()
        {
        // do nothing
        }

    public void logCloseEventForGUI()
        {
        // do nothing
        }

    /**
     * Saving the URL here is what allows the later activate calls; it is saved before logging, so
     * it is kept even if the logging throws.
     */
    public void logEmbedOpenForUrl(String url)
        {
        // validate
        if ((url == null) || (url.isEmpty()))
            throw new IllegalArgumentException("null url param");

        // save
        lastUsedEmbedUrl = url;

        // log
        logEventForEmbed("open", null, url);
        }

    public void logEmbedCloseForUrl(String url)
        {
        // validate
        if ((url == null) || (url.isEmpty()))
            throw new IllegalArgumentException("null url param");

        // save
        lastUsedEmbedUrl = url;

        // log
        logEventForEmbed("close", null, url);
        }

    /**
     * Reports a store activation with the game id as target. For example, game "g1" after opening
     * URL "u" gives "/embed/activatestore/g1/u".
     */
    public void logEmbedActivateForGameId(String gameId)
        {
        // validate
        if ((gameId == null) || (gameId.isEmpty()))
            throw new IllegalArgumentException("null gameId param");
        // Throws when no embed has been opened or closed since this singleton was created.
        if ((lastUsedEmbedUrl == null) || (lastUsedEmbedUrl.isEmpty()))
            throw new IllegalStateException("no saved lastUsedEmbedUrl");

        // log
        logEventForEmbed("activatestore", gameId, lastUsedEmbedUrl);
        }

    public void logEmbedActivateForUrl(String url)
        {
        // validate
        if ((url == null) || (url.isEmpty()))
            throw new IllegalArgumentException("null url param");
        if ((lastUsedEmbedUrl == null) || (lastUsedEmbedUrl.isEmpty()))
            throw new IllegalStateException("no saved lastUsedEmbedUrl");

        // log
        logEventForEmbed("activateurl", url, lastUsedEmbedUrl);
        }

    /**
     * With a null target, the path is "/embed/activatefacebook/" followed by the escaped saved
     * URL.
     */
    public void logEmbedActivateForFacebook()
        {
        // validate
        if ((lastUsedEmbedUrl == null) || (lastUsedEmbedUrl.isEmpty()))
            throw new IllegalStateException("no saved lastUsedEmbedUrl");

        // log
        logEventForEmbed("activatefacebook", null, lastUsedEmbedUrl);
        }

    public void logEmbedActivateForTwitter()
        {
        // validate
        if ((lastUsedEmbedUrl == null) || (lastUsedEmbedUrl.isEmpty()))
            throw new IllegalStateException("no saved lastUsedEmbedUrl");

        // log
        logEventForEmbed("activatetwitter", null, lastUsedEmbedUrl);
        }

    /**
     * Not sent from here; the conversion poster's session start forwards a source id to
     * logPurchaseConversionEventWithSourceId instead.
     */
    public void logSessionStartEvent()
        {
        // logged by ConversionAnalyticsPoster.logSessionStartEvent()
        }

    public void logPurchaseConversionEventWithSourceId(String sourceId)
        {
        // Reads back the "&aid" field, which holds the app id set in init, so the target is this
        // app's device name; if that name is null or empty, the helper throws.
        logEventForConversion(sourceId, tracker.get("&aid"));
        }

    /**
     * Runs off the caller's thread because reading the advertising id can block; it is
     * synchronized with the helpers that share the tracker's screen name.
     */
    @Background
    public synchronized void logAdvertisingIdAvailabilityEvent()
        {
        // check availability
        String id = uuidUtils.advertisingIdentifier();
        // A null id counts as unavailable, so the path ends in "/true" or "/false".
        Boolean available = (id != null);

        // build the event and screen
        String eventPath = "/user/availability/advertisingid/" + available.toString();
        tracker.setScreenName(eventPath);

        // events and screen
        if (doPageViews)
            tracker.send(new HitBuilders.AppViewBuilder()
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE, available.toString())
                    .build());

        if (doEvents)
            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("user")
                .setAction("availability")
                .setLabel("advertisingid")
                .setValue(0)
                .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE, available.toString())
                .build());

        // disable
        tracker.setScreenName(null);
        }

    public void flushEvents()
        {
        // Sends queued hits now instead of waiting for the 10-second local dispatch period set in
        // init.
        googleAnalytics.dispatchLocalHits();
        }
    }
