/*
 * Reads and drives the running bubble scene from a test. read queues a task on the GL view's
 * thread, which walks the Scenegraph's private node list by reflection and copies each bubble
 * node's offer id, state-machine state and position into plain objects. The calling thread waits
 * up to five seconds and rethrows any failure from the task. findController searches the
 * Activity's view tree, giveSurface makes the surface calls, and tap turns a scene point into
 * touch events, so tests call them in that order.
 */
package com.velteno.liboffers.gui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The running scene, read on the GL thread: each node's type, and each bubble's offer, state and position. */
public class GuiScene {
    public final List<String> nodeTypes = new ArrayList<String>();
    public final List<Bubble> bubbles = new ArrayList<Bubble>();

    public static class Bubble {
        public String offerId;
        public String state;
        /**
         * A copy taken when read, so later moves of the node do not change it.
         */
        public PointF position;

        @Override
        public String toString() {
            return offerId + " " + state + " " + position;
        }
    }

    public static GuiScene read(OpenGLView view) throws Exception {
        final GuiScene scene = new GuiScene();
        // The one-element array lets the lambda hand its exception back to the waiting thread.
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The walk runs as an event on the GL thread, so it does not interleave with other work
        // queued there.
        view.queueEvent(() -> {
            try {
                @SuppressWarnings("unchecked")
                List<SceneNode> nodes = (List<SceneNode>) field(Scenegraph.getInstance(), "nodes");
                for (SceneNode node : nodes) {
                    scene.nodeTypes.add(node.getClass().getSimpleName());
                    if (node instanceof BubbleNodeOpenGLImpl) {
                        Bubble bubble = new Bubble();
                        bubble.offerId = ((Offer) field(node, "offer")).getId().toString();
                        // The state is the state machine's private currentState string, such as
                        // floating or corner, which tests compare against.
                        bubble.state = (String) field((StateMachine) field(node, "stateMachine"), "currentState");
                        bubble.position = new PointF(node.position().x, node.position().y);
                        scene.bubbles.add(bubble);
                    }
                }
            } catch (Exception e) {
                failure[0] = e;
            }
            // Counted down after a caught failure too, so the caller does not wait out the five
            // seconds for a task that threw.
            done.countDown();
        });
        // If the task has not run within five seconds, the read fails instead of hanging.
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the GL thread did not run");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return scene;
    }

    /**
     * Linear search that returns null when no bubble has the offer id; tests use this to see that
     * a bubble has left.
     */
    public Bubble bubble(String offerId) {
        for (Bubble bubble : bubbles) {
            if (bubble.offerId.equals(offerId)) {
                return bubble;
            }
        }
        return null;
    }

    /** Offer ids of the bubbles in the state, sorted. */
    public List<String> idsInState(String state) {
        List<String> ids = new ArrayList<String>();
        for (Bubble bubble : bubbles) {
            if (bubble.state.equals(state)) {
                ids.add(bubble.offerId);
            }
        }
        // Sorted so that assertions can compare against lists such as [101, 102] whatever the node
        // order is.
        Collections.sort(ids);
        return ids;
    }

    /** The bubble view controller that the library added to the Activity, or null. */
    public static BubbleViewControllerOpenGLImpl findController(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree that returns the first controller found, or null if
     * there is none.
     */
    private static BubbleViewControllerOpenGLImpl find(View view) {
        if (view instanceof BubbleViewControllerOpenGLImpl) {
            return (BubbleViewControllerOpenGLImpl) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BubbleViewControllerOpenGLImpl found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Gives the bubble view its surface, the size of the controller: the window system's part. */
    public static void giveSurface(BubbleViewControllerOpenGLImpl controller) {
        OpenGLView view = controller.getOpenGLView();
        view.surfaceCreated(view.getHolder());
        // Reports the controller's laid-out width and height as the surface size.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, controller.getWidth(), controller.getHeight());
    }

    /** Taps the screen where a scene point (origin bottom left) is: the player's part. */
    public static void tap(BubbleViewControllerOpenGLImpl controller, PointF scenePoint) {
        // Scene y grows upward and screen y grows downward, so y is flipped against the screen
        // height. For example, on a screen 800 high, scene y 100 is touched at screen y 700.
        float y = DeviceUtils.screenbounds(controller.getContext()).height() - scenePoint.y;
        long down = SystemClock.uptimeMillis();
        // Both events share the down time, and the up is stamped 50 ms later at the same point,
        // making a short tap.
        controller.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, scenePoint.x, y, 0));
        controller.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, scenePoint.x, y, 0));
    }

    /**
     * getDeclaredField searches only the target's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Override
    public String toString() {
        return nodeTypes + " " + bubbles;
    }
}
