package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenegraph.ScenegraphDelegate;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

/**
 * State which wobbles the node in its corner, pulses its icon and looks for input from the user.
 *
 */
public class BubbleNodeStateCorner extends BubbleNodeStateImpl implements GestureEvents, TouchEvents, ScenegraphDelegate
{
    /**
     * Multiplies the icon phase, so one half-wave of the icon pulse takes 180 / 16 = 11.25 counter
     * units.
     */
    private static final float OSCILLATION_RATE = 16.0f;

    private PointF originalScale;
    private float counter;
    private float lerp;
    private float  timeToScaleIcon;
    private float  iconScaleCounter;
    private float scaleCompensation = 1.0f;
    private float emitterOffsetX;
    private float emitterOffsetY;
    private float pulseIconTimer;
    private int pulseIconCount;
    private boolean pulseIconEnabled;
    private boolean playIconWobbleAudioEffect;
    private String nextState;
    /**
     * Inverted axes flip pan deltas and the emitter's Y offset, so the bubble follows the finger
     * in a flipped coordinate system.
     */
    private boolean invertedYAxis = false;
    private boolean invertedXAxis;
    private String emitterClassName;
    private SceneNode emitter;

    private PointF lastTranslation;
    private boolean moved = false;
    private boolean exited = false;
    private HashMap<String, Object> emitterData;

    /**
     * Constructor.
     *
     * @param owner The owning BubbleNode.
     */
    public BubbleNodeStateCorner(SceneNode owner)
    {
        super(owner);
        pulseIconEnabled = true;
        pulseIconTimer = 5.0f;
        pulseIconCount = 2;
        emitterOffsetX = 0.0f;
        emitterOffsetY = 0.0f;
    }

    /**
     * Method called to pass all known properties to the state.
     *
     * @param properties The dictionary of properties.
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties)
    {
        if(properties.containsKey("cornerPulseIconEnabled"))
        {
            pulseIconEnabled = (Boolean)properties.get("cornerPulseIconEnabled");
        }

        if(properties.containsKey("cornerPulseIconTimer"))
        {
            pulseIconTimer = (Float)properties.get("cornerPulseIconTimer");
        }

        if(properties.containsKey("cornerPulseIconCount"))
        {
            pulseIconCount = (Integer)properties.get("cornerPulseIconCount");
        }

        // An emitter class is required; parsing fails immediately rather than later in
        // createEmitter.
        emitterClassName = (String)properties.get("emitterClassName");
        if(emitterClassName == null || emitterClassName.length() == 0)
        {
            throw new IllegalStateException("Unable to obtain emitter class");
        }

        // Constant emitter creation data
        emitterData = new HashMap<>(2);

        HashMap<String, Object> objectProperties = new HashMap<>(2);
        String imageName = (String) properties.get("cornerHighlightImage");
        if(imageName != null)
        {
            objectProperties.put("image", imageName);
        }
        objectProperties.put("identifier", "cornerHighlight");
        objectProperties.put("duration", 1.0f);
        float density = DeviceUtils.contentScaleFactor(owner().getContext());
        // The highlight size scales with screen density, so at density 2 it is 40 by 40.
        objectProperties.put("scaleX", 20.0f * density);
        objectProperties.put("scaleY", 20.0f * density);
        objectProperties.put("targetAlphaMult", 0.0f);
        objectProperties.put("scaleFactor", 1.01f);

        float rotateZRadians = (float) Math.toRadians(90.0);
        objectProperties.put("rotateZ", rotateZRadians);

        HashMap<String, Object> audioProperties = new HashMap<>(2);
        audioProperties.put("name", "bubble_highlight");
        audioProperties.put("extension", "wav");
        objectProperties.put("audio", audioProperties);

        if (properties.containsKey("parentview"))
        {
            ViewGroup parentView = (ViewGroup) properties.get("parentview");
            objectProperties.put("parentview", parentView);
        }

        emitterData.put("objectProperties", objectProperties);

        // Bottom-right is the default corner and gets the 335 degree angle below.
        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if(properties.containsKey("corner"))
        {
            corner = (OfferSession.OffersCorner) properties.get("corner");
        }

        determineEmitterOffsetFromCorner(corner);
        // With an effectively unbounded duration the emitter runs until exit sets its duration to
        // zero.
        emitterData.put("duration", Float.MAX_VALUE);
        // This rate gives one highlight every 5 seconds, and at most one is active at a time.
        emitterData.put("numberOfObjectsToEmitPerSecond", 0.2f);
        emitterData.put("maximumNumberOfObjectsActive", 1);
        emitterData.put("maximumNumberOfObjectsToEmit", 1000);
        emitterData.put("diameter", owner().radius() * 2.0f);
        emitterData.put("type", EmitterNode.EmitterType.ET_POINT);
    }

    /**
     * Determines where the emitter is offset from the bubble.
     *
     * @param corner The corner which the bubble is associated with.
     */
    private void determineEmitterOffsetFromCorner(OfferSession.OffersCorner corner)
    {
        // Each corner gets an angle 90 degrees on from the one before, so the highlight sits on
        // the side facing inward from the corner.
        float angleDegrees = 335.0f;
        switch (corner) {
            case OFFERS_CORNER_BOTTOM_LEFT:
                angleDegrees = 25.0f;
                break;
            case OFFERS_CORNER_TOP_LEFT:
                angleDegrees = 115.0f;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                angleDegrees = 205.0f;
                break;

            default: break;
        }

        float angleRadians = (float) Math.toRadians(angleDegrees);

        // Sin is used for X and cos for Y, so the angle is measured from the Y axis. The offset is
        // 0.8 of the radius, which keeps the emitter inside the bubble's edge.
        emitterOffsetX = FloatMath.sin(angleRadians) * owner().radius() * 0.8f;
        emitterOffsetY = FloatMath.cos(angleRadians) * owner().radius() * 0.8f;
    }

