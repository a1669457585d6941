package com.velteno.liboffers.http;

import static com.velteno.liboffers.StandInServerRule.runFor;
import static com.velteno.liboffers.StandInServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.StandInServerRule;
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
        final List<String> failures = new CopyOnWriteArrayList<String>();
        OfferDownloadController.OfferDownloadControllerListener listener = new OfferDownloadController.OfferDownloadControllerListener() {
            public void OfferDownloaded(Offer offer) { }
            public void OfferDataUpdatedWithConfig(OfferConfig offerConfig) { }
            public void OfferDownloadControllerFailed(String reason) { failures.add(reason); }
        };

        OfferDownloadControllerImpl_.getInstance_(RuntimeEnvironment.getApplication())
                .startDownload("http://content-server.example/missing", OfferSession.StoreType.STORE_TYPE_AMAZON, listener);
        waitFor("three failures", () -> failures.size() == 3);
        runFor(300);

        assertEquals(3, failures.size());
        assertTrue(failures.get(0), failures.get(0).contains("404"));
        assertEquals(3, stand.requests("/missing/offers/offersfeed").size());
        assertTrue(stand.requests("/missing/").get(0).contains("x-crystal-storetype=amazon"));
    }

    @Test
    public void weightedRandomRotationKeepsEveryOffer() {
        OfferData data = new OfferData();
        data.getOfferConfig().setRotationAlgorithm("WEIGHTED_RANDOM");
        List<Offer> offers = new ArrayList<Offer>();
        for (long id = 1; id <= 5; id++) {
            Offer offer = new Offer();
            offer.setId(id);
            offer.setWeightedPriority(id == 3 ? null : 0.01 * id);
            offers.add(offer);
        }
        data.setOffers(new ArrayList<Offer>(offers));

        OfferDownloadControllerImpl_.getInstance_(RuntimeEnvironment.getApplication()).shuffleOfferDataWithListProvider(data);

        assertEquals(5, data.getOffers().size());
        assertTrue(data.getOffers().containsAll(offers));
    }
}
