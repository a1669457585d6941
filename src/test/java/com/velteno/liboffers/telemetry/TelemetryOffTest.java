package com.velteno.liboffers.telemetry;

import static com.velteno.liboffers.StandInServerRule.runFor;
import static com.velteno.liboffers.StandInServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.RecordingListener;
import com.velteno.liboffers.StandInServerRule;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TelemetryOffTest {
    @Rule public StandInServerRule stand = new StandInServerRule();

    @Test
    public void noPosterSendsWithoutTelemetryStreams() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        OfferSession session = OfferSessionFactory.getInstance(new RecordingListener(), "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, application);
        OfferPrivateSession privateSession = OfferPrivateSession_.getInstance_(application);
        waitFor("the offers", () -> privateSession.remainingNewOffersToDisplay() == 3);

        // The list names the offers to skip, the way TelemetryTest's offer helper builds it, so of
        // the three offers only 102 is left.
        Offer playOffer = privateSession.nextOfferDataFromListUsingFilter(new ArrayList<String>(List.of("101", "104")));
        privateSession.activateOfferWithIndex(playOffer, 1);
        waitFor("the store intent", () -> shadowOf(application).getNextStartedActivity() != null);
        // Gives any posting a second to run after the store opens, so the empty checks below don't
        // pass only because nothing had been sent yet.
        runFor(1000);
        session.closeSession();

        assertEquals(List.of(), stand.requests("/conversionTracker/"));
        // With the stub analytics classes, every dispatch setting and every hit is logged under
        // this tag, so an empty list means Analytics was not used at all.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());
    }
}
