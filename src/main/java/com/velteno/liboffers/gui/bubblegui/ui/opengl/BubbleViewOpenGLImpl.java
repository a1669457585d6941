package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

/**
 * Routes touches to the scenegraph node under the finger; the node is held only weakly, so it is
 * dropped once nothing else keeps it.
 */
public class BubbleViewOpenGLImpl extends OpenGLView implements BubbleView, GestureDetector.OnGestureListener {
    private static final String LOG_TAG = "BubbleView";

    private GestureDetector gestureDetector;
    /**
     * Starts empty so getCurrentNodeHit never needs a null check on the reference itself.
     */
    private WeakReference<SceneNode> nodeHit = new WeakReference<>(null);

    public BubbleViewOpenGLImpl(Context context) {
        super(context);
    }

    public BubbleViewOpenGLImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialise() {
        super.initialise();
        // Must run before any touch arrives, since onTouchEvent feeds every event to this detector
        // without a null check.
        gestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Called immediately on a touch event
     * Used to intercept events before they are processed by child views (i.e. the glsurfaceview)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result;
        int action = event.getAction();
        // Only a down event can claim a new gesture; later events of the stream are intercepted
        // just while a node is still held.
        if (action == MotionEvent.ACTION_DOWN) {
            result = shouldProcessEvent(event);
        } else if (getCurrentNodeHit() != null) {
            result = true;
        } else {
            result = false;
        }
        OffersLog.d(LOG_TAG, "onInterceptTouchEvent: " + result, false);

        return result;
    }

    /**
     * @param event The motion event received from the input system
     * @return True if the event should be processed, false otherwise
     */
    private boolean shouldProcessEvent(MotionEvent event) {
        OffersLog.d(LOG_TAG, "shouldProcessEvent: " + event, false);

        boolean result = false;
        // Uses view-local coordinates, so the scenegraph is expected to share this view's
        // coordinate space.
        PointF point = new PointF(event.getX(), event.getY());

        /* Query for a node hit */

        SceneNode node = Scenegraph.getInstance().pointCollision(point);
        if (node != null) {
            SceneNode currentNode = getCurrentNodeHit();
            // A held node is replaced only while the new point still hits it; otherwise the
            // earlier node keeps the touch.
            if (currentNode == null) {
                /* If our current node pointer is null, set it for this node */
                nodeHit = new WeakReference<>(node);
            } else if (currentNode != node) {
                /* Otherwise only re-assign the node pointer if a point intersects with the current node */
                boolean touchingPreviousNode = currentNode.hitTest(point);

                if (touchingPreviousNode) {
                    nodeHit = new WeakReference<>(node);
                }
            }
            result = true;
        } else if (backgroundLayerEnabled && backgroundLayerActive) {
            // Local broadcast, so only receivers in this process registered for this action see
            // it.
            Intent i = new Intent("dismissoffers");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
            result = true;
        }

        return result;
    }

    /**
     * Called when an event is propagated from the child views (e.g. the Glsurfaceview)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OffersLog.d(LOG_TAG, "onTouchEvent: " + event, false);

        /* Process the event with gesture detector before dispatching it to the node being touched */

        gestureDetector.onTouchEvent(event);
        // The detector has already seen the event, so gestures are still detected even when the
        // event is not dispatched to a node.
        if (getCurrentNodeHit() == null) {
            /* Completely ignore this event and propagate up if there is no node hit and the background layer is inactive */
            if (backgroundLayerEnabled && backgroundLayerActive) {
                OffersLog.d(LOG_TAG, "onTouchEvent - no nodes being interacted with but background active", false);

                // Returning true keeps the rest of the stream coming to this view, so later events
                // land here too.
                return true;
            } else {
                OffersLog.d(LOG_TAG, "no nodes being interacted with and background inactive");

                return false;
            }
        }

        /* Dispatch the event to the node being touched */

        int action = event.getAction();

