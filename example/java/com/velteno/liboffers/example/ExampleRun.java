/*
 * Runs in stages, each waiting on the one before. First the main looper is stepped until the
 * controller exists. Then the scene is read sixty times to log state changes. Then comes one tap,
 * followed by polls for the dialog and for the started browser intent. Two fields carry state
 * across the stages: bubbleStates holds the last state seen for each offer id, and floatingOrder
 * holds the order in which offers first floated, which decides the bubble to tap.
 */
package com.velteno.liboffers.example;

import static com.velteno.liboffers.StandInServerRule.runFor;
import static com.velteno.liboffers.StandInServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.velteno.liboffers.StandInServerRule;
import com.velteno.liboffers.gui.GuiScene;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric, the host here: it starts the stand-in offers server
 * (with the feed that turns telemetry on), builds the Activity, gives the bubble view its surface
 * (the window system's part), lets the library's own timer run the frames, taps the first floating bubble and presses OK in the
 * dialog (the player's part), then finishes the Activity. It prints what happens as it happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Adds src/test/resources/telemetry to the server's data folders, ahead of stubs/data.
     */
    @Rule public StandInServerRule stand = new StandInServerRule("telemetry");

    private final Map<String, String> bubbleStates = new HashMap<String, String>();
    private final List<String> floatingOrder = new ArrayList<String>();

    @Test
    public void run() throws Exception {
        // Replaces Robolectric's log sink and keeps lines by prefix. For example, an info line
        // with tag ExampleGame prints as I/ExampleGame and passes, while a debug line with the
        // same tag is dropped.
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.startsWith("I/" + ExampleGameActivity.LOG_TAG) || line.startsWith("I/GoogleAnalytics: Hit") || line.startsWith("I/Offers")) {
                    super.println(line);
                }
            }
        };
        // setup() takes the Activity through create, start and resume, so the session and its UI
        // request exist once it returns. The 100 ms after it let queued main-looper work add the
        // controller view.
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        runFor(100);
        BubbleViewControllerOpenGLImpl controller = GuiScene.findController(game.get());
        // Robolectric makes no real surface, so the surface callbacks a window system would make
        // are played here.
        GuiScene.giveSurface(controller);

        // Sixty rounds of 100 ms cover about six seconds. Every round logs state changes, and
        // rounds 10, 20 and so on up to 60 also print the whole bubble list.
        for (int frame = 1; frame <= 60; frame++) {
            runFor(100);
            GuiScene scene = GuiScene.read(controller.getOpenGLView());
            printBubbleStates(scene);
            if (frame % 10 == 0) {
                System.out.println("[scene] " + scene.bubbles);
            }
        }

        GuiScene scene = GuiScene.read(controller.getOpenGLView());
        // Picks the earliest offer to have floated that is still floating now; get() throws if
        // none is floating, which ends the run.
        GuiScene.Bubble first = floatingOrder.stream().map(scene::bubble)
                .filter(bubble -> bubble != null && bubble.state.equals("floating")).findFirst().get();
        System.out.println("[player] taps bubble " + first.offerId + " at " + first.position);
        GuiScene.tap(controller, first.position);
        // State changes keep being logged while waiting, so bubbles reacting to the tap appear in
        // order.
        waitFor("the dialog", () -> {
            printBubbleStates(GuiScene.read(controller.getOpenGLView()));
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        System.out.println("[player] presses OK");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        // The lambda stores the intent it polls because getNextStartedActivity removes the intent
        // from Robolectric's queue, and a second call would not return it.
        waitFor("the browser intent", () -> (started[0] = shadowOf(game.get().getApplication()).getNextStartedActivity()) != null);
        System.out.println("[intent] " + started[0].getAction() + " " + started[0].getDataString());

        runFor(1500);
        printBubbleStates(GuiScene.read(controller.getOpenGLView()));
        // Pause, stop and destroy lead to onDestroy, which closes the session.
        game.pause().stop().destroy();
    }

    private void printBubbleStates(GuiScene scene) {
        for (GuiScene.Bubble bubble : scene.bubbles) {
            // Map.put returns the previous state, or null for an unseen offer; a state never
            // equals null, so a first sighting always prints.
            if (!bubble.state.equals(bubbleStates.put(bubble.offerId, bubble.state))) {
                System.out.println("[bubble " + bubble.offerId + "] " + bubble.state + " at " + bubble.position);
                // An offer is recorded only the first time it floats, so a bubble that floats
                // again keeps its earlier place.
                if (bubble.state.equals("floating") && !floatingOrder.contains(bubble.offerId)) {
                    floatingOrder.add(bubble.offerId);
                }
            }
        }
    }
}
