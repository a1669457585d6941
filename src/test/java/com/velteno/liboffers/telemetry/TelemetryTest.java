package com.velteno.liboffers.telemetry;

import static com.velteno.liboffers.StandInServerRule.runFor;
import static com.velteno.liboffers.StandInServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.RecordingListener;
import com.velteno.liboffers.StandInServerRule;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;
import com.velteno.liboffers.utils.AnnotationUtils;
import com.velteno.liboffers.utils.UuidUtils_;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    @Rule public StandInServerRule telemetryFeed = new StandInServerRule("telemetry");

    private final Application application = RuntimeEnvironment.getApplication();
    private OfferSession session;

    @Before
    public void newInstall() {
        // The singleton posters keep the context of the test that made them; this test is a new install.
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(null, ConversionAnalyticsPoster_.class);
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(null, GoogleAnalyticsPoster_.class);
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(null, UuidUtils_.class);
    }

    /**
     * Closes only the session that startSession stored last, so a test that opens two sessions
     * closes the first one itself.
     */
    @After
    public void closeSession() {
        session.closeSession();
    }

    private OfferPrivateSession startSession() throws Exception {
        session = OfferSessionFactory.getInstance(new RecordingListener(), "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, application);
        final OfferPrivateSession privateSession = OfferPrivateSession_.getInstance_(application);
        waitFor("the offers", () -> privateSession.remainingNewOffersToDisplay() == 3);
        return privateSession;
    }

    private Offer offer(OfferPrivateSession privateSession, String id) {
        // Copied because a List.of list is immutable and remove on it would throw; id "102" leaves
        // ["101", "104"], which filters out all but 102, and an id outside the three removes
        // nothing.
        ArrayList<String> others = new ArrayList<String>(List.of("101", "102", "104"));
        others.remove(id);
        return privateSession.nextOfferDataFromListUsingFilter(others);
    }

    private static List<String> hits() {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            // Keeps only the sent hits and drops the dispatch messages; each hit is a TreeMap's
            // text such as "Hit {&ea=conversion, &t=event, &tid=…}", so tests can match key=value
            // substrings.
            if (item.msg.startsWith("Hit ")) {
                hits.add(item.msg);
            }
        }
        return hits;
    }

    @Test
    public void sessionStartAndStoreOpenReachTheTrackers() throws Exception {
        // A game with its own Application class still reports its package as the bundle id.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.name = "com.velteno.liboffers.GameApplication";
        OfferPrivateSession privateSession = startSession();
        // hits() is rebuilt from the log on each poll, so this waits until some sent hit carries
        // custom dimension 12 with that value.
        waitFor("the purchase-conversion hit", () -> hits().toString().contains("&cd12=com.example.referrer"));

        List<String> starts = telemetryFeed.requests("/conversionTracker/startEvent");
        assertEquals(1, starts.size());
        // The stub gives one random id per process, so this is the same id the library read and
        // sent.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(application).getId();
        assertTrue(starts.get(0), starts.get(0).contains("trackingId=" + adId));
        // The trailing ", " ends the match at the value, so the Application class name set above,
        // com.velteno.liboffers.GameApplication, would fail it; the check relies on trackingId
        // sorting after targetBundleId in the logged parameters.
        assertTrue(starts.get(0), starts.get(0).contains("targetBundleId=com.velteno.liboffers, "));
        assertTrue(hits().toString(), hits().toString().contains("&ea=conversion"));

        privateSession.activateOfferWithIndex(offer(privateSession, "102"), 1);
        waitFor("the store event", () -> !telemetryFeed.requests("/conversionTracker/storeEvent").isEmpty());
        String store = telemetryFeed.requests("/conversionTracker/storeEvent").get(0);
        assertTrue(store, store.contains("targetBundleId=com.example.playgame"));
        // Same trailing check: targetBundleId sorts after sourceBundleId, so a ", " follows the
        // value here too.
        assertTrue(store, store.contains("sourceBundleId=com.velteno.liboffers, "));
        assertTrue(store, store.contains("trackingId=" + adId));
        assertTrue(hits().toString(), hits().toString().contains("&ea=appstoreopen"));
    }

    @Test
    public void sessionStartIsPostedOncePerInstall() throws Exception {
        startSession();
        waitFor("the start event", () -> telemetryFeed.requests("/conversionTracker/startEvent").size() == 1);
        session.closeSession();

        startSession();
        // Gives the second session a second to post, so the count below cannot stay 1 only because
        // a repeat post had not arrived yet.
        runFor(1000);

        assertEquals(1, telemetryFeed.requests("/conversionTracker/startEvent").size());
    }
}