    /**
     * Method called by the active view controller when a touchesbegan event occurs.
     *
     * @param event MotionEvent
     * @param view The View that had the touch event.
     */
    public void touchesBegan(MotionEvent event, View view)
    {

    }

    /**
     * Method called by the active view controller when one or more touches moved.
     *
     * @param event MotionEvent
     * @param view The View that had the touch event.
     */
    public void touchesMoved(MotionEvent event, View view)
    {

    }

    /**
     * Method called by the active view controller when one or more touches were cancelled.
     *
     * @param event MotionEvent
     * @param view The View that had the touch event.
     */
    public void touchesCancelled(MotionEvent event, View view)
    {

    }

    /**
     * Method called by the active view controller when one or more touches ended (when fingers lifted or likewise).
     *
     * @param event MotionEvent
     * @param view The View that had the touch event.
     */
    public void touchesEnded(MotionEvent event, View view)
    {
        // The release path depends on whether a pan moved the bubble. A drag releases with a speed
        // built from the fling, and a touch that never panned releases with velocity.
        if (moved)
        {
            // Both points are read from the same event, so this delta is always zero. The
            // resulting motion comes from the last pan translation, halved.
            PointF lastTouchLocation = new PointF(event.getX(), event.getY());
            PointF lastPrevTouchLocation = new PointF(event.getX(), event.getY());
            float deltaX = lastTouchLocation.x - lastPrevTouchLocation.x;
            float deltaY = lastTouchLocation.y - lastPrevTouchLocation.y;

            if(invertedYAxis)
            {
                deltaY = -deltaY;
            }

            if(invertedXAxis)
            {
                deltaX = -deltaX;
            }

            deltaX += lastTranslation.x;
            deltaY += lastTranslation.y;

            // Halving the sum, which here is just the last translation, softens the fling. For
            // example, a last translation of (10, 0) gives a delta of (5, 0).
            deltaX *= 0.5f;
            deltaY *= 0.5f;

            PointF delta = new PointF(deltaX, deltaY);

            updatePositionFromTouchEvent(delta);
            updateDirectionAndSpeedFromTouchEvent(delta);
            // This is only picked up when update returns nextState on the next frame.
            nextState = "release";
        }
        else
        {
            nextState = "releasewithvelocity";
        }
    }

