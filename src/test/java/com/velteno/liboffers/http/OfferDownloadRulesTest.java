package com.velteno.liboffers.http;

import static com.velteno.liboffers.StandInServerRule.runFor;
import static com.velteno.liboffers.StandInServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.StandInServerRule;
import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfferDownloadRulesTest {
    @Rule public StandInServerRule stand = new StandInServerRule();

    @Test
    public void failedFeedIsReportedEachTimeAndTriedThreeTimes() throws Exception {
        // The listener may be called off the test thread while waitFor reads the list, hence a
        // concurrent list.
        final List<String> failures = new CopyOnWriteArrayList<String>();
        OfferDownloadController.OfferDownloadControllerListener listener = new OfferDownloadController.OfferDownloadControllerListener() {
            public void OfferDownloaded(Offer offer) { }
            public void OfferDataUpdatedWithConfig(OfferConfig offerConfig) { }
            public void OfferDownloadControllerFailed(String reason) { failures.add(reason); }
        };

        OfferDownloadControllerImpl_.getInstance_(RuntimeEnvironment.getApplication())
                .startDownload("http://content-server.example/missing", OfferSession.StoreType.STORE_TYPE_AMAZON, listener);
        waitFor("three failures", () -> failures.size() == 3);
        // Runs on after the third failure, so a fourth attempt, if one were made, would break the
        // counts below.
        runFor(300);

        assertEquals(3, failures.size());
        assertTrue(failures.get(0), failures.get(0).contains("404"));
        // One request per try; the client connector makes no retries of its own.
        assertEquals(3, stand.requests("/missing/offers/offersfeed").size());
        // The store type goes out with the request.
        assertTrue(stand.requests("/missing/").get(0).contains("x-crystal-storetype=amazon"));
    }

    @Test
    public void restControllersStartEveryRequestFromTheirBaseUrl() {
        OfferDataRESTService feed = new OfferDataRestletServiceController();
        feed.initialiseWithURL("http://content-server.example");
        // The second download must reach the same URL; a path built onto the previous request
        // would not give the four offers again.
        for (int i = 0; i < 2; i++) {
            assertEquals(4, feed.downloadOfferData("android", "user", "com.velteno.liboffers", null, "320x470", "sdk", "googleplay").getData().getOffers().size());
        }

        ConversionRESTService tracker = new ConversionRestletServiceController();
        tracker.initialiseWithURL("http://conversion-tracker.example:8080/ConversionTracker/");
        tracker.storeEvent("id", "com.velteno.liboffers", "com.example.a");
        tracker.storeEvent("id", "com.velteno.liboffers", "com.example.b");
        // Both events land on the same path, so segments from the first call must not carry into
        // the second.
        assertEquals(List.of(
                "GET /ConversionTracker/conversionTracker/storeEvent {sourceBundleId=com.velteno.liboffers, targetBundleId=com.example.a, trackingId=id}",
                "GET /ConversionTracker/conversionTracker/storeEvent {sourceBundleId=com.velteno.liboffers, targetBundleId=com.example.b, trackingId=id}"),
                stand.requests("storeEvent"));
    }

    @Test
    public void offersAreHandedOnInTheListsOrderWhateverOrderTheirImagesFinishIn() {
        OfferDownloadControllerImpl controller = new OfferDownloadControllerImpl();
        controller.context = RuntimeEnvironment.getApplication();
        controller.cache = Cache_.getInstance_(controller.context);
        final List<Offer> downloading = new ArrayList<Offer>();
        // Image downloads are only recorded, so the test decides when, and in what order, each one
        // finishes.
        controller.offerImageDataClient = (offer, handler) -> downloading.add(offer);
        final List<Long> handedOn = new ArrayList<Long>();
        OfferDownloadController.OfferDownloadControllerListener listener = new OfferDownloadController.OfferDownloadControllerListener() {
            public void OfferDownloaded(Offer offer) { handedOn.add(offer.getId()); }
            public void OfferDataUpdatedWithConfig(OfferConfig offerConfig) { }
            public void OfferDownloadControllerFailed(String reason) { }
        };
        OfferData cached = new OfferData();
        cached.getOfferConfig().setRotationAlgorithm("ORDERED_LIST");
        for (long id = 101; id <= 104; id++) {
            Offer offer = new Offer();
            offer.setId(id);
            offer.setType("weblink");
            cached.getOffers().add(offer);
        }
        // With ORDERED_LIST, the expected hand-on order is this list's: 101, 102, 103, 104.
        controller.cache.replaceCacheItemForId("offerdata", cached, cached.getOfferConfig().defaultExpiryDate());

        controller.startDownload("http://content-server.example", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, listener);
        assertEquals(4, downloading.size());
        // Images finish from last to first. Nothing is handed on until 101 finishes; then every
        // ready offer goes at once, in list order. 103 has no image, so it is left out without
        // holding back 104.
        for (int i = 3; i >= 0; i--) {
            Offer offer = downloading.get(i);
            offer.setBitmapData(offer.getId() == 103 ? null : new byte[] {1});
            controller.downloadFinished(offer.getBitmapData() != null, offer, false);
            assertEquals(i == 0 ? List.of(101L, 102L, 104L) : List.of(), handedOn);
        }
    }

    @Test
    public void weightedRandomRotationKeepsEveryOffer() {
        OfferData data = new OfferData();
        data.getOfferConfig().setRotationAlgorithm("WEIGHTED_RANDOM");
        List<Offer> offers = new ArrayList<Offer>();
        for (long id = 1; id <= 5; id++) {
            Offer offer = new Offer();
            offer.setId(id);
            // Offer 3 has no weight and the rest have small ones; the shuffle must keep all five,
            // none lost or doubled.
            offer.setWeightedPriority(id == 3 ? null : 0.01 * id);
            offers.add(offer);
        }
        data.setOffers(new ArrayList<Offer>(offers));

        OfferDownloadControllerImpl_.getInstance_(RuntimeEnvironment.getApplication()).shuffleOfferDataWithListProvider(data);

        assertEquals(5, data.getOffers().size());
        assertTrue(data.getOffers().containsAll(offers));
    }
}