        OffersLog.d(LOG_TAG, "processing action: " + action, false);

        // Pointer-down and pointer-up of extra fingers compare unequal to these raw actions and
        // are not forwarded.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchesBegan(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchesMoved(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                touchesCancelled(event);
                break;
            case MotionEvent.ACTION_UP:
                touchesEnded(event);
                break;
        }

        return true;
    }

    /* Touch events */

    private void touchesBegan(MotionEvent event) {
        OffersLog.d(LOG_TAG, "touchesBegan: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();
        // Nodes that do not implement TouchEvents still claim the touch but receive no touch
        // callbacks.
        if (node != null && node instanceof TouchEvents) {
            TouchEvents touchObj = (TouchEvents) node;
            touchObj.touchesBegan(event, this);
        }
    }

    private void touchesMoved(MotionEvent event) {
        OffersLog.d(LOG_TAG, "touchesMoved: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();
        if (node != null && node instanceof TouchEvents) {
            TouchEvents touchObj = (TouchEvents) node;
            touchObj.touchesMoved(event, this);
        }
    }

    private void touchesCancelled(MotionEvent event) {
        OffersLog.d(LOG_TAG, "touchesCancelled: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();
        // The hit is cleared even for nodes without TouchEvents, so the next down starts a fresh
        // hit test.
        if (node != null) {
            if (node instanceof TouchEvents) {
                TouchEvents touchObj = (TouchEvents) node;
                touchObj.touchesCancelled(event, this);
            }

            // Clear the node hit to avoid issues with later hits being corrupted
            // by this previous node pointer
            nodeHit = new WeakReference<>(null);
        }
    }

    private void touchesEnded(MotionEvent event) {
        OffersLog.d(LOG_TAG, "touchesEnded: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();
        // After up the held node is gone; any gesture callback that fires later finds no node.
        if (node != null) {
            if (node instanceof TouchEvents) {
                TouchEvents touchObj = (TouchEvents) node;
                touchObj.touchesEnded(event, this);
            }

            // Clear the node hit to avoid issues with later hits being corrupted
            // by this previous node pointer
            nodeHit = new WeakReference<>(null);
        }
    }

    /* Gesture events - sometimes these are a combination of Touch events above, they are not
    necessarily called in strict order */

    @Override
    public boolean onDown(MotionEvent event) {
        OffersLog.d(LOG_TAG, "onDown: " + event.toString(), false);

        // Returning true on down is required, or the detector reports no scroll, fling or tap for
        // the stream.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
                           float velocityX, float velocityY) {
        OffersLog.d(LOG_TAG, "onFling: " + event1.toString() + event2.toString(), false);

        SceneNode node = getCurrentNodeHit();
        // Flings reach no node; only scrolls and single taps are forwarded.
        if (node != null && node instanceof GestureEvents) {
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        OffersLog.d(LOG_TAG, "onLongPress: " + event.toString(), false);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        OffersLog.d(LOG_TAG, "onScroll: " + e1.toString() + e2.toString(), false);

        SceneNode node = getCurrentNodeHit();
        if (node != null && node instanceof GestureEvents) {
            GestureEvents gestureObj = (GestureEvents) node;
            // The distances are those of the last step, not the total since e1.
            gestureObj.gestureRecognized(new PanGestureRecognizer(e1, e2, distanceX, distanceY));
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        OffersLog.d(LOG_TAG, "onShowPress: " + e.toString(), false);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        OffersLog.d(LOG_TAG, "onSingleTapUp: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();
        // Runs inside gestureDetector.onTouchEvent, before touchesEnded clears the node, so the
        // tapped node still receives it.
        if (node != null && node instanceof GestureEvents) {
            GestureEvents gestureObj = (GestureEvents) node;
            gestureObj.gestureRecognized(new TapGestureRecognizer(event));
        }

        return true;
    }

    /* Helper methods */

    private SceneNode getCurrentNodeHit() {
        return nodeHit.get();
    }
}
