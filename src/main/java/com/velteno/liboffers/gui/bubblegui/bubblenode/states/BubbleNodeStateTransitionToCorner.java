/*
 * Moves a bubble toward a corner target while letting the user grab it. Entering resets the
 * release flags and broadcasts showbadgenotification with the owner's hashCode and offer id. Each
 * update eases the owner toward targetPos until a pan gesture sets moved, after which the finger
 * drives the position. Gesture and touch callbacks only set flags and record the last pan delta;
 * update turns those flags into a shownextoffer broadcast and the next state name, so a release
 * takes effect on the following update.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateTransitionToCorner extends BubbleNodeStateImpl implements GestureEvents, TouchEvents {

    private String nextState;
    private PointF targetPos;
    private String offerId;
    /**
     * Mirror drag deltas on each axis; they apply to pan deltas and to the release delta.
     */
    private boolean invertedYAxis = false;
    private boolean invertedXAxis;
    /**
     * Set by the first pan gesture and not cleared in enter, so once set the easing toward the
     * corner stops for this instance.
     */
    private boolean moved;
    /**
     * Last pan delta after axis inversion; it is assigned whenever moved becomes true, which
     * touchesEnded relies on.
     */
    private PointF lastTranslation;
    private boolean releaseBubble;
    private boolean releaseBubbleWithVelocity;

    // *****************************************************************************************************************
    // METHODS
    // *****************************************************************************************************************
    /** Constructor */
    public BubbleNodeStateTransitionToCorner(SceneNode owner){
        super(owner);
    }


    // *****************************************************************************************************************
    // OVERRIDDEN METHODS
    // *****************************************************************************************************************
    // State ***********************************************************************************************************

    public void enter() {
        // Cleared on entry so a release flagged on an earlier visit does not carry over; moved is
        // kept.
        this.releaseBubble = false;
        this.releaseBubbleWithVelocity = false;
        this.nextState = null;

        // Ask UI system to show notification for this bubble
        Intent intent = new Intent("showbadgenotification");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        intent.putExtra("offerid", this.offerId);
        LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
    }

    public String update(double timestep, double nominalTimestepFactor) {
        // Update position
        if (!this.moved)
        {
            PointF position = this.owner().position();
            // Eases by 10% of the remaining distance per nominal frame, scaled by
            // nominalTimestepFactor: from x 0 toward 100 at factor 1, x goes 10, 19, 27.1 and so
            // on.
            float timeCompensatedInterpRate = 0.1f * (float)nominalTimestepFactor;
            float newPosX = position.x + (this.targetPos.x-position.x)*timeCompensatedInterpRate;
            float newPosY = position.y + (this.targetPos.y-position.y)*timeCompensatedInterpRate;

            // Check reached destination
            if ((Math.abs(newPosX - position.x)<0.005f) && (Math.abs(newPosY - position.y)<0.005f)){
                this.owner().setPosition(this.targetPos);
                this.nextState = "corner";
            }
            else
                this.owner().setPosition(new PointF(newPosX, newPosY));
        }

        // Bring up the next offer if necessary
        if (this.releaseBubble) {
            // Post a notification to bring up the next offer
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
            this.nextState = "release";
        }
        // Otherwise release on tap?
        else if (this.releaseBubbleWithVelocity) {
            // Post a notification to bring up the next offer
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
            this.nextState = "releasewithvelocity";
        }

        return this.nextState;
    }

    public void touchesBegan(MotionEvent event, View view) { }
    public void touchesMoved(MotionEvent event, View view) { }

    public void touchesCancelled(MotionEvent event, View view)
    {
    }

    public void touchesEnded(MotionEvent event, View view)
    {
        // Only a drag ends in a release; a touch with no pan changes nothing.
        if (this.moved)
        {
            PointF location = new PointF(event.getX(), event.getY());
            PointF prevLocation = new PointF(event.getX(), event.getY());
            float deltaX = location.x - prevLocation.x;
            float deltaY = location.y - prevLocation.y;
            if (this.invertedYAxis)
                deltaY = -deltaY;
            if (this.invertedXAxis)
                deltaX = -deltaX;
            // The release delta adds the last pan translation and is then halved: a last pan of
            // (10, 6) gives (5, 3), which moves the node once more and sets its direction and
            // speed.
            deltaX += this.lastTranslation.x;
            deltaY += this.lastTranslation.y;

            // Bring back in line with the rest of the node motion vectors
            deltaX *= 0.5f;
            deltaY *= 0.5f;

            PointF delta = new PointF(deltaX, deltaY);
            this.updatePositionFromTouchEvent(delta);
            this.updateDirectionAndSpeedFromTouchEvent(delta);
            this.releaseBubble = true;
        }
    }

    // GestureEvents ***************************************************************************************************
    public void gestureRecognized(GestureRecognizer gestureRecognizer)
    {
        // A tap schedules a release with velocity; a pan marks the bubble as moved and follows the
        // finger at once.
        if (gestureRecognizer instanceof TapGestureRecognizer)
            this.releaseBubbleWithVelocity = true;
        else if (gestureRecognizer instanceof PanGestureRecognizer)
        {
            this.moved = true;
            PanGestureRecognizer panGesture = (PanGestureRecognizer)gestureRecognizer;
            PointF translate = panGesture.getDelta();
            // Inversion negates the components of the point returned by getDelta in place before
            // it is stored.
            if (this.invertedYAxis)
                translate.y = -translate.y;
            if (this.invertedXAxis)
                translate.x = -translate.x;

            this.lastTranslation = translate;

            // Update the node's position in this frame
            this.updatePositionFromTouchEvent(translate);
        }
    }

    private void updatePositionFromTouchEvent(PointF delta)
    {
        float xpos = this.owner().position().x + delta.x;
        float ypos = this.owner().position().y + delta.y;
        this.owner().setPosition(new PointF(xpos, ypos));
    }

    private void updateDirectionAndSpeedFromTouchEvent(PointF delta)
    {
        this.owner().setDirection(delta);
        float lengthSqr = delta.x*delta.x + delta.y*delta.y;
        float length = FloatMath.sqrt(lengthSqr);
        // Speed is 30 times the delta length, capped at the BubbleNode maximum: a delta of (3, 4)
        // has length 5 and gives 150 before the cap, with the raw delta as direction.
        float nodeSpeed = 30.0f*length;
        this.owner().setSpeed(Math.min(nodeSpeed, BubbleNode.BUBBLE_SPEED_LIMIT_MAX));
    }

    public void setOfferId(String id){
        this.offerId = id;
    }

    /**
     * Needed before the first update, which reads its coordinates every frame until arrival.
     */
    public void setTargetPos(PointF targetPos){
        this.targetPos = targetPos;
    }

    public void setInvertedYAxis(boolean inverted){
        this.invertedYAxis = inverted;
    }

    public void setInvertedXAxis(boolean inverted){
        this.invertedXAxis = inverted;
    }

}
