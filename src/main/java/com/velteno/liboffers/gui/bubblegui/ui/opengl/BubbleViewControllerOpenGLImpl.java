/*
 * Drives the OpenGL bubble GUI. Public calls hand their work to the GL thread through queueEvent,
 * where Scenegraph nodes for bubbles and badges are created or sent messages. A floating-offer
 * counter, raised by release intents and lowered by remove intents, decides when the background
 * layer turns on or off, and each change is announced with an offerBackgroundLayerActive local
 * broadcast. update advances the Scenegraph and view each frame and rebuilds the projection used
 * for drawing. cleanup unregisters the receiver, releases the shared singletons on the GL thread,
 * then reports completion to the weakly held delegate on the UI thread.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewControllerBroadcastReceiver;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.renderer.opengl.ShaderProgramManager;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl.EmitterNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BubbleViewControllerOpenGLImpl extends OpenGLViewController implements BubbleViewController {

    private static final String LOG_TAG = "OffersBubbleViewController";

    private BubbleViewControllerBroadcastReceiver receiver;
    /**
     * Held weakly so the controller does not keep the delegate alive; it starts as an empty
     * reference, so get() returns null instead of the field being null.
     */
    private WeakReference<ViewControllerDelegate> vcDelegate;

    /**
     * Zero-based position given to each new bubble and to telemetry; it is incremented after every
     * bubble creation and reset only by initialise.
     */
    private int offerDisplayIndex;
    /**
     * Changed only on the GL thread. A removal without a matching release takes it below zero, and
     * the next release then only brings it back to zero without activating the layer.
     */
    private int numberOfOffersFloating;
    private OfferGuiTelemetryHandler offerGuiTelemetryHandler;
    /**
     * Orthographic matrix rebuilt in update from the view bounds and read by openGLViewDrawInRect.
     */
    private float projectionMatrix[] = new float[16];
    private boolean backgroundLayerEnabled;
    private boolean enableGreyBackgroundAfterAutoRelease;

    public BubbleViewControllerOpenGLImpl(Context context) {
        super(context);
        this.vcDelegate = new WeakReference<ViewControllerDelegate>(null);
    }

    public BubbleViewControllerOpenGLImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.vcDelegate = new WeakReference<ViewControllerDelegate>(null);
    }

    /**
     * Resets the counters and flags and creates the broadcast receiver; cleanup calls
     * receiver.shutdown, so initialise must have run first.
     */
    protected void initialise() {
        super.initialise();

        this.numberOfOffersFloating = 0;
        this.backgroundLayerEnabled = false;
        enableGreyBackgroundAfterAutoRelease = false;
        offerDisplayIndex = 0;

        receiver = new BubbleViewControllerBroadcastReceiver(this, getContext());
    }

    @Override
    public void addBubbleViewFromClass(Class<?> aClass) {
        OffersLog.d(LOG_TAG, "addBubbleViewFromClass: " + aClass);
        super.addOpenGLViewFromClass(aClass);
        // Runs after the view is attached, so a scene left over from an earlier GUI is detected.
        checkScenegraphState();
    }

    @Override
    public void onBubbleViewAdded(BubbleView bubbleView) {
        OffersLog.d(LOG_TAG, "onBubbleViewAdded: " + bubbleView);
        super.onOpenGLViewAdded((OpenGLView) bubbleView);
        checkScenegraphState();
    }

    private void checkScenegraphState() {
        //display a warning instead of crashing if on creation there is an existing scene graph, then reset it
        int nodesActiveOnCreation = Scenegraph.getInstance().numberOfNodesInScene();
        if (nodesActiveOnCreation > 0) {
            OffersLog.w(LOG_TAG, "Scenegraph has " + nodesActiveOnCreation + " nodes active during GUI creation");
            OpenGLView oglView = getOpenGLView();
            // The reset only happens later on the GL thread, so the node count can stay nonzero
            // until this event runs.
            oglView.queueEvent(new Runnable() {
                public void run() {
                    OffersLog.d(LOG_TAG, "Resetting scene");
                    // Released in the same order as in doCleanupOnGLThread: Scenegraph first, then
                    // textures, then shaders.
                    Scenegraph.releaseInstance();
                    TextureManager.releaseInstance();
                    ShaderProgramManager.releaseInstance();
                }
            });
        }
    }

    /**
     *
     * @param initialisationData May contain one or more of the following keys, each with a Boolean value:
     *                           "backgroundLayerEnabled" sets the backgroundLayerEnabled property.
     *                           "enableGreyBackgroundAfterAutoRelease": when true, an offer released with
     *                           release type "cornerTap" enables the grey background layer even if
     *                           backgroundLayerEnabled is false. Defaults to false.
     */
    public void initialise(HashMap<String, Object> initialisationData){
        parseProperties(initialisationData);
    }

    /**
     * Missing keys leave the current values unchanged. A change of backgroundLayerEnabled is
     * pushed to the view at once if the view exists, while the grey override flag is only stored.
     * A value that is not a Boolean makes the cast throw ClassCastException.
     */
    public void parseProperties(HashMap<String, Object> properties){
        Boolean boolBackgroundLayerEnabled = (Boolean)properties.get("backgroundLayerEnabled");
        // One side is a primitive boolean, so the Boolean is unboxed and the values are compared,
        // not the references.
        if (boolBackgroundLayerEnabled != null && boolBackgroundLayerEnabled != this.backgroundLayerEnabled) {
            this.backgroundLayerEnabled = boolBackgroundLayerEnabled;
            if (this.getOpenGLView() != null) {
                this.getOpenGLView().setBackgroundLayerEnabled( this.backgroundLayerEnabled);
            }
        }

        // This local shadows the field of the same name, so the field is reached only through
        // this.
        Boolean enableGreyBackgroundAfterAutoRelease = (Boolean)properties.get("enableGreyBackgroundAfterAutoRelease");
        if (enableGreyBackgroundAfterAutoRelease != null && enableGreyBackgroundAfterAutoRelease != this.enableGreyBackgroundAfterAutoRelease) {
            this.enableGreyBackgroundAfterAutoRelease = enableGreyBackgroundAfterAutoRelease;
        }
    }

    /**
     * Releases the scene on the GL thread, then notifies the delegate's
     * onViewControllerCleanupComplete on the UI thread.
     */
    public void cleanup() {
        OffersLog.d(LOG_TAG, "cleanup");
        // Unregistering first stops further release and remove intents from queueing GL work
        // during teardown.
        receiver.shutdown();
        final OpenGLView oglView = getOpenGLView();
        oglView.queueEvent(new Runnable() {
            public void run() {
                doCleanupOnGLThread();
                // post runs the delegate callback on the UI thread only after the GL teardown
                // above has finished.
                post(new Runnable() {
                    @Override
                    public void run() {
                        ViewControllerDelegate strongDelegate = vcDelegate.get();
                        if (strongDelegate != null) {
                            strongDelegate.onViewControllerCleanupComplete();
                        }
                    }
                });
            }
        });
    }

    protected void doCleanupOnGLThread() {
        OffersLog.d(LOG_TAG, "doCleanupOnGLThread");
        OpenGLView oglView = getOpenGLView();
        // The four singletons are released while the context is bound; the context is unbound
        // before the view and the superclass are cleaned up.
        oglView.bindContext();
        ThemeManager.releaseInstance();
        Scenegraph.releaseInstance();
        TextureManager.releaseInstance();
        ShaderProgramManager.releaseInstance();
        oglView.unbindContext();
        oglView.cleanup();
        super.doCleanup();
    }

    public void offerReleased(Intent intent) {
        OffersLog.d(LOG_TAG, "offerReleased");
        // Only the releaseType extra is copied into a fresh map, so the GL thread never touches
        // the Intent. An intent without that extra gives an empty map, which the GL step treats as
        // not cornerTap.
        final HashMap<String, Object> dict = new HashMap<String, Object>(2);
        String releaseType = intent.getStringExtra("releaseType");
        if (releaseType != null) {
            dict.put("releaseType", releaseType);
        }

        this.getOpenGLView().queueEvent(new Runnable() {
            public void run() {
                doOfferReleasedOnGLThread(dict);
            }
        });
    }

    private void doOfferReleasedOnGLThread(HashMap<String, Object> releaseData) {
        OffersLog.d(LOG_TAG, "doOfferReleasedOnGLThread");

        // The override applies only when the flag is set, the layer is not yet enabled, and the
        // release type is exactly cornerTap; equals is called on the literal, so a missing type
        // just compares false.
        boolean enableGreyBackgroundOverride = false;
        if (this.enableGreyBackgroundAfterAutoRelease && !this.backgroundLayerEnabled) {
            String releaseType = (String)releaseData.get("releaseType");
            if ("cornerTap".equals(releaseType)) {
                enableGreyBackgroundOverride = true;
            }
        }

        //multiple offer count
        this.numberOfOffersFloating ++;

        OffersLog.d(LOG_TAG, "Number of offers floating =  " + this.numberOfOffersFloating);

        // Example: count 0 becomes 1 while the layer is inactive. With backgroundLayerEnabled
        // true, the target colour becomes black at alpha 128, the layer is activated, and a
        // broadcast with active true is sent.
        if (this.numberOfOffersFloating > 0) {
            if (!this.getOpenGLView().isBackgroundLayerActive()) {
                if (enableGreyBackgroundOverride == true) {
                    this.backgroundLayerEnabled = true;
                    this.getOpenGLView().setBackgroundLayerEnabled(true);
                }

                // If the layer is not enabled it still becomes active, but no target colour is set
                // here.
                if (this.backgroundLayerEnabled == true) {
                    this.getOpenGLView().setTargetBackgroundColour(Color.argb(128, 0, 0, 0));
                }

                this.getOpenGLView().setBackgroundLayerActive(true);

                Intent bgLayerIntent = new Intent("offerBackgroundLayerActive");
                bgLayerIntent.putExtra("active", this.getOpenGLView().isBackgroundLayerActive());
                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(bgLayerIntent);
            } else if (enableGreyBackgroundOverride == true && this.backgroundLayerEnabled == false) {
                this.backgroundLayerEnabled = true;
                this.getOpenGLView().setBackgroundLayerEnabled(true);
                this.getOpenGLView().setTargetBackgroundColour(Color.argb(128, 0, 0, 0));
            }
        }
    }

    /**
     * The intent's contents are ignored; each close or activate broadcast counts as one removal.
     */
    public void offerRemoved(Intent intent) {
        OffersLog.d(LOG_TAG, "offerRemoved");
        this.getOpenGLView().queueEvent(new Runnable() {
            public void run() {
                doOfferRemovedOnGLThread();

            }
        });
    }

    private void doOfferRemovedOnGLThread() {
        OffersLog.d(LOG_TAG, "doOfferRemovedOnGLThread");
        this.numberOfOffersFloating --;
        OffersLog.d(LOG_TAG, "Number of offers floating =  " + this.numberOfOffersFloating);

        // The layer is dropped only when the count reaches exactly zero while the layer is active.
        // Example: two offers floating, two removals give 1 then 0; only the second sets the
        // colour to 0 (alpha 0) and broadcasts active false.
        if (this.numberOfOffersFloating == 0 && this.getOpenGLView().isBackgroundLayerActive()) {
            if ( this.backgroundLayerEnabled == true) {
                this.getOpenGLView().setTargetBackgroundColour(0);
            }
            this.getOpenGLView().setBackgroundLayerActive(false);

            Intent bgLayerIntent = new Intent("offerBackgroundLayerActive");
            bgLayerIntent.putExtra("active", this.getOpenGLView().isBackgroundLayerActive());
            LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(bgLayerIntent);
        }
    }

    private void setupGL() {
    }

    private void tearDownGL() {
        OpenGLView oglView = getOpenGLView();
        oglView.cleanup();
    }

    public int numberOfBubblesActive() {

        //count bubbles in the scene plus those still waiting to be created or added
        Class bubbleNodeClass = BubbleNodeOpenGLImpl.class;
        int numberOfBubblesInScene = Scenegraph.getInstance().numberOfNodesInSceneOfType(bubbleNodeClass);
        int numberOfBubblesToBeCreated = Scenegraph.getInstance().numberOfNodesToBeCreatedOfType(bubbleNodeClass);
        int numberOfBubblesToBeAdded =  Scenegraph.getInstance().numberOfNodesToBeAddedToSceneOfType(bubbleNodeClass);
        // Example: 2 bubbles in the scene, 1 waiting to be created and 1 waiting to be added gives
        // 4.
        int numberOfBubbles = numberOfBubblesInScene + numberOfBubblesToBeCreated + numberOfBubblesToBeAdded;
        return numberOfBubbles;
    }

    public void updateBubbleViewForOffer(Offer offerData, HashMap<String, Object> initialisationData){
        OffersLog.d(LOG_TAG, "updateBubbleViewForOffer");

        // The caller's map is modified later on the GL thread, when offerData, index and
        // emitterClassName are added to it.
        this.getOpenGLView().queueEvent(new UpdateBubbleViewForOfferRunnable(offerData, initialisationData, this));
    }

    /**
     * The runnable holds the offer, the map and a strong reference to the controller until the GL
     * thread runs it.
     */
    private static class UpdateBubbleViewForOfferRunnable implements Runnable {
        private final Offer offer;
        private final HashMap<String, Object> initialisationData;
        private final BubbleViewControllerOpenGLImpl target;
        UpdateBubbleViewForOfferRunnable(Offer offer, HashMap<String, Object> initialisationData, BubbleViewControllerOpenGLImpl target) {
            this.offer = offer;
            this.initialisationData = initialisationData;
            this.target = target;
        }

        @Override
        public void run() {
            target.updateBubbleViewForOfferOnGLThread(offer, initialisationData);
        }
    }

    /**
     * Fills the caller's map, asks Scenegraph to create a BubbleNodeOpenGLImpl from it, reports
     * the index to telemetry, then advances the index. Example: the third offer shown after
     * initialise gets index 2. setTelemetryHandler must have been called first, because the
     * handler is used without a null check.
     */
    private void updateBubbleViewForOfferOnGLThread(Offer offerData, HashMap<String, Object> initialisationDataIn){
        OffersLog.d(LOG_TAG, "updateBubbleViewForOfferOnGLThread");

        initialisationDataIn.put("offerData", offerData);
        // Boxed once, so the map and the telemetry call get the same value even though the field
        // is incremented afterwards.
        Integer displayIndex = offerDisplayIndex;
        initialisationDataIn.put("index", displayIndex);
        String emitterClass = EmitterNodeOpenGLImpl.class.getName();
        initialisationDataIn.put("emitterClassName", emitterClass);

        String nodeClassName = BubbleNodeOpenGLImpl.class.getName();

        Scenegraph.getInstance().createNode(nodeClassName, false, initialisationDataIn, this.getContext());

        offerGuiTelemetryHandler.offerWasDisplayedWithIndex(offerData, displayIndex);

        // advance the index used for the next displayed offer
        offerDisplayIndex++;
    }


    /**
     * Only stores the flag; unlike parseProperties, it does not push the change to the view.
     */
    public void setBackgroundLayerEnabled(boolean enabled) {

        backgroundLayerEnabled = enabled;
    }

    public boolean backgroundLayerEnabled() {
        return backgroundLayerEnabled;
    }


    private static class UpdateBadgeNotificationRunnable implements Runnable {
        private final HashMap<String, Object> initialisationData;
        private final BubbleViewControllerOpenGLImpl target;
        UpdateBadgeNotificationRunnable(HashMap<String, Object> initialisationData, BubbleViewControllerOpenGLImpl target) {
            this.initialisationData = initialisationData;
            this.target = target;
        }

        @Override
        public void run() {
            target.updateBadgeNotificationOnGLThread(initialisationData);
        }
    }

    public void updateBadgeNotification(HashMap<String, Object> initialisationData) {
        OffersLog.d(LOG_TAG, "updateBadgeNotification");
        this.getOpenGLView().queueEvent(new UpdateBadgeNotificationRunnable(initialisationData, this));
    }

    private void updateBadgeNotificationOnGLThread(HashMap<String, Object> initialisationDataIn) {
        OffersLog.d(LOG_TAG, "updateBadgeNotificationOnGLThread");
        // Passes this controller to the badge node under the parentview key.
        initialisationDataIn.put("parentview", this);
        String className = BadgeNodeOpenGLImpl.class.getName();
        Scenegraph.getInstance().createNode(className, true, initialisationDataIn, this.getContext());
    }

    public void removeBadgeNotification() {
        OffersLog.d(LOG_TAG, "removeBadgeNotification");
        this.getOpenGLView().queueEvent(new Runnable() {
            public void run() {
                removeBadgeNotificationOnGlThread();
            }
        });

    }

    /**
     * Badge nodes are not removed directly; they are sent a message with identifier shutdown.
     * Nothing is sent when no badge is in the scene, and badges still waiting to be created or
     * added are not counted.
     */
    public void removeBadgeNotificationOnGlThread() {
        OffersLog.d(LOG_TAG, "removeBadgeNotificationOnGlThread");
        int amountToRemove = Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeOpenGLImpl.class);

        if (amountToRemove != 0) {
            HashMap<String, Object> message = new HashMap<String, Object>(1);
            message.put("identifier", "shutdown");
            Scenegraph.getInstance().sendMessageToNodesOfType(BadgeNodeOpenGLImpl.class, message);
        }
    }

    @Override
    public void update() {
        double dt = this.timeSinceLastUpdate();
        // Expresses the elapsed time in 30 fps frames. Example: 0.0333 s gives 1.0, and a 60 fps
        // frame of about 0.0167 s gives about 0.5.
        double dtNormalised = dt / 0.0333333333;

        final OpenGLView oglView = getOpenGLView();
        Rect bounds = oglView.getBounds();
        // Maps pixel coordinates with the origin at the bottom-left, x from 0 to the width, y
        // upward to the height, and depth from -1 to 1.
        Matrix.orthoM(projectionMatrix, 0, 0, bounds.width(), 0, bounds.height(),-1, 1);

        oglView.bindContext();
        // A failing scene update is logged and swallowed, so the view still advances and the
        // context is still unbound.
        try {
            Scenegraph.getInstance().update(dt, dtNormalised);
        } catch (Throwable e) {
            OffersLog.e("BubbleViewControllerViewImpl", "Failed to update scenegraph");
            e.printStackTrace();
        }
        oglView.updateWithTimestep(dt, dtNormalised);
        oglView.unbindContext();
    }


    @Override
    public void openGLViewDrawInRect(OpenGLView view, Rect bounds) {
        // Clears only the colour buffer, then draws the scene with the matrix from the latest
        // update.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Scenegraph.getInstance().drawWithProjectionMatrix(projectionMatrix);
    }

    public void setViewControllerDelegate(ViewControllerDelegate vcDelegate) {
        // Replaces the reference, so only the most recent delegate receives the cleanup callback.
        this.vcDelegate = new WeakReference<ViewControllerDelegate>(vcDelegate);
    }

    public void setTelemetryHandler(OfferGuiTelemetryHandler telemetryHandler){
        this.offerGuiTelemetryHandler = telemetryHandler;
    }
}
