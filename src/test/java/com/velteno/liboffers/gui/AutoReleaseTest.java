/*
 * Checks that with a one-offer feed the bubble UI releases that offer and then lets the main
 * looper go idle instead of keeping it busy. The test waits for the offer, activates the UI, gives
 * the view its surface, and runs for three seconds. In each 20 ms pass, due work must drain within
 * a thousand tasks. At the end, offer 101 must be the only floating bubble.
 */
package com.velteno.liboffers.gui;

import static com.velteno.liboffers.StandInServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.RecordingListener;
import com.velteno.liboffers.StandInServerRule;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AutoReleaseTest {
    /**
     * Serves src/test/resources/oneoffer in addition to stubs/data.
     */
    @Rule public StandInServerRule oneOffer = new StandInServerRule("oneoffer");

    /** Runs the main looper for the given time, failing if its due work never runs out. */
    private static void runWhileTheMainLooperSettles(long millis) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Unlike StandInServerRule.step, this only advances the clock and then runs due tasks
            // one at a time. A task that keeps reposting itself without delay is therefore counted
            // instead of looping unseen.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            for (int tasks = 0; !looper.isIdle(); tasks++) {
                // A thousand tasks within one 20 ms slice is treated as work that never settles.
                assertTrue("the main looper is kept busy", tasks < 1000);
                looper.runOneTask();
            }
        }
    }

    @Test
    public void autoReleaseStopsWhenNoOfferIsLeftToRelease() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfferSession session = OfferSessionFactory.getInstance(new RecordingListener(), "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, activity);
        OfferPrivateSession privateSession = OfferPrivateSession_.getInstance_(activity);
        // The UI is activated only after the offer is counted, so there is one offer to release.
        waitFor("the offer", () -> privateSession.remainingNewOffersToDisplay() == 1);

        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        runWhileTheMainLooperSettles(100);
        BubbleViewControllerOpenGLImpl controller = GuiScene.findController(activity);
        GuiScene.giveSurface(controller);
        runWhileTheMainLooperSettles(3000);

        assertEquals(List.of("101"), GuiScene.read(controller.getOpenGLView()).idsInState("floating"));
        session.closeSession();
    }
}
