/*
 * Drives a bubble scene node while it drifts freely. Each update call moves it by its velocity,
 * bounces it off the screen edges and off other scene nodes, and turns its heading by a randomly
 * signed amount. It also eases the speed back toward the target speed and sets a wobbling scale
 * and icon offset. Touch callbacks and recognized gestures let the user drag the bubble, fling it
 * on release, or tap it to pop it or replay the collision wobble. Three local broadcasts, received
 * through a weakly held inner receiver that exists between enter and exit, can request the fadeoff
 * state or block and unblock popping. The state asks for a transition only by returning a state
 * name from update.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Random;

/**
 * setOriginalScale must be called before the first update, because oscillateBubble adds every
 * scale offset to that scale.
 */
public class BubbleNodeStateFloating extends BubbleNodeStateImpl implements TouchEvents, GestureEvents
{

    // Private log tag
    private static final String LOG_TAG = "Bubble-FloatingState";

    // Bubble expand animation timing
    private static final float BUBBLE_EXPAND_DURATION = 0.75f;

    // Bubble expand animation scale amount
    private static final float BUBBLE_EXPAND_SCALE = 30.0f;

    // Time we ignore any angle changes and collisions after entering the state
    private static final float BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION = 1.5f;

    // Time difference percentage after which the collision oscillation scale is reduced
    private static final float TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD = 0.5f;

    // When a collision occurs, icon 'springs' along the collision direction
    private static final float ICON_SPRING_DEFAULT_TIME = 1.5f;

    // Broadcast receiver handling offer dismissal and activation transactions
    private class BubbleNodeStateFloatingBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Weak so that being registered with LocalBroadcastManager does not keep the state alive.
         * Each handler checks for a cleared reference and then does nothing. The empty initial
         * reference is replaced in the constructor.
         */
        private WeakReference<BubbleNodeStateFloating> owner = new WeakReference<BubbleNodeStateFloating>(null);
        private Context context;

