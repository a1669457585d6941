package com.velteno.liboffers.gui.bubblegui.bubblenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNodeBroadcastReceiver;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateClose;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFadeOff;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFloating;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateIntroDelay;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStatePop;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateRelease;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateReleaseWithVelocity;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateSwipeOffRight;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateTransitionToCorner;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BubbleNodeOpenGLImpl implements SceneNode, BubbleNode, TouchEvents, GestureEvents
{
	private static final String LOG_TAG = "OffersBubbleNode";

	private final static boolean USE_EVENT_QUEUE = true;

	// note sprites need not have a weak reference to the context as
	//	they will keep a strong reference to the context due to drawing, and as such
	//	they will not get allocated unless the context is still around
	private Context context;

	// position, rotation etc of the bubble
	private PointF position;
	private PointF rotation;
	private PointF scale;

	// The angle that the bubble spins in addition to its direction.
	private float rotationRateZRadians;

	// direction and speed
	private PointF direction;
	private float speed;
	private float targetSpeed;

	// size in pixels
	private float diameter;

	// sprite used for the bubble and reflection
	private Sprite bubbleSprite;
	private Sprite bubbleSpriteReflection;

	// the offer
	private Offer offer;

	// index of offer in current session
	private int index;

	// the icon scale
	private float iconScale;

	// the icon sprite (the brand logo in the middle of the bubble)
	private Sprite iconSprite;

	// position offset of icon (usually (0,0))
	private PointF iconOffset;

	// original icon scale factor (see above)
	private float iconScaleFactor;

	// state machine used by this node
	private StateMachine stateMachine;

	// is collision enabled on this node?
	private boolean collisionEnabled;

	// Can collision be changed to false at runtime?
	// Some things shouldn't be affected by the collision manager
	// even after being scaled down,
	// whereas other collision enabled objects might need to be disabled
	// at various points during their lifetime (usually because of scale changes)
	// and then re-enabled later
	private boolean allowCollisionChanges;

	// the current alpha multipler.
	// setting this value will adjust the alpha of this node's components
	// (note that sprites must be "alphatextures" to be able to change alpha)
	private float alphaMultiplier;

	// receiver to allow us to activate, close etc
	private BubbleNodeBroadcastReceiver receiver;

	OfferGuiTelemetryHandler offerGuiTelemetryHandler;

	WeakReference<OfferGuiSession> offerGuiSession = new WeakReference<OfferGuiSession>(null);

    /////////////////////////////////////////////////////////////////////////
    // queue for storing data in when it needs to be processed...
    // most notably, for storing data to be processed
    //	in the update method
    //  (for situtations where deleting particular nodes in response
    //	to surface changes needs to happen in the same thread
    //	that the update() is called on!)
    // Must contain strings only
    Queue<String> eventQueue;

	public BubbleNodeOpenGLImpl(Context context)
	{
		// store the context
    	this.context = context;

    	// vectors
    	iconOffset = new PointF();
    	position = new PointF();
    	rotation = new PointF();
    	scale = new PointF();
    	direction = new PointF();

		// The context is already stored at this point, so the receiver gets a valid context from
		// getContext().
		receiver = new BubbleNodeBroadcastReceiver(this, getContext());

        eventQueue = new ConcurrentLinkedQueue<String>();
	}

	public void initialise(HashMap<String,Object> initialisationData)
	{
		OffersLog.d(LOG_TAG, "initialise", false);

		// "index" and "offerData" are required keys. A missing index fails on unboxing, and a
		// missing offer fails at getPurgableBitmap().
		index = (Integer) initialisationData.get("index");

		// main vector properties
		iconOffset.x = 0.0f;
		iconOffset.y = 0.0f;
		targetSpeed = 30.0f;
		alphaMultiplier = 1.0f;

		//////////////////////////////////////////////////////////////////////
		// get the telemetry
		if(initialisationData.containsKey("telemetryHandler"))
			offerGuiTelemetryHandler = (OfferGuiTelemetryHandler)initialisationData.get("telemetryHandler");

		//////////////////////////////////////////////////////////////////////
		// get the offer session
		if(initialisationData.containsKey("guiSession"))
			offerGuiSession = new WeakReference<OfferGuiSession>((OfferGuiSession)initialisationData.get("guiSession"));

		//////////////////////////////////////////////////////////////////////
		// get the speed
		if(initialisationData.containsKey("speed"))
			targetSpeed = (Float)initialisationData.get("speed");

		// get the rate of spin
		float rotZRate = 0.0f;
		if(initialisationData.containsKey("rotationRateZ"))
				rotZRate = (Float)initialisationData.get("rotationRateZ");
		// convert to radians
		rotationRateZRadians = (float)Math.toRadians(rotZRate);

		//////////////////////////////////////////////////////////////////////
		// get the offer data object from the initialisation data
		offer = (Offer) initialisationData.get("offerData");

		//////////////////////////////////////////////////////////////////////
		// create the icon sprite
		Bitmap offerImage = offer.getPurgableBitmap();
		// The icon cannot be built without the offer bitmap, so initialisation stops here.
		if(offerImage == null)
			throw new IllegalStateException("Failed to get purgeable bitmap from offer data");
		iconSprite = new SpriteOpenGLImpl(getContext(), offer.getId().toString(), offerImage, true);

		//////////////////////////////////////////////////////////////////////
		// create the bubble sprite
		String imageName = null;

		if(initialisationData.containsKey("image"))
			imageName = (String) initialisationData.get("image");

		if(imageName != null)
			bubbleSprite = new SpriteOpenGLImpl(getContext(), "bubble", imageName);


		//////////////////////////////////////////////////////////////////////
		// create reflection if "reflectionsEnabled" is set to true
		//	default is false

		boolean reflectionsEnabled = false;
		if(initialisationData.containsKey("reflectionsEnabled"))
			reflectionsEnabled = (Boolean)initialisationData.get("reflectionsEnabled");

		if(reflectionsEnabled) {
			String reflectionImageName = null;
			if(initialisationData.containsKey("reflection"))
				reflectionImageName = (String)initialisationData.get("reflection");

			if(reflectionImageName != null)
				bubbleSpriteReflection = new SpriteOpenGLImpl(getContext(), "bubblereflection", reflectionImageName);
		}

		//////////////////////////////////////////////////////////////////////
		// get the size - in pixels
		float size = 128.0f;
		
		// we now get the size in DIPS and convert it to pixels
		if(initialisationData.containsKey("size"))
			size = (Float)initialisationData.get("size");
		// The size is given in density-independent units and converted to pixels here, before the
		// optional factor and the minimum. For example, 64 at a content scale of 2 gives 128, and
		// a sizeScaleFactor of 0.5 gives 64, which is then raised to 75.
		size *= DeviceUtils.contentScaleFactor(context);
		
		// also get a size scale factor, defaults to 1.0
		float sizeScaleFactor = 1.0f;
		if(initialisationData.containsKey("sizeScaleFactor"))
			sizeScaleFactor = (Float)initialisationData.get("sizeScaleFactor");
		size *= sizeScaleFactor;

		// minimum size is 75
		size = Math.max(size, 75.0f);

		// set the size
		diameter = size;
		
		//////////////////////////////////////////////////////////////////////
		// get the corner the bubble starts in
		//	make this the bottom right if its not given
		OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
		if(initialisationData.containsKey("corner"))
			corner = (OfferSession.OffersCorner)initialisationData.get("corner");

		//////////////////////////////////////////////////////////////////////
		// determine the initial position depending on the corner the bubble
		//	is supposed to start from
		PointF startingPosition = determineInitialPositionFromCorner(corner);
		// The start point is a full diameter outside the screen on both axes of the chosen corner,
		// so the bubble enters from off screen.
		setPosition(startingPosition);

		//////////////////////////////////////////////////////////////////////
		// Determine the direction to "throw" from the angle given from the corner.
		float angle = 45.0f;
		// Check to see if the angle to throw the bubble is given
		if(initialisationData.containsKey("releaseAngle"))
			angle = (Float)initialisationData.get("releaseAngle");
		// Convert to radians
		float angleRadians = (float)Math.toRadians(angle);
		
		// The throw direction points from the corner back into the screen. In this y-up coordinate
		// system, bottom right at 45 degrees gives (-0.707, 0.707).
		direction = determineInitialDirectionsFromCorner(corner, angleRadians);

		// The bubble starts at its target speed, so speedScale in update() begins at 1.
		speed = targetSpeed;

		//////////////////////////////////////////////////////////////////////
		// Set default rotation and scale.
		rotation = new PointF(0.0f, 0.0f);
		// The bubble sprite is scaled by the radius. A diameter of 75 gives a scale of 37.5.
		scale = new PointF(radius(), radius());

		//////////////////////////////////////////////////////////////////////
		// store the base icon scale factor
		//	this is used globally throughout the bubble code to determine
		//	how big the icon is
		iconScaleFactor = 0.65f;
		if(initialisationData.containsKey("iconScale"))
			iconScaleFactor = (Float)initialisationData.get("iconScale");

		// minimum icon scale is 0.5
		iconScaleFactor = Math.max(iconScaleFactor, 0.5f);
		// set the icon scale
		iconScale = radius() * iconScaleFactor;
		//////////////////////////////////////////////////////////////////////

		//////////////////////////////////////////////////////////////////////
		// Collision stuff
		collisionEnabled = true;
		allowCollisionChanges = false;

		//////////////////////////////////////////////////////////////////////
		// get the tap type (if enabled)
		boolean tapToRelease = false;
		if(initialisationData.containsKey("tapToRelease"))
			tapToRelease = (Boolean)initialisationData.get("tapToRelease");

		// we need to write these matrices, since they need to be there
		//	for the updateTransitionTowardTargetPosition() call which happens immediately
		//	in the intro delay state!
		updateMatrices();

		//////////////////////////////////////////////////////////////////////
		// setup the state machine

		// empty state machine
		StateMachine theStateMachine = new StateMachine();

		// Without tap-to-release, the intro delay goes straight to the velocity release using the
		// "auto" type. With tap-to-release, it goes to "transtocorner" and the release type is
		// "cornerTap".
		String postIntroDelayState = "releasewithvelocity";

		// this is actually the type of state that the release with velocity state
		//	should use by default
		String releaseType = "auto";

		// add tap to release states if we have tap to release
		if(tapToRelease) {
			// transition to corner state
			BubbleNodeStateTransitionToCorner transToCornerState = new BubbleNodeStateTransitionToCorner(this);
			
			// target position: mostly offscreen, slightly offset
			//	from edge of screen it is "heading" toward
			//  it "heads" toward cornerOffsetScaleFactor * iconscale (i.e. visible part of icon) offscreen
			float cornerOffsetScaleFactor = 1.0f;
			if(initialisationData.containsKey("cornerOffsetScaleFactor"))
				cornerOffsetScaleFactor = (Float)initialisationData.get("cornerOffsetScaleFactor");
			
			// Must come after iconScale is set, because the target offset is derived from it. For
			// bottom right, with iconScale 24.375 and factor 1, the target is (right - 24.375,
			// 24.375).
			PointF targetPos = determineTransitionToCornerTargetPosFrom(corner, cornerOffsetScaleFactor);
			transToCornerState.setTargetPos(targetPos);
			transToCornerState.setOfferId(offer.getId().toString());
			transToCornerState.setInvertedYAxis(false);
			transToCornerState.setInvertedXAxis(true);
			transToCornerState.parseProperties(initialisationData);

			// corner state
			BubbleNodeStateCorner cornerState = new BubbleNodeStateCorner(this);
			cornerState.setInvertedYAxis(false);
			cornerState.setInvertedXAxis(true);
			cornerState.parseProperties(initialisationData);

			// add the states
			theStateMachine.addState(transToCornerState, "transtocorner");
			theStateMachine.addState(cornerState, "corner");

			postIntroDelayState = "transtocorner";
			releaseType = "cornerTap";
		}

		// intro delay state
		BubbleNodeStateIntroDelay introDelayState = new BubbleNodeStateIntroDelay(this);
		introDelayState.parseProperties(initialisationData);
		introDelayState.setNextState(postIntroDelayState);
		theStateMachine.addState(introDelayState, "introdelay");

        // release state
        BubbleNodeStateRelease releaseState = new BubbleNodeStateRelease(this);

		// release state that allows us to "throw" the bubble
		BubbleNodeStateReleaseWithVelocity releaseWithVelocityState = new BubbleNodeStateReleaseWithVelocity(this, releaseType);
		releaseWithVelocityState.parseProperties(initialisationData);
		
		// floating state
		BubbleNodeStateFloating floatingState = new BubbleNodeStateFloating(this);
		floatingState.setOriginalScale(scale);
		floatingState.setInvertedYAxis(false);
		floatingState.setInvertedXAxis(true);
		floatingState.parseProperties(initialisationData);
		
		// pop state
		BubbleNodeStatePop popState = new BubbleNodeStatePop(this);
		popState.setOffer(offer);
		popState.parseProperties(initialisationData);
		
		// swipe off right state
		BubbleNodeStateSwipeOffRight swipeRightState = new BubbleNodeStateSwipeOffRight(this);
		swipeRightState.parseProperties(initialisationData);

		// fade off (just a fade)
		BubbleNodeStateFadeOff fadeOffState = new BubbleNodeStateFadeOff(this);
		fadeOffState.parseProperties(initialisationData);

		// close state
		BubbleNodeStateClose closeState = new BubbleNodeStateClose(this);
		
		// add all remaining states to the machine
		theStateMachine.addState(releaseWithVelocityState, "releasewithvelocity");
		theStateMachine.addState(releaseState, "release");
		theStateMachine.addState(floatingState, "floating");
		theStateMachine.addState(popState, "pop");
		theStateMachine.addState(swipeRightState, "swipeoffright");
		theStateMachine.addState(fadeOffState, "fadeoff");
		theStateMachine.addState(closeState, "close");

		// push the states
		theStateMachine.setState("introdelay");
		stateMachine = theStateMachine;
	}

	public void shutdown() {
		OffersLog.d(LOG_TAG, "Shutdown");

		// Shutdown the state machine; need to do this so that the states can unset any observers, touch events, etc in them,
		//	so that they are able to be garbage collected.
		stateMachine.shutdown();

		// delete all the sprites
		shutdownSprites();

		// shutdown the receiver
		receiver.shutdown();
		receiver = null;
	}

	public void processMessage(HashMap<String, Object> message) {
		// we don't need this at the moment!
	}

	public void update(double timestep, double nominalTimestepFactor) {

		// The queue is drained before the state machine runs, so a queued removal or sprite
		// release takes effect before this frame's state update.
		if (USE_EVENT_QUEUE)
            processEventQueue();

		stateMachine.updateState(timestep, nominalTimestepFactor);

		// Update any matrices we need to update.
		updateMatrices();

		// Update rotation based on speed (the faster the speed, the faster the bubble spins.)
		float speedScale = speed / targetSpeed;
		float rotationZPerSecond = FloatMath.sin((float)(rotationRateZRadians * speedScale * timestep));
		// Only the Z spin is kept in rotation.x. The y component is reset to zero every frame.
		rotation = new PointF(rotation.x + rotationZPerSecond, 0.0f);
	}

	/**
	 * Drains every queued string on the thread that calls update(). This keeps sprite deletion and
	 * scene removal off the broadcast receiver callbacks. poll() returns null once the queue is
	 * empty, which ends the loop.
	 */
	private void processEventQueue()
	{
		try
		{
			// iterate through all the event types
			for(String element = eventQueue.poll(); element != null; element = eventQueue.poll())
			{
				OffersLog.d(LOG_TAG, "Processing event: " + element);

				// Each event has its own try, so one failing event is logged and the rest of the
				// queue is still processed in this pass.
				try
				{
					// Only "shutdownSprites" and "removeFromScene" are understood. Any other
					// string is logged and dropped.
					if(element.equals("shutdownSprites"))
					{
						shutdownSprites();
					}
					else if(element.equals("removeFromScene"))
					{
						removeFromScene();
					}
					else
					{
						OffersLog.e(LOG_TAG, "Invalid event type specified: " + element);
					}
				}
				catch(Throwable e)
				{
					OffersLog.e(LOG_TAG, "Failed to process event " + element);
					e.printStackTrace();
				}
			}
		}
		catch (Throwable e)
		{
			OffersLog.e(LOG_TAG, "Failed to process event queue");
			e.printStackTrace();
		}
	}

	public void draw(float[] projectionMatrix) {
		// icon alpha - note these sprites are alphatextures
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// draw the icon
		if(iconSprite != null)
			iconSprite.drawWithProjectionMatrix(projectionMatrix);

		// bubble alpha - note these sprites are not alphatextures so the backgrounds will be opaquish
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);

		if(bubbleSprite != null)
			bubbleSprite.drawWithProjectionMatrix(projectionMatrix);

		// reflection (may not be specified)
		if(bubbleSpriteReflection != null)
			bubbleSpriteReflection.drawWithProjectionMatrix(projectionMatrix);
	}

	/**
	 * Test if bubble contains the point (i.e. the touch event etc)
	 *
	 * @param point point to test (assumed to have origin top left of screen)
	 * @return true if bubble contains the point, false otherwise.
	 */
	public boolean hitTest(PointF point)
	{
        // get the screenBounds
        RectF screenBounds = DeviceUtils.screenbounds(getContext());
        float boundsY = screenBounds.height();

		// our internal bubble position uses the opengl coordinate system,
		//	so flip it to the screen coordinate system of the point
		PointF currentPos = new PointF(position.x, boundsY - position.y);    // position is from the centre of the node...

		float xdiff = currentPos.x - point.x;
		float ydiff = currentPos.y - point.y;

		float xdiffSqr = xdiff * xdiff;
		float ydiffSqr = ydiff * ydiff;

		float distSqr = xdiffSqr + ydiffSqr;
		float radius = radius();
		float radiusSqr = radius * radius;

		// Squared distances avoid a square root. A point exactly on the rim counts as a hit.
		return distSqr <= radiusSqr;
	}

	public boolean hitTest(PointF testPoint, float testRadius)
	{
		// Unlike hitTest(PointF), this compares in the node's own y-up coordinates with no flip.
		// It returns true when the two circles touch or overlap, that is, when the distance is at
		// most the sum of the radii.
		PointF currentPos = new PointF(position.x, position.y);    // position is from the centre of the node...

		float xdiff = currentPos.x - testPoint.x;
		float ydiff = currentPos.y - testPoint.y;

		float xdiffSqr = xdiff * xdiff;
		float ydiffSqr = ydiff * ydiff;

		float distSqr = xdiffSqr + ydiffSqr;
		float radius = radius();
		float radiusSqr = (radius + testRadius) * (radius + testRadius);

		return distSqr <= radiusSqr;
	}

    public PointF velocity()
    {
        // velocity is the speed multiplied by the direction...
        float velX = direction.x * speed;
        float velY = direction.y * speed;

        return new PointF(velX, velY);
    }

	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	//// THESE METHODS DON'T DO ANYTHING DIRECTLY TO THE SPRITES!
	//// ACCESSORS, BASICALLY!
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

	public void setScale(PointF scale) {
		this.scale = scale;
	}

	public PointF scale() {
		return scale;
	}

	public void setRotation(PointF rotation) {
		this.rotation = rotation;
	}

	public PointF rotation() {
		return rotation;
	}

	public float radius() {
		return diameter * 0.5f;
	}

	public void setCollisionEnabled(boolean enabled) {
		this.collisionEnabled = enabled;
	}

	public boolean collisionEnabled() {
		return this.collisionEnabled;
	}

	public void setAllowCollisionChanges(boolean enabled) {
		this.allowCollisionChanges = enabled;
	}

	public boolean allowCollisionChanges() {
		return this.allowCollisionChanges;
	}

	public void setAlphaMultiplier(float alpha) {
		// store the new alpha
		this.alphaMultiplier = alpha;

		// set the alpha of the icon and the bubble sprite
		if (iconSprite != null)
			iconSprite.updateAlpha(alpha);
		if (bubbleSprite != null)
			bubbleSprite.updateAlpha(alpha);
		if (bubbleSpriteReflection != null)
			bubbleSpriteReflection.updateAlpha(alpha);
	}

	public float alphaMultiplier() {
		return alphaMultiplier;
	}

	public void setPosition(PointF position) {
		this.position = position;
	}

	public PointF position() {
		return position;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float speed() {
		return speed;
	}

	/**
	 * Set a new direction vector.  This will be normalised before it is set.
	 * @param direction Direction vector to set.
	 */
	public void setDirection(PointF direction) {
		// normalise before setting it
		float lengthSqr = direction.x * direction.x + direction.y * direction.y;
		// A zero-length vector is ignored and the previous direction is kept. A stored direction
		// is always unit length.
		if (lengthSqr > 0) {
			float length = FloatMath.sqrt(lengthSqr);
			float normalisedDirectionX = direction.x / length;
			float normalisedDirectionY = direction.y / length;
			this.direction = new PointF(normalisedDirectionX, normalisedDirectionY);
		}
	}

	public PointF direction() {
		return direction;
	}

	public Context getContext() {
		return context;
	}

	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

	/**
	 * Recreate the assets to allow us to be cleared and then restored when the context is lost
	 */
	public void recreateAssets() {
		if (bubbleSprite != null) {
			bubbleSprite.recreate();
		}
		if (bubbleSpriteReflection != null) {
			bubbleSpriteReflection.recreate();
		}
		if (iconSprite != null) {
			// The icon bitmap is fetched again from the offer rather than reused, because it is
			// purgeable and may have been released since the sprite was made.
			Bitmap offerImage = offer.getPurgableBitmap();
			iconSprite.recreate(offerImage, true);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// TOUCH HANDLING
	//
	// Stick all touch events back to the statemachine,
	// as it contains all the state specific code and
	// data and should be able to work out what to do
	// with the touch event.
	//
	//////////////////////////////////////////////////////////////////////

	public void touchesBegan(MotionEvent event, View view) {
		stateMachine.touchesBegan(event, view);
	}

	public void touchesMoved(MotionEvent event, View view) {
		stateMachine.touchesMoved(event, view);
	}

	public void touchesCancelled(MotionEvent event, View view) {
		stateMachine.touchesCancelled(event, view);
	}

	public void touchesEnded(MotionEvent event, View view) {
		stateMachine.touchesEnded(event, view);
	}

	//////////////////////////////////////////////////////////////////////
	// GESTURE HANDLING
	//////////////////////////////////////////////////////////////////////

	public void gestureRecognized(GestureRecognizer gestureRecognizer) {
		stateMachine.gestureRecognized(gestureRecognizer);
	}

	//////////////////////////////////////////////////////////////////////
	// HELPER METHODS
	//////////////////////////////////////////////////////////////////////

	private void updateMatrices() {
		float[] modelMatrix = new float[16];

		//////////////////////////////
		// bubble
		Matrix.setIdentityM(modelMatrix, 0);
		// Translate first, then scale, so the scale is applied in the node's local space around
		// its centre.
		Matrix.translateM(modelMatrix, 0, position.x, position.y, 0.0f);
		Matrix.scaleM(modelMatrix, 0, scale.x, scale.y, 1.0f);

		// The reflection should NOT rotate with the bubble
		if (bubbleSpriteReflection != null) {
			bubbleSpriteReflection.setMatrix(modelMatrix);
		}

		Matrix.rotateM(modelMatrix, 0, rotation.x, 0.0f, 0.0f, 1.0f);
		if (bubbleSprite != null) {
			bubbleSprite.setMatrix(modelMatrix);
		}

		//////////////////////////////
		// icon
		Matrix.setIdentityM(modelMatrix, 0);
		float iconPosX = position.x + iconOffset.x;
		float iconPosY = position.y + iconOffset.y;
		Matrix.translateM(modelMatrix, 0, iconPosX, iconPosY, 0.0f);
		Matrix.scaleM(modelMatrix, 0, iconScale, iconScale, 1.0f);
		if (iconSprite != null) {
			iconSprite.setMatrix(modelMatrix);
		}
	}

	/**
	 * Determines the initial position of the bubble depending on what corner the bubble
	 * should start from - slightly offset from the screen bounds.
	 *
	 * @param corner Corner position to calculate the initial position from.
	 * @return Point representing the initial position of this component, based on corner passed in.
	 */
	private PointF determineInitialPositionFromCorner(OfferSession.OffersCorner corner) {
		// Get the screen bounds, which will be used as reference.
		RectF screenBounds = DeviceUtils.screenbounds(getContext());
		// Initial position will be offscreen, offset by the diameter.
		float maxDimension = diameter;
		// Vector holding the values of the initial position
		float xpos = 0;
		float ypos = 0;

        switch(corner)
        {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                xpos = maxDimension + screenBounds.right;
                ypos = -maxDimension;
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                xpos = -maxDimension;
                ypos = -maxDimension;
                break;
            case OFFERS_CORNER_TOP_LEFT:
                xpos = -maxDimension;
                ypos = maxDimension + screenBounds.bottom;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                xpos = maxDimension + screenBounds.right;
                ypos = (maxDimension + screenBounds.bottom);
                break;
	        // An unrecognised corner leaves the start point at (0,0).
	        default:
		        break;
        }

		return new PointF(xpos, ypos);
	}

	/**
	 * Determines the initial direction vector of the bubble depending on the corner
	 * and degrees that the user "throws" the bubble from.
	 *
	 * @param corner Corner position
	 * @param angleRadians Angle to throw the bubble at, in radians
	 * @return Point representing the initial direction vector
	 */
	private PointF determineInitialDirectionsFromCorner(OfferSession.OffersCorner corner, float angleRadians) {
		float dirX = 0.0f;
		float dirY = 0.0f;

        switch(corner)
        {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                dirX = -FloatMath.cos(angleRadians);
                dirY = FloatMath.sin(angleRadians);
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                dirX = FloatMath.cos(angleRadians);
                dirY = FloatMath.sin(angleRadians);
                break;
            case OFFERS_CORNER_TOP_LEFT:
                dirX = FloatMath.cos(angleRadians);
                dirY = -FloatMath.sin(angleRadians);
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                dirX = -FloatMath.cos(angleRadians);
                dirY = -FloatMath.sin(angleRadians);
                break;
	        default:
		        break;
        }

		return new PointF(dirX, dirY);
	}

	/**
	 * Determines where to transition the bubble to from the corner passed in.
	 * 
	 * @param corner Corner to transition the bubble from.
	 * @param cornerOffsetScaleFactor Offset of the icon to determine where to transition to.
	 * @return Point representing the target position of this bubble from the corner.
	 */
	private PointF determineTransitionToCornerTargetPosFrom(OfferSession.OffersCorner corner, float cornerOffsetScaleFactor) {
		RectF screenBounds = DeviceUtils.screenbounds(getContext());
		PointF targetPos = new PointF(0.0f, 0.0f);

        switch(corner)
        {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                float cornerOffsetValue = iconScale * cornerOffsetScaleFactor;
                PointF cornerOffset = new PointF(-cornerOffsetValue, cornerOffsetValue);

                // set the target offset
                targetPos = new PointF(screenBounds.right + cornerOffset.x, cornerOffset.y);
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                cornerOffsetValue = iconScale * cornerOffsetScaleFactor;
                cornerOffset = new PointF(cornerOffsetValue, cornerOffsetValue);

                // set the target offset using a specific offset
                //	since we need the reflection offscreen
                targetPos = new PointF(cornerOffset.x, cornerOffset.y);
                break;
            case OFFERS_CORNER_TOP_LEFT:
                cornerOffsetValue = iconScale * cornerOffsetScaleFactor;
                cornerOffset = new PointF(cornerOffsetValue, -cornerOffsetValue);

                // set the target offset
                targetPos = new PointF(cornerOffset.x, (screenBounds.bottom + cornerOffset.y));
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                cornerOffsetValue = iconScale * cornerOffsetScaleFactor;
                cornerOffset = new PointF(-cornerOffsetValue, -cornerOffsetValue);

                // set the target position for the bubble
                targetPos = new PointF((screenBounds.right + cornerOffset.x), (screenBounds.bottom + cornerOffset.y));
                break;
	        // An unrecognised corner leaves the target at (0,0).
	        default:
		        break;
        }
		return targetPos;
	}

	/**
	 * Release the sprites of this node.
	 * <p/>
	 * The opengl context for this node is going to be destroyed very quickly after
	 * this node should be destroyed, so the sprites are released before that happens.
	 */
	private void shutdownSprites() {
		// delete sprites - if any of them exist
		if(bubbleSprite != null)
        {
			// Each sprite is cleared after shutdown, so later draw, alpha and matrix calls skip it
			// and a second shutdown does nothing.
			bubbleSprite.shutdown();
            bubbleSprite = null;
        }

		if(bubbleSpriteReflection != null)
        {
			bubbleSpriteReflection.shutdown();
            bubbleSpriteReflection = null;
        }

		if(iconSprite != null)
        {
			iconSprite.shutdown();
            iconSprite = null;
        }
	}

	private void removeFromScene()
	{
		Scenegraph.getInstance().removeNode(this);
	}

	/**
	 * Activate (open) offer.
	 */
	private void deferredActivation()
	{
		// Runs 500 ms after the activate broadcast. Removal is queued so that it happens on the
		// next update() rather than on this thread.
		if (offerGuiTelemetryHandler != null)
			offerGuiTelemetryHandler.offerWasActivatedWithIndex(offer, index);
        // The session is held weakly. If it has already been collected, activation is reported
        // only to telemetry.
        OfferGuiSession guiSession = offerGuiSession.get();
        if(guiSession != null)
            guiSession.activateOfferWithIndex(offer, index);

		// remove this node from the scene on the next update
        eventQueue.add("removeFromScene");
	}

	public void setIconScale(float scale) {
		iconScale = scale;
	}

	public float iconScaleFactor() {
		return iconScaleFactor;
	}

	public void setIconOffset(PointF offset) {
		iconOffset = offset;
	}

	public float targetSpeed() {
		return targetSpeed;
	}

	public void activateOffer(Intent intent) {
		// Broadcasts reach every bubble. Only the node whose hashCode matches "ownerhashcode"
		// reacts, and a missing extra reads as 0.
		int hashcode = intent.getIntExtra("ownerhashcode", 0);

		// is it me?!
		if (hashcode == this.hashCode())
        {
			// activate the offer after a little delay
			try {
				// The Handler binds to the calling thread's Looper. If it cannot be created, the
				// failure is logged and the sprites are still released below.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						deferredActivation();
					}
				}, 500);
			} catch (Throwable throwable) {
				OffersLog.e(LOG_TAG, "Exception occured trying to queue up deferred activation");
				throwable.printStackTrace();
			}

            if(USE_EVENT_QUEUE)
            {
                // Sprite release is queued so that the GL resources are freed on the update
                // thread, not inside the broadcast callback.
                eventQueue.add("shutdownSprites");
            }
            else
			{
                shutdownSprites();
			}
		}
	}

	public void closeOffer(Intent intent)
    {
		final int hashcode = intent.getIntExtra("ownerhashcode", 0);
		// is it me?!
		if (hashcode == this.hashCode())
        {
			// Telemetry, when a handler was given, is reported straight away, but removal from the
			// scene is deferred to the next update().
			if (offerGuiTelemetryHandler != null)
				offerGuiTelemetryHandler.offerWasClosedWithIndex(offer, index);

            if(USE_EVENT_QUEUE)
            {
                eventQueue.add("removeFromScene"); // kill them!
            }
            else
			{
                removeFromScene(); // kill them!
			}
		}
	}

    // basically, just removes itself from the scenegraph.
    public void removeNode(Intent intent)
    {
        final int hashcode = intent.getIntExtra("ownerhashcode", 0);
		// is it me?!
		if (hashcode == this.hashCode())
        {
            if(USE_EVENT_QUEUE)
            {
                eventQueue.add("removeFromScene"); // kill them!
            }
            else
			{
                removeFromScene(); // kill them!
			}
		}
    }

	public void offerReleased(Intent intent)
    {
		int hashcode = intent.getIntExtra("ownerhashcode", 0);
		// is it me?!
		if (hashcode == this.hashCode())
        {
			if (offerGuiTelemetryHandler != null)
				offerGuiTelemetryHandler.offerWasReleasedWithIndex(offer, index);
            // The release is reported to telemetry when a handler was given, and to the session
            // only if it is still reachable.
            OfferGuiSession guiSession = offerGuiSession.get();
            if(guiSession != null)
                guiSession.offerWasReleasedWithIndex(offer, index);
		}
	}
}
