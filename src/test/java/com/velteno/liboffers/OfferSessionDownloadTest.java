/*
 * Checks the download path against the test server. A session from the factory fetches the feed
 * once and one icon per offer, and the private session then hands out the offers that are ready.
 * startSession blocks until three offers are counted as new and three are ready, which the
 * assertions rely on. The @After closes any session a test made, and the last test shows that a
 * session opened after closing refills its list without new requests.
 */
package com.velteno.liboffers;

import static com.velteno.liboffers.StandInServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfferSessionDownloadTest {
    /**
     * No extra folder is given, so only stubs/data is served.
     */
    @Rule public StandInServerRule stand = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private OfferSession session;

    /**
     * Empty callbacks; the listener is package-visible, so other tests in the package can share
     * it.
     */
    static final OfferSessionListener QUIET_LISTENER = new OfferSessionListener() {
        public void pauseDrawing() { }
        public void restartDrawing() { }
        public void offersReleased() { }
        public void offersClosed() { }
    };

    @After
    public void closeSession() {
        // session stays null when a test never starts one, as in the argument check, where every
        // call throws.
        if (session != null) {
            session.closeSession();
        }
    }

    private OfferPrivateSession startSession() throws Exception {
        session = OfferSessionFactory.getInstance(QUIET_LISTENER, "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, context);
        final OfferPrivateSession privateSession = OfferPrivateSession_.getInstance_(context);
        // Both conditions are needed: three offers counted as new is not enough until readyIds
        // also returns three, and the id assertions depend on that.
        waitFor("three offers with icons", () -> privateSession.remainingNewOffersToDisplay() == 3 && readyIds(privateSession).size() == 3);
        return privateSession;
    }

    static List<String> readyIds(OfferPrivateSession privateSession) {
        ArrayList<String> ids = new ArrayList<String>();
        // Each call passes the ids gathered so far as a filter, so every call returns a different
        // offer, and the loop ends at the first null. With 101, 102 and 104 ready, the list grows
        // from empty to [101], then [101, 102], then [101, 102, 104], and then a null ends it.
        for (Offer offer; (offer = privateSession.nextOfferDataFromListUsingFilter(ids)) != null; ) {
            ids.add(offer.getId().toString());
        }
        return ids;
    }

    @Test
    public void sessionDownloadsTheSupportedOffersWithTheirIcons() throws Exception {
        OfferPrivateSession privateSession = startSession();

        assertTrue(privateSession.offerDataAvailable());
        assertEquals(List.of("101", "102", "104"), readyIds(privateSession));
        List<String> feedRequests = stand.requests("/offers/offersfeed");
        assertEquals(1, feedRequests.size());
        String feed = feedRequests.get(0);
        // Headers are matched as name=value text inside the recorded request line.
        assertTrue(feed, feed.contains("x-crystal-storetype=googleplay"));
        assertTrue(feed, feed.contains("x-crystal-sdk=offers-2.7-445,offersapi-1.5"));
        for (String header : new String[] {"uname", "userid", "bundleid", "screensize"}) {
            assertTrue(feed, feed.contains("x-crystal-" + header + "="));
        }
        // One icon request is expected for each ready offer.
        assertEquals(3, stand.requests("/icons/").size());
    }

    @Test
    public void sessionArgumentsAreChecked() {
        // Each row is a listener and a name: a null listener, a null name and an empty name must
        // each throw IllegalArgumentException.
        for (Object[] bad : new Object[][] {{null, "default"}, {QUIET_LISTENER, null}, {QUIET_LISTENER, ""}}) {
            try {
                OfferSessionFactory.getInstance((OfferSessionListener) bad[0], (String) bad[1], OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, context);
                fail("accepted " + bad[0] + " / " + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void sessionAfterCloseFillsItsListAgainFromTheCache() throws Exception {
        startSession();
        session.closeSession();
        // Counts all requests made so far; the second session must add none to this count.
        int requests = stand.server.requests().size();

        OfferPrivateSession second = startSession();

        assertEquals(List.of("101", "102", "104"), readyIds(second));
        assertEquals("no request while the feed is cached", requests, stand.server.requests().size());
    }
}