        /**
         * Creating the receiver is what subscribes it. The same object is registered once per
         * action, and shutdown removes all three registrations together.
         */
        public BubbleNodeStateFloatingBroadcastReceiver(BubbleNodeStateFloating owner, Context context)
        {
            this.owner = new WeakReference<BubbleNodeStateFloating>(owner);
            this.context = context;
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("dismissoffers"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerActivationTransactionBegin"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerActivationTransactionEnd"));
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Dismiss the offer
            if (action.equals("dismissoffers"))
            {
                // Any dismissoffers broadcast applies to every live floating state, whatever
                // extras it carries.
                BubbleNodeStateFloating object = owner.get();
                if (object != null)
                {
                    object.dismissOffer(intent);
                }
            }
            // Prevent the offer from being popped
            else if (action.equals("offerActivationTransactionBegin"))
            {
                BubbleNodeStateFloating object = owner.get();
                if (object != null)
                {
                    object.offerActivationTransactionBegin(intent);
                }
            }
            // Allow the offer to be popped
            else if (action.equals("offerActivationTransactionEnd"))
            {
                BubbleNodeStateFloating object = owner.get();
                if (object != null)
                {
                    object.offerActivationTransactionEnd(intent);
                }
            }
        }

        /**
         * exit calls this and then clears the field, so a later exit does not unregister twice.
         */
        public void shutdown()
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    // Method by which offer will be popped
    private enum PopMethod
    {
        // When tapped the offer plays the edge collision animation
        EXPAND,
        // When tapped the offer pops
        TAP
    }

    /**
     * Index 0 is the frequency and index 1 the amplitude of the idle wobble on each axis, matching
     * the parseProperties keys that set them.
     */
    private float[] oscillationDataX = new float[2];
    private float[] oscillationDataY = new float[2];
    /**
     * Frequency and amplitude of the wobble played after a collision. The amplitude is further
     * multiplied by oscillationCollisionScale.
     */
    private float[] oscillationCollisionData = new float[2];
    /**
     * Turn rates in degrees per unit of timestep, chosen at each recalculation. Index 0 is used
     * normally, index 1 while a collision wobble has scale 0.6 or below, and index 2 above 0.6.
     * With the defaults, an edge collision (scale 0.6) picks 15 and a node collision (scale 1.0)
     * picks 0.
     */
    private float[] angleChangeInitialData = new float[3];

    /**
     * The countdown and its starting length. Their ratio fades the icon spring out linearly.
     */
    private float currentIconSpringDuration;
    private float initialIconSpringDuration;
    /**
     * Set only from floatingAngleChangeTime and otherwise 0. At 0 the turn is re-randomized on
     * every update with a positive timestep.
     */
    private float recalculateAngleChangeInitialDuration;
    private float recalculateAngleChangeDuration;
    /**
     * Fraction of the remaining gap to the target scale closed on each oscillateBubble call. It
     * grows by 10% per call while below 0.9, so starting from 0.05 it passes 0.9 after 31 calls.
     */
    private float lerp;
    /**
     * These three fields drive the collision wobble. A positive countdown makes oscillateBubble
     * play the collision wobble instead of the idle one.
     */
    private float oscillationCollisionScale;
    private float oscillationCollisionScaleTime;
    private float oscillationCollisionScaleDuration;
    /**
     * Countdown after enter during which edge bounces, node collisions and turning are skipped. A
     * pending doOnEdgeCollision is still handled.
     */
    private float ignoreAngleChangeAndCollisionsTime;
    private float angleChangeTime;
    private float expandDuration;
    private float expandCurrentDuration;
    /**
     * Fraction of the speed gap kept per nominal frame. At 0.9, 10% of the gap closes each frame.
     */
    private float speedDampen;
    private float scaleCompensation;
    /**
     * Signed turn in radians, computed as degrees times the timestep at the moment of
     * recalculation and reused unchanged on later frames.
     */
    private float angleOffsetRadiansPerSecond;

    private boolean angleChangeEnabled;
    private boolean forceRecalculateAngleChange;
    /**
     * Set by bounces and taps, and consumed once by the next update made while not held.
     */
    private boolean doOnEdgeCollision;
    private boolean held;
    private boolean moved;
    /**
     * Cleared when an offerActivationTransactionBegin names this owner's hash, including the one
     * this state broadcasts itself on a tap. Any offerActivationTransactionEnd sets it again.
     */
    private boolean canPop;
    private boolean invertedYAxis;
    private boolean invertedXAxis;

    /**
     * Phase in degrees for the sine wobbles, advanced by nominalTimestepFactor per call. It is
     * reset on an edge collision and when a collision wobble ends.
     */
    private double counter;

    private Random randomNumberGenerator;

    private PopMethod popMethod;

    private PointF originalScale;
    private PointF collisionVector;
    /**
     * Latest pan translation after axis inversion. touchesBegan resets it to zero, and
     * touchesEnded adds it to the release delta.
     */
    private PointF lastTranslation;

    /**
     * Node hit most recently. The same node is not handled again until the collision wobble ends
     * and clears this, which keeps one overlap from bouncing the bubble on every frame.
     */
    private SceneNode lastSceneNodeCollidedWith;
    
    /**
     * Returned by update. It stays null until a dismissal, a tap pop or a finished expansion sets
     * it.
     */
    private String nextState;

    private BubbleNodeStateFloatingBroadcastReceiver receiver;

    /**
     * Sets tuning defaults that parseProperties may override. enter resets the per-visit timers
     * and flags but keeps these values.
     */
    public BubbleNodeStateFloating(SceneNode owner)
    {
        super(owner);
        randomNumberGenerator = new Random();
        scaleCompensation = 1.0f;
        invertedYAxis = false;
        invertedXAxis = false;
        popMethod = PopMethod.TAP;
        oscillationDataX[0] = 2.25f;
        oscillationDataX[1] = 10.25f;
        oscillationDataY[0] = 4.75f;
        oscillationDataY[1] = 8.75f;
        oscillationCollisionData[0] = 50.0f;
        oscillationCollisionData[1] = 5.0f;
        ignoreAngleChangeAndCollisionsTime = BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION;
        angleChangeInitialData[0] = 35.0f;
        angleChangeInitialData[1] = 15.0f;
        angleChangeInitialData[2] = 0.0f;
        speedDampen = 0.9f;
        angleChangeEnabled = true;
        forceRecalculateAngleChange = false;
        doOnEdgeCollision = false;
        canPop = true;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties)
    {
        Object setting = null;

        setting = properties.get("floatingPopMethod");
        // A value of the wrong type is silently ignored and the current value is kept. Floats must
        // be boxed Float, not Double. A theme gives the method as an integer: 0 EXPAND, 1 TAP.
        if ((setting != null) && (setting instanceof PopMethod))
        {
            popMethod = (PopMethod)setting;
        }
        else if ((setting != null) && (setting instanceof Integer))
        {
            // An integer outside 0 to 1 throws ArrayIndexOutOfBoundsException.
            popMethod = PopMethod.values()[(Integer)setting];
        }

        setting = properties.get("floatingWobbleXFrequency");
        if ((setting != null) && (setting instanceof Float))
        {
            oscillationDataX[0] = (Float)setting;
        }

        setting = properties.get("floatingWobbleXAmplitude");
        if ((setting != null) && (setting instanceof Float))
        {
            oscillationDataX[1] = (Float)setting;
        }

        setting = properties.get("floatingWobbleYFrequency");
        if ((setting != null) && (setting instanceof Float))
        {
            oscillationDataY[0] = (Float)setting;
        }

        setting = properties.get("floatingWobbleYAmplitude");
        if ((setting != null) && (setting instanceof Float))
        {
            oscillationDataY[1] = (Float)setting;
        }

        setting = properties.get("collisionToNodeFrequency");
        if ((setting != null) && (setting instanceof Float))
        {
            oscillationCollisionData[0] = (Float)setting;
        }

        setting = properties.get("collisionToNodeAmplitude");
        if ((setting != null) && (setting instanceof Float))
        {
            oscillationCollisionData[1] = (Float)setting;
        }

        setting = properties.get("floatingAngleChangeEnabled");
        if ((setting != null) && (setting instanceof Boolean))
        {
            angleChangeEnabled = (Boolean)setting;
        }

        setting = properties.get("floatingAngleChange");
        if ((setting != null) && (setting instanceof Float))
        {
            angleChangeInitialData[0] = (Float)setting;
        }

        setting = properties.get("floatingAngleChangeTime");
        if ((setting != null) && (setting instanceof Float))
        {
            recalculateAngleChangeInitialDuration = (Float)setting;
        }

        setting = properties.get("floatingSpeedDampen");
        if ((setting != null) && (setting instanceof Float))
        {
            speedDampen = (Float)setting;
        }
    }

    /**
     * Must run before update. It arms the ignore window, clears collision and spring state, and
     * creates the receiver that subscribes to the three broadcasts.
     */
    @Override
    public void enter()
    {
        OffersLog.d(LOG_TAG, "Enter");
        held = false;
        moved = false;

        nextState = null;

        // Lets other bubbles' node collisions change this node's direction and speed. exit turns
        // this off again.
        owner().setAllowCollisionChanges(true);

        counter = 0.0;

        // A small starting lerp makes the first scale changes after entering gradual.
        lerp = 0.05f;

        oscillationCollisionScale = 0.0f;
        oscillationCollisionScaleTime = 0.0f;
        oscillationCollisionScaleDuration = 0.0f;

        initialIconSpringDuration = 0.0f;
        currentIconSpringDuration = 0.0f;

        expandDuration = 0.0f;
        expandCurrentDuration = 0.0f;

        collisionVector = new PointF(0.0f, 0.0f);

        lastSceneNodeCollidedWith = null;

        angleChangeTime = 0.0f;
        recalculateAngleChangeDuration = 0.0f;
        forceRecalculateAngleChange = false;
        doOnEdgeCollision = false;
        ignoreAngleChangeAndCollisionsTime = BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION;

        canPop = true;

        createReleaseAudioEffect();

        receiver = new BubbleNodeStateFloatingBroadcastReceiver(this, owner().getContext());
    }

    @Override
    public void exit()
    {
        // Clears the icon spring offset, which would otherwise stay mid-swing after leaving the
        // state.
        if(owner() instanceof BubbleNode)
        {
            ((BubbleNode)owner()).setIconOffset(new PointF(0.0f, 0.0f));
        }

        owner().setAllowCollisionChanges(false);

        if (receiver != null)
        {
            receiver.shutdown();
            receiver = null;
        }
    }

    /**
     * The transition happens when update next returns nextState, even while the bubble is held.
     */
    public void dismissOffer(Intent intent)
    {
        nextState = "fadeoff";
    }

    public void offerActivationTransactionBegin(Intent intent)
    {
        // A missing extra reads as 0.
        int hashcode = intent.getIntExtra("ownerhashcode", 0);
        if (hashcode == owner().hashCode()) {
            canPop = false;
        }
    }

    public void offerActivationTransactionEnd(Intent intent)
    {
        // Unlike the begin handler, this clears the block whatever hash the intent carries.
        canPop = true;
    }

    private void createReleaseAudioEffect()
    {
        // TODO: Implement
    }

    private void createCollisionAudioEffect()
    {
        // TODO: Implement
    }

    /**
     * Starts a drag. Collisions are switched off on the owner, any collision wobble is cancelled
     * so the idle wobble resumes, and update stops moving the bubble while held is true.
     */
    @Override
    public void touchesBegan(MotionEvent event, View view)
    {
        held = true;
        moved = false;
        owner().setCollisionEnabled(false);
        oscillationCollisionScale = 0.0f;
        oscillationCollisionScaleTime = 0.0f;
        oscillationCollisionScaleDuration = 0.0f;
        lerp = 0.1f;
        lastTranslation = new PointF(0.0f, 0.0f);
    }

    @Override
    public void touchesMoved(MotionEvent event, View view)
    {
    }

    @Override
    public void touchesEnded(MotionEvent event, View view)
    {
        // Only a touch that panned is flung. A plain tap just restores collisions below.
        if (moved)
        {
            PointF location = new PointF(event.getX(), event.getY());
            PointF prevLocation = new PointF(event.getX(), event.getY());

            float deltaX = location.x - prevLocation.x;
            float deltaY = location.y - prevLocation.y;

            if (invertedYAxis)
            {
                deltaY = -deltaY;
            }

            if (invertedXAxis)
            {
                deltaX = -deltaX;
            }

            // With a last pan of (10, -4) and a zero event delta, the combined delta halves to (5,
            // -2).
            deltaX += lastTranslation.x;
            deltaY += lastTranslation.y;

            // Scale down delta to give a smoothing effect
            deltaX = deltaX * 0.5f;
            deltaY = deltaY * 0.5f;

            PointF delta = new PointF(deltaX, deltaY);

            updatePositionFromTouchEvent(delta);
            updateDirectionAndSpeedFromTouchEvent(delta);
            // Makes the next update pick a fresh random turn for the new heading.
            forceRecalculateAngleChange = true;
        }

        held = false;
        owner().setCollisionEnabled(true);
        lerp = 0.1f;
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view)
    {
        // Ends a drag without the release fling.
        held = false;
        owner().setCollisionEnabled(true);
        lerp = 0.1f;
    }

    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer)
    {
        if (gestureRecognizer instanceof PanGestureRecognizer)
        {
            // Tells touchesEnded that this touch dragged the bubble and should fling it.
            moved = true;

            PanGestureRecognizer panGesture = (PanGestureRecognizer)gestureRecognizer;
            PointF translate = panGesture.getDelta();

            if (invertedYAxis)
            {
                translate.y = -translate.y;
            }

            if (invertedXAxis)
            {
                translate.x = -translate.x;
            }

            lastTranslation = translate;

            updatePositionFromTouchEvent(translate);

            // Speeds up scale easing during the drag.
            lerp = 0.1f;
        }
        else if (gestureRecognizer instanceof TapGestureRecognizer)
        {
            if (popMethod == PopMethod.EXPAND)
            {
                // Only replays the edge-collision wobble. No pop is requested here.
                doOnEdgeCollision = true;
            }
            else if (popMethod == PopMethod.TAP)
            {
                if (canPop)
                {
                    // Every live floating state receives this. This state's own receiver clears
                    // canPop so a later tap only wobbles, and other bubbles ignore it because the
                    // hash differs. Delivery is asynchronous, so nextState is what requests the
                    // pop in the meantime.
                    Intent intent = new Intent("offerActivationTransactionBegin");
                    intent.putExtra("ownerhashcode", owner().hashCode());
                    LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
                    nextState = "pop";
                }
                else {
                    // Can't pop yet, so just do the edge collision anim
                    doOnEdgeCollision = true;
                }
            }
        }
    }

    private void updatePositionFromTouchEvent(PointF delta)
    {
        // Move the bubble to match the touch move event
        float xpos = owner().position().x + delta.x;
        float ypos = owner().position().y + delta.y;
        // Shared by pan and release. The delta is already axis-corrected.
        owner().setPosition(new PointF(xpos, ypos));
    }

    private void updateDirectionAndSpeedFromTouchEvent(PointF delta)
    {
        // Update the bubble's direction and speed to match the translation applied
        owner().setDirection(delta);
        // The direction is the raw delta, not normalised. The speed is its length times 30,
        // capped, so a delta of (3, 4) gives 150 unless the limit is lower.
        float lengthSqr = (delta.x * delta.x) + (delta.y * delta.y);
        float length = android.util.FloatMath.sqrt(lengthSqr);
        float nodeSpeed = (length * 30.0f);
        owner().setSpeed(Math.min(nodeSpeed, BubbleNode.BUBBLE_SPEED_LIMIT_MAX));
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor)
    {
        if(!held)
        {
            // While held, only the wobble and icon spring run. Position, collisions and speed are
            // left to the drag.
            Context context = owner().getContext();
            RectF screenBounds = DeviceUtils.screenbounds(context);

            // Get the bubble position and direction
            PointF position = owner().position();
            PointF direction = owner().direction();

            // Update the position with the velocity
            PointF velocity = owner().velocity();

            // Position uses the velocity from before this frame's bounce, so a bounce takes effect
            // from the next frame.
            float xpos = position.x + (velocity.x * (float)timestep);
            float ypos = position.y + (velocity.y * (float)timestep);

            float rad = owner().radius();
            // With diameter 0 the bounds are exactly the screen edges: left and top at 0, and
            // right and bottom from screenbounds.
            float diameter = 0.0f;
            if (ignoreAngleChangeAndCollisionsTime <= 0.0f)
            {
                    // Horizontal (X axis) edge collisions
                    if (xpos - rad < -diameter)
                    {
                        // Reversing only when heading outward keeps a bubble that is still past
                        // the edge from flipping back and forth each frame.
                        if (direction.x < 0.0f)
                        {
                            OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - HORIZONTAL");
                            direction.x = -direction.x;
                            doOnEdgeCollision = true;
                            forceRecalculateAngleChange = true;
                        }
                    }
                    else if (xpos + rad > screenBounds.right + diameter)
                    {
                        if (direction.x > 0.0f)
                        {
                            OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - HORIZONTAL");
                            direction.x = -direction.x;
                            doOnEdgeCollision = true;
                            forceRecalculateAngleChange = true;
                        }
                    }

                    // Vertical (Y axis) edge collisions
                    if (ypos - rad < -diameter)
                    {
                        if (direction.y < 0.0f)
                        {
                            OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - VERTICLE");
                            direction.y = -direction.y;
                            doOnEdgeCollision = true;
                            forceRecalculateAngleChange = true;
                        }
                    }
                    else if (ypos + rad > screenBounds.bottom + diameter)
                    {
                        if (direction.y > 0.0f)
                        {
                            OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - VERTICLE");
                            direction.y = -direction.y;
                            doOnEdgeCollision = true;
                            forceRecalculateAngleChange = true;
                        }
                    }

                    // Collision detection
                    SceneNode collidedNode = Scenegraph.getInstance().nodeCollision(owner());
                    if ((collidedNode != null) && (collidedNode != lastSceneNodeCollidedWith))
                    {
                        // On node collision
                        direction = onNodeCollision(collidedNode);
                        createCollisionAudioEffect();
                    }

                    // Angle change with some randomness applied to it
                    if (angleChangeEnabled)
                    {
                        // Runs after the bounce and node collision, so the turn starts from the
                        // corrected heading.
                        direction = calculateFinalDirectionAfterAngleChange(direction, timestep);
                    }
            }

            // On edge collision
            if (doOnEdgeCollision)
            {
                OffersLog.d(LOG_TAG, "EDGECOLLISION");
                onEdgeCollision();
                createCollisionAudioEffect();
                doOnEdgeCollision = false;
            }

            // Decrement the duration of time during which we ignore any collisions or angle changes
            if (ignoreAngleChangeAndCollisionsTime > 0.0f)
            {
                // May go slightly negative. Any value at or below 0 enables the checks.
                ignoreAngleChangeAndCollisionsTime -= timestep;
            }

            // Set final direction
            owner().setDirection(direction);

            // Set final position
            owner().setPosition(new PointF(xpos, ypos));

            // Update speed to return to target speed
            float speedDiff = ((BubbleNode)owner()).targetSpeed() - owner().speed();
            // Closes (1 - speedDampen) of the gap per nominal frame. For example, target 100,
            // speed 200, dampen 0.9 and factor 1 give 200 - 10 = 190.
            owner().setSpeed(owner().speed() + (float)((speedDiff * (1.0 - speedDampen)) * (float)nominalTimestepFactor));
        }

        // Oscillate the offer
        oscillateBubble(timestep, nominalTimestepFactor);

        // Update icon spring effect if needed
        if (currentIconSpringDuration > 0.0f)
        {
            updateIconSpringEffect(timestep);
        }

        return nextState;
    }

    // Calcualte the angle updated bubble travel trajectory
    private PointF calculateFinalDirectionAfterAngleChange(PointF direction, double timestep)
    {
        // The basic angle change which we will apply
        float floatingAngleChangeDegrees = angleChangeInitialData[0];

        // A collision wobble in progress replaces the normal turn rate. See angleChangeInitialData
        // for which index applies.
        if (oscillationCollisionScale > 0.0f)
        {
            if (oscillationCollisionScale > 0.6f)
            {
                floatingAngleChangeDegrees = angleChangeInitialData[2];
            }
            else
            {
                floatingAngleChangeDegrees = angleChangeInitialData[1];
            }
        }

        // Calculate the offer angle in radians
        float currentAngle = (float)Math.atan2(direction.x, direction.y);

        // Ratio of current speed to target speed
        float speedScale = owner().speed() / ((BubbleNode)owner()).targetSpeed();

        // Update the time since the last recalculation of angle change offset
        angleChangeTime += timestep;

        // Recalculate the angle change offset randomly depending on whether the angle change forced to be recalculated
        // or the time elapsed since the last angle change recalculation
        if (forceRecalculateAngleChange || (angleChangeTime > recalculateAngleChangeDuration))
        {
            // Calculate the new angle change amount
            angleOffsetRadiansPerSecond = (float)(Math.toRadians(floatingAngleChangeDegrees) * timestep);
            // Flips the turn when the remainder exceeds 50. Because nextInt can be negative, the
            // remainder spans -99 to 99.
            if ((randomNumberGenerator.nextInt() % 100) > 50)
            {
                angleOffsetRadiansPerSecond = -angleOffsetRadiansPerSecond;
            }
            // A faster bubble re-randomizes sooner. At twice the target speed the interval halves.
            recalculateAngleChangeDuration = recalculateAngleChangeInitialDuration / speedScale;
            angleChangeTime = 0.0f;
            forceRecalculateAngleChange = false;
        }

        // Calculate the new target angle
        float targetAngle = currentAngle + (angleOffsetRadiansPerSecond * speedScale);
        // The angle is measured from the +Y axis (atan2 of x over y), so sin gives x and cos gives
        // y, and the result has unit length.
        float targetDirectionX = android.util.FloatMath.sin(targetAngle);
        float targetDirectionY = android.util.FloatMath.cos(targetAngle);
        direction = new PointF(targetDirectionX, targetDirectionY);
        return direction;
    }

    private void onEdgeCollision()
    {
        // Inital duration
        oscillationCollisionScale = 0.6f;
        oscillationCollisionScaleDuration = 0.5f;
        oscillationCollisionScaleTime = oscillationCollisionScaleDuration;

        // Reset counter
        counter = 0.0;

        // Set lerp
        lerp = 0.5f;
    }

    private PointF onNodeCollision(SceneNode collidedNode)
    {
        // Calculate the final direction
        float dX = owner().position().x - collidedNode.position().x;
        float dY = owner().position().y - collidedNode.position().y;
        float lengthSqr = (dX * dX) + (dY * dY);
        float length = android.util.FloatMath.sqrt(lengthSqr);
        // Unit vector pointing from the collided node to this one.
        float normalisedDX = dX / length;
        float normalisedDY = dY / length;
        // Halfway blend, not renormalised. A heading of (0, 1) with a normal of (1, 0) gives (0.5,
        // 0.5).
        float glanceX = owner().direction().x + ((normalisedDX - owner().direction().x) * 0.5f);
        float glanceY = owner().direction().y + ((normalisedDY - owner().direction().y) * 0.5f);
        PointF direction = new PointF(glanceX, glanceY);

        // Now change direction and speed of collided node
        glanceX = collidedNode.direction().x + ((-normalisedDX - collidedNode.direction().x) * 0.5f);
        glanceY = collidedNode.direction().y + ((-normalisedDY - collidedNode.direction().y) * 0.5f);
        if(collidedNode.allowCollisionChanges())
            collidedNode.setDirection(new PointF(glanceX, glanceY));
        // The difference is absolute, so this node loses and the other gains whichever was faster.
        // Owner at 300 and other at 100 gives a half difference of 100. The other becomes 200,
        // capped at the limit, and this one 200, clamped between the target speed and the limit.
        float speedDiff = Math.abs(owner().speed() - collidedNode.speed());
        float halfSpeedDiff = speedDiff * 0.5f;
        float nodeSpeed = collidedNode.speed() + halfSpeedDiff;
        if(collidedNode.allowCollisionChanges())
            collidedNode.setSpeed(Math.min(nodeSpeed, BubbleNode.BUBBLE_SPEED_LIMIT_MAX));
        nodeSpeed = owner().speed() - halfSpeedDiff;
        if (nodeSpeed > BubbleNode.BUBBLE_SPEED_LIMIT_MAX)
        {
            nodeSpeed = BubbleNode.BUBBLE_SPEED_LIMIT_MAX;
        }
        else if (nodeSpeed < ((BubbleNode)owner()).targetSpeed())
        {
            nodeSpeed = ((BubbleNode)owner()).targetSpeed();
        }

        owner().setSpeed(nodeSpeed);

        // Inital duration for scale change on collision
        oscillationCollisionScale = 1.0f;
        oscillationCollisionScaleDuration = BUBBLE_EXPAND_DURATION;
        oscillationCollisionScaleTime = oscillationCollisionScaleDuration;

        lerp = 0.5f;

        // Icon spring duration
        initialIconSpringDuration = ICON_SPRING_DEFAULT_TIME;
        currentIconSpringDuration = initialIconSpringDuration;

        // Direction in which the offer icon springs
        collisionVector = new PointF(normalisedDX, normalisedDY);

        lastSceneNodeCollidedWith = collidedNode;

        return direction;
    }

    private void oscillateBubble(double timestep, double nominalTimestepFactor)
    {
        float scaleX;
        float scaleY;

        // Picks one scale offset per call, in this order: collision wobble first, then expansion,
        // then the idle wobble. The offset is divided by scaleCompensation, added to
        // originalScale, and the owner's scale is eased toward the result by lerp.
        if (oscillationCollisionScaleTime > 0.0f)
        {
            float frequency = oscillationCollisionData[0];
            float amplitude = oscillationCollisionData[1] * oscillationCollisionScale;

            float angleRadians = (float)Math.toRadians(counter);

            scaleX = android.util.FloatMath.sin(angleRadians * frequency) * amplitude;
            scaleY = android.util.FloatMath.sin(angleRadians * frequency) * amplitude;

            // Decays the amplitude only in the second half. With duration 0.5 and 0.2 left, the
            // percent is 0.6 and the scale is multiplied by 0.9 on this call, compounding on later
            // calls.
            float timeDiffPercent = 1.0f - (oscillationCollisionScaleTime / oscillationCollisionScaleDuration);
            if (timeDiffPercent > TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD)
            {
                float scaleReduction = (1.0f - (timeDiffPercent - TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD));
                oscillationCollisionScale *= scaleReduction;
            }

            oscillationCollisionScaleTime -= timestep;

            // If the collisionScale countdown has reached 0 then reset everything
            if (oscillationCollisionScaleTime < 0.0f)
            {
                oscillationCollisionScale = 0.0f;
                oscillationCollisionScaleDuration = 0.0f;
                oscillationCollisionScaleTime = oscillationCollisionScaleDuration;
                counter = 0.0;
                lerp = 0.1f;
                // Lets the same node collide again once its wobble has finished.
                lastSceneNodeCollidedWith = null;
            }
        }
        else if (expandDuration > 0.0f)
        {
            // The offset grows linearly from 0 at the start to BUBBLE_EXPAND_SCALE as the
            // countdown reaches 0.
            scaleX = (1.0f - (expandCurrentDuration / expandDuration)) * BUBBLE_EXPAND_SCALE;
            scaleY = (1.0f - (expandCurrentDuration / expandDuration)) * BUBBLE_EXPAND_SCALE;
            expandCurrentDuration -= timestep;

            if (expandCurrentDuration <= 0.0f)
            {
                expandCurrentDuration = 0.0f;

                // Expansion finished, so pop the offer
                nextState = "pop";
            }
        }
        else
        {
            // Calculate the basic angle and scale x and y
            float angleRadians = (float)Math.toRadians(counter);
            // abs keeps the idle offsets non-negative, so the bubble only grows above
            // originalScale. With counter 10, sin(22.5 degrees) times 10.25 gives about 3.92 on X.
            scaleX = Math.abs(android.util.FloatMath.sin(angleRadians * oscillationDataX[0])) * oscillationDataX[1];
            scaleY = Math.abs(android.util.FloatMath.cos(angleRadians * oscillationDataY[0])) * oscillationDataY[1];
        }

        // Advances even while held, so the wobble keeps running during a drag.
        counter += nominalTimestepFactor;

        // Calculate target scale
        PointF targetScale = new PointF(originalScale.x + (scaleX / scaleCompensation), originalScale.y + (scaleY / scaleCompensation));
        PointF currentOwnerScale = owner().scale();
        float finalScaleX = currentOwnerScale.x + ((targetScale.x - currentOwnerScale.x) * lerp);
        float finalScaleY = currentOwnerScale.y + ((targetScale.y - currentOwnerScale.y) * lerp);
        if(lerp < 0.9f)
            lerp *= 1.1f;

        owner().setScale(new PointF(finalScaleX, finalScaleY));
    }

    private void updateIconSpringEffect(double timestep)
    {
        // Shakes the icon along collisionVector by sin(t * 20) * 3, scaled by the remaining
        // fraction. At t 0.75 of 1.5, the swing is halved.
        currentIconSpringDuration -= timestep;
        float iconOffsetScale = android.util.FloatMath.sin(currentIconSpringDuration * 20.0f) * 3.0f;
        float timeDampen = currentIconSpringDuration / initialIconSpringDuration;
        float targetIconOffsetX = collisionVector.x * iconOffsetScale * timeDampen;
        float targetIconOffsetY = collisionVector.y * iconOffsetScale * timeDampen;

        if(owner() instanceof BubbleNode)
            ((BubbleNode)owner()).setIconOffset(new PointF(targetIconOffsetX, targetIconOffsetY));

        // The last call computes one offset from a negative time, and this then resets it to zero.
        if (currentIconSpringDuration < 0.0f)
        {
            if(owner() instanceof BubbleNode)
                ((BubbleNode)owner()).setIconOffset(new PointF(0.0f, 0.0f));
            currentIconSpringDuration = 0.0f;
        }
    }

    public void setOriginalScale(PointF scale)
    {
        // Baseline for every scale offset in oscillateBubble. It must be set before the first
        // update.
        originalScale = scale;
    }

    public void setInvertedYAxis(boolean inverted)
    {
        // Negates Y of pan translations and of the release delta before they move the bubble.
        invertedYAxis = inverted;
    }

    public void setInvertedXAxis(boolean inverted)
    {
        // Negates X of pan translations and of the release delta in the same way.
        invertedXAxis = inverted;
    }
}