    /**
     * A gesture has been recognised.
     *
     * @param gestureRecognizer The recogniser for this gesture.
     */
    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer)
    {
        if(gestureRecognizer instanceof TapGestureRecognizer)
        {
            // Need to release the offer
            nextState = "releasewithvelocity";
        }
        else if(gestureRecognizer instanceof PanGestureRecognizer)
        {
            moved = true;
            PanGestureRecognizer panGesture = (PanGestureRecognizer) gestureRecognizer;
            PointF translate = panGesture.getDelta();
            if(invertedYAxis)
            {
                // The recognizer's delta is mutated in place, so later readers of that same object
                // see the flipped values.
                translate.y = -translate.y;
            }

            if(invertedXAxis)
            {
                translate.x = -translate.x;
            }

            // The last translation is kept for touchesEnded. It is null until a pan occurs, and
            // touchesEnded reads it only when moved is true.
            lastTranslation = translate;

            updatePositionFromTouchEvent(translate);
        }
    }

    /**
     * Called when the state is entered.
     */
    @Override
    public void enter()
    {
        nextState = null;
        moved = false;
        exited = false;
        // The scale at entry is the rest value the wobble oscillates around.
        originalScale = owner().scale();
        counter = 0.0f;
        // The blend starts small so entering the state does not snap the scale.
        lerp = 0.1f;
        timeToScaleIcon = pulseIconTimer;
        // The emitter arrives asynchronously through OnNodeAdded, so exit may see it still null;
        // OnNodeAdded then stops it.
        createEmitter();
        playIconWobbleAudioEffect = true;
    }

    /**
     * Creates the emitter.
     */
    void createEmitter()
    {
        PointF emitterPos = new PointF(0.0f, 0.0f);

        emitterPos.x = owner().position().x + emitterOffsetX;
        if(invertedYAxis)
        {
            // The Y offset is subtracted here to match the inverted axis, the same way pan deltas
            // are flipped.
            emitterPos.y = owner().position().y - emitterOffsetY;
        }
        else
        {
            emitterPos.y = owner().position().y + emitterOffsetY;
        }
        emitterData.put("position", emitterPos);
        emitterData.put("rotation", owner().rotation());
        emitterData.put("scale", owner().scale());

        // Passing this as the delegate makes the scenegraph call OnNodeAdded with the created
        // emitter.
        Scenegraph.getInstance().createNode(emitterClassName, true, emitterData, owner().getContext(), this);
    }

    /**
     * Called on every frame during the lifetime of the state.
     *
     * @param timestep The amount of real time which has passed since the last frame.
     * @param nominalTimestepFactor The amount of time which has passed since the last frame, scaled against an ideal framerate.
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor)
    {
        // Different frequencies on X and Y (0.025 and 0.1) make the wobble non-uniform, with
        // amplitudes of 5 and 3.
        float scaleX = FloatMath.sin(counter * 0.025f) * 5.0f;
        float scaleY = FloatMath.cos(counter * 0.1f) * 3.0f;
        counter += nominalTimestepFactor;

        // scaleCompensation is always 1 here, so the full amplitude is applied.
        PointF targetScale = new PointF(originalScale.x + scaleX / scaleCompensation, originalScale.y + scaleY / scaleCompensation);

        PointF currentOwnerScale = owner().scale();
        float finalScaleX = currentOwnerScale.x + ((targetScale.x - currentOwnerScale.x) * lerp);
        float finalScaleY = currentOwnerScale.y + ((targetScale.y - currentOwnerScale.y) * lerp);

        // The blend factor grows by 1.5 per frame from 0.1 (0.15, 0.225, and so on) and stops
        // growing once it reaches 0.9 or more. It can end up above 0.9, at about 1.15.
        if(lerp < 0.9f)
        {
            lerp *= 1.5f;
        }

        owner().setScale(new PointF(finalScaleX, finalScaleY));

        // Scale the icon.

        if(pulseIconEnabled)
        {
            // The pulse countdown uses real time, while the pulse itself advances in nominal
            // frames.
            timeToScaleIcon -= timestep;
            if (timeToScaleIcon < 0.0f)     // scale the icon
            {
                if(playIconWobbleAudioEffect)
                {
                    // The sound is played once per pulse cycle; the flag is re-armed when
                    // scaleIcon finishes a cycle.
                    createWobbleAudioEffect();
                    playIconWobbleAudioEffect = false;
                }

                scaleIcon(timestep, nominalTimestepFactor);
            }
        }

        return nextState;
    }

    /**
     * Updates the position of the bubble when the touch has moved.
     *
     * @param delta The change in position.
     */
    private void updatePositionFromTouchEvent(PointF delta)
    {
        float xpos = owner().position().x + delta.x;
        float ypos = owner().position().y + delta.y;

        owner().setPosition(new PointF(xpos, ypos));
    }

    /**
     * Updates the direction and speed based upon the touch events.
     *
     * @param delta The amount of change due to the touch movement.
     */
    private void updateDirectionAndSpeedFromTouchEvent(PointF delta)
    {
        owner().setDirection(delta);

        float lengthSqr = delta.x * delta.x + delta.y * delta.y;
        float length = FloatMath.sqrt(lengthSqr);
        // Speed is 30 times the delta length, capped at BUBBLE_SPEED_LIMIT_MAX. For example, a
        // delta of (3, 4) gives 150.
        float nodeSpeed = 30.0f * length;
        owner().setSpeed(Math.min(nodeSpeed, BubbleNode.BUBBLE_SPEED_LIMIT_MAX));
    }

    /**
     * Hook for the icon wobble sound effect; currently does nothing.
     */
    private void createWobbleAudioEffect()
    {
    }

    /**
     * Scales an icon to provide a wobble effect.
     *
     * @param timestep The amount of real time which has passed since the last frame.
     * @param nominalTimestepFactor The amount of time which has passed since the last frame, scaled against an ideal framerate.
     */
    private void scaleIcon(double timestep, double nominalTimestepFactor)
    {
        // This cast requires the owner to also implement BubbleNode.
        BubbleNode bubbleNodeOwner = (BubbleNode)owner();
        float originalIconScale = owner().radius() * bubbleNodeOwner.iconScaleFactor();
        float radians = (float) Math.toRadians(iconScaleCounter);
        // The absolute value of the sine gives repeated outward bumps up to 4 units, scaled by
        // density.
        float scale = Math.abs(FloatMath.sin(radians * OSCILLATION_RATE)) * 4.0f;
        float density = DeviceUtils.contentScaleFactor(owner().getContext());
        bubbleNodeOwner.setIconScale( originalIconScale + scale * density);
        iconScaleCounter += nominalTimestepFactor;
        // The cycle ends after pulseIconCount half-waves. With a count of 2, that is 22.5 counter
        // units.
        if (iconScaleCounter >= (180.0f * pulseIconCount / OSCILLATION_RATE))
        {
            timeToScaleIcon = pulseIconTimer;
            iconScaleCounter = 0.0f;
            bubbleNodeOwner.setIconScale(originalIconScale);
            playIconWobbleAudioEffect = true;
        }
    }

    /**
     * Called when exiting the state.
     */
    @Override
    public void exit()
    {
        // Leaving the corner asks for the next offer to be shown.
        Intent intent = new Intent("shownextoffer");
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
        BubbleNode bubbleNodeOwner = (BubbleNode)owner();
        // The icon is restored to its base size in case exit happens in the middle of a pulse.
        bubbleNodeOwner.setIconScale(owner().radius() * bubbleNodeOwner.iconScaleFactor());
        exited = true;
        stopEmitter();
    }

    /**
     * Stops the emitter, if it has arrived, with a zero duration; the reference is then dropped so
     * it is not stopped twice.
     */
    private void stopEmitter()
    {
        if(emitter != null)
        {
            HashMap<String, Object> message = new HashMap<>(1);
            message.put("duration", 0.0f);
            emitter.processMessage(message);
            emitter = null;
        }
    }

    /**
     * Set whether the Y axis has been inverted.
     *
     * @param invertedYAxis True if the Y axis has been inverted, false if not.
     */
    public void setInvertedYAxis(boolean invertedYAxis)
    {
        this.invertedYAxis = invertedYAxis;
    }

    /**
     * Set whether the X axis has been inverted.
     *
     * @param invertedXAxis True if the X axis has been inverted, false if not.
     */
    public void setInvertedXAxis(boolean invertedXAxis)
    {
        this.invertedXAxis = invertedXAxis;
    }

    /**
     * A node has been added to the sceneGraph by this scene node instance
     *
     * @param node The node which has been added.
     */
    @Override
    public void OnNodeAdded(SceneNode node)
    {
        emitter = node;
        if(exited)
        {
            // The state has already exited, so the late emitter is stopped as exit would have.
            stopEmitter();
        }
    }
}
