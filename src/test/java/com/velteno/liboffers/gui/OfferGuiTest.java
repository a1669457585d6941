/*
 * Drives the bubble GUI end to end with the three-offer default feed. Before each test, a plain
 * Activity gets a session and the UI in the bottom-right corner, and activate waits until two
 * bubbles float and one sits in the corner. After each test, the UI is deactivated, its inactivity
 * is awaited, and only then is the session closed. Tests read and tap the scene through GuiScene
 * and count callbacks with RecordingListener, so each one starts from that settled scene.
 */
package com.velteno.liboffers.gui;

import static com.velteno.liboffers.StandInServerRule.runFor;
import static com.velteno.liboffers.StandInServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.RecordingListener;
import com.velteno.liboffers.StandInServerRule;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewControllerBroadcastReceiver;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OfferGuiTest {
    /**
     * Only stubs/data is served, and its feed gives the three offers awaited below.
     */
    @Rule public StandInServerRule stand = new StandInServerRule();

    private final RecordingListener listener = new RecordingListener();
    private Activity activity;
    private OfferSession session;
    private OfferPrivateSession privateSession;
    private BubbleViewControllerOpenGLImpl controller;

    @Before
    public void activateOverActivity() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        session = OfferSessionFactory.getInstance(listener, "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, activity);
        privateSession = OfferPrivateSession_.getInstance_(activity);
        // Activation waits for all three offers, so the release starts from a full list.
        waitFor("offers", () -> privateSession.remainingNewOffersToDisplay() == 3);
        activate(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT);
    }

    @After
    public void closeSession() throws Exception {
        session.deactivateUI();
        // The session is closed only after the UI reports that it is inactive.
        waitFor("the UI to be inactive", () -> !privateSession.isUIActive());
        session.closeSession();
    }

    /** Activates the UI, plays the window system's part for the bubble view and waits for the releases. */
    private void activate(OfferSession.OffersCorner corner) throws Exception {
        session.activateUIOverActivity(activity, corner, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        // Lets queued main-looper work add the controller before the search for it.
        runFor(100);
        controller = GuiScene.findController(activity);
        GuiScene.giveSurface(controller);
        // Waiting on states rather than a fixed time keeps activate independent of how fast
        // bubbles are released.
        waitFor("two floating bubbles and one in the corner", () -> {
            GuiScene scene = scene();
            return scene.idsInState("floating").size() == 2 && scene.idsInState("corner").size() == 1;
        });
    }

    private int registeredReceivers(Class<?> receiverClass) throws Exception {
        // LocalBroadcastManager's receiver map is private and is read by reflection; its keys are
        // the registered receivers.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        int count = 0;
        for (Object receiver : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(activity))).keySet()) {
            if (receiverClass.isInstance(receiver)) {
                count++;
            }
        }
        return count;
    }

    private GuiScene scene() throws Exception {
        return GuiScene.read(controller.getOpenGLView());
    }

    private void tap(PointF scenePoint) {
        GuiScene.tap(controller, scenePoint);
    }

    private Intent nextStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        // Polls until some activity is started; getNextStartedActivity removes each intent it
        // returns, so two calls in a row give two separate starts.
        waitFor("an activity to be started", () -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void bubblesAreReleasedAndTappedOffersOpen() throws Exception {
        GuiScene scene = scene();
        assertEquals(List.of("101", "102"), scene.idsInState("floating"));
        assertEquals(List.of("104"), scene.idsInState("corner"));
        assertTrue(scene.nodeTypes.toString(), scene.nodeTypes.contains("BadgeNodeOpenGLImpl"));
        assertTrue(privateSession.hasOfferBeenDisplayed("101") && privateSession.hasOfferBeenDisplayed("102"));
        // One activation gives one offersReleased; deactivatedUiCanBeActivatedAgain expects two
        // after a second activation.
        assertEquals(1, listener.count("offersReleased"));

        // Tapping offer 101 first shows a dialog, and only pressing OK starts the VIEW intent.
        tap(scene().bubble("101").position);
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open Web Page", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://offers-web.example/promo/101", browser.getDataString());

        // Offer 102 is expected to start its store intent directly, without waiting for a dialog.
        tap(scene().bubble("102").position);
        assertEquals("market://details?id=com.example.playgame", nextStartedActivity().getDataString());
        // Both tapped bubbles must leave the scene; the untapped corner bubble is not checked
        // here.
        waitFor("the tapped bubbles to leave", () -> scene().bubble("101") == null && scene().bubble("102") == null);
    }

    @Test
    public void greyBackgroundFadesInAndSettlesOnItsTarget() throws Exception {
        OpenGLView view = controller.getOpenGLView();
        // Waits until the background layer is on and its colour has stopped changing, then reads
        // the private current colour.
        waitFor("the grey background to settle", () -> view.isBackgroundLayerEnabled() && !view.hasBackgroundColourChanged());
        Field current = OpenGLView.class.getDeclaredField("currentBackgroundColour");
        current.setAccessible(true);
        // Half-transparent black, with alpha 128 of 255 and no red, green or blue.
        assertEquals(Color.argb(128, 0, 0, 0), current.get(view));
    }

    @Test
    public void secondActivationWhileActiveChangesNothing() throws Exception {
        BubbleViewControllerOpenGLImpl first = controller;
        // Uses a different corner and frame interval, neither of which may replace the controller
        // or the bubbles.
        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_TOP_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH);
        runFor(500);

        assertSame(first, GuiScene.findController(activity));
        assertEquals(3, scene().bubbles.size());
    }

    @Test
    public void tapOnTheBackgroundDismissesTheFloatingBubbles() throws Exception {
        // Mid-width, 300 below the scene's bottom edge; after the flip in GuiScene.tap, this is
        // screen y equal to the height plus 300.
        PointF away = new PointF(controller.getWidth() / 2f, -300);
        for (GuiScene.Bubble bubble : scene().bubbles) {
            // Requires that no bubble's position lies within 200 of the tap point, so the tap hits
            // the background.
            assertFalse(bubble.toString(), Math.hypot(bubble.position.x - away.x, bubble.position.y - away.y) < 200);
        }
        tap(away);

        // The background tap must report offersClosed exactly once.
        waitFor("offersClosed", () -> listener.count("offersClosed") == 1);
        waitFor("the floating bubbles to go", () -> scene().idsInState("floating").isEmpty());
        // Corner bubble 104 stays after the floating bubbles have gone.
        assertNotNull(scene().bubble("104"));
    }

    @Test
    public void deactivatedUiCanBeActivatedAgain() throws Exception {
        session.deactivateUI();
        waitFor("the UI to be inactive", () -> !privateSession.isUIActive());
        // After deactivation, no controller is left in the view tree and none of its broadcast
        // receivers are still registered.
        assertEquals(null, GuiScene.findController(activity));
        assertEquals("controller receivers left registered", 0, registeredReceivers(BubbleViewControllerBroadcastReceiver.class));

        // Uses a new corner, while activate waits for the same scene of two floating bubbles and
        // one in the corner.
        activate(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT);
        runFor(500);

        // The second activation's release adds a second offersReleased.
        assertEquals(2, listener.count("offersReleased"));
    }

    @Test
    public void restoredStateReachesTheGui() throws Exception {
        Bundle saved = new Bundle();
        // Keys the session reads from a saved bundle; the corner, frame interval and update method
        // are stored as enum ordinals.
        saved.putBoolean("offerUIWasActive", true);
        saved.putInt("offerUICorner", OfferSession.OffersCorner.OFFERS_CORNER_TOP_LEFT.ordinal());
        saved.putInt("offerUIFrameInterval", OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW.ordinal());
        saved.putInt("offerUIUpdateMethod", OfferSession.OffersUpdateMethod.TIMER.ordinal());

        // Restoring top-left and then saving must write top-left back, which shows that the
        // restored state reached the GUI.
        session.onRestoreInstanceState(activity, saved);
        Bundle out = new Bundle();
        session.onSaveInstanceState(activity, out);

        assertEquals(OfferSession.OffersCorner.OFFERS_CORNER_TOP_LEFT.ordinal(), out.getInt("offerUICorner"));
    }
}
