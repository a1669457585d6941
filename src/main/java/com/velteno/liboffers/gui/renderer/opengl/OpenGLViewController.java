/*
 * Hosts an OpenGLView as a child of a FrameLayout and paces its updates and drawing through an
 * UpdateProxy. The proxy-facing callback doUpdate asks the view to render. The delegate callbacks
 * doUIUpdate and doUIDraw run the subclass update() unless paused, then display the view. The
 * update method and frame interval are kept in step: changing either restarts the proxy, and the
 * update method also picks the view's GLSurfaceView render mode. A surface change drops cached
 * textures and shader programs and has the scenegraph rebuild its assets.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLViewController extends FrameLayout implements ViewController, UpdateProxyDelegate, OpenGLViewDelegate
{
    // fields ----------------------------------------------------------------------------------------
    private static final String LOG_TAG = "OffersOpenGLViewController";
    private static final boolean LOG_UPDATE_PHASE = false;
    private static final boolean LOG_RENDER_PHASE = false;

    /**
     * Held weakly, so this controller alone does not keep the view alive; after addView the
     * layout's child list holds it. It may be empty until a view is set.
     */
    private WeakReference<OpenGLView> oglView = new WeakReference<OpenGLView>(null);
    private UpdateProxy proxy;

    // current approximate delta calculation
    private Date lastUpdateEndTimestamp;
    private Date currentUpdateStartTimestamp;
    // true = updates are paused
    private boolean pause;
    private OffersFrameInterval frameInterval;
    private OffersUpdateMethod offersUpdateMethod;
    /**
     * Nominal seconds per update, frameInterval.getValue()/60. It is recomputed only when
     * setFrameInterval sees a real change.
     */
    private double timeStep;

    // constructors ----------------------------------------------------------------------------------
    public OpenGLViewController(Context context)
    {
        super(context);
        initialise();
    }

    public OpenGLViewController(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initialise();
    }

    // initialisation --------------------------------------------------------------------------------
    protected void initialise()
    {
        OffersLog.d(LOG_TAG, "initialise");

        // Both setters run before the proxy exists, so their stop and start calls only refresh the
        // timestamps. This also leaves both timestamps non-null before the first tolerance check
        // reads them.
        setFrameInterval(OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        setUpdateMethod(OffersUpdateMethod.TIMER);

        this.pause = false;

        // From here on, start/stopUpdateAndRender reach the proxy instead of skipping it.
        proxy = new UpdateProxy(this, offersUpdateMethod, frameInterval);

        this.setClickable(true);
        
        // The first doUIUpdate measures its gap from this call.
        updateTimestamps();
    }

    /**
     * Builds viewClass through its public constructor taking a single Context, adds it as a child
     * and wires it up. A null class gives IllegalArgumentException. Any other failure becomes
     * IllegalStateException, including a missing constructor or a class that is not an OpenGLView
     * (ClassCastException).
     */
    public void addOpenGLViewFromClass(Class<?> viewClass)
    {
        OffersLog.d(LOG_TAG, "addOpenGLViewFromClass: " + viewClass);
        if(viewClass == null)
        {
            throw new IllegalArgumentException("Invalid view class specified for OpenGLViewController");
        }
        else
        {
            try {
                Constructor<?> ctor = viewClass.getConstructor(Context.class);
                OpenGLView view = (OpenGLView) ctor.newInstance(getContext());
                addView(view);
                onOpenGLViewAdded(view);
            } catch (Throwable e) {
                e.printStackTrace();
                throw new IllegalStateException("Failed to create OpenGL view");
            }
        }
    }

    /**
     * The delegate and weak reference are set before updateRenderMode, which reads the reference
     * and would otherwise find no view to configure.
     */
    public void onOpenGLViewAdded(OpenGLView view)
    {
        OffersLog.d(LOG_TAG, "onOpenGLViewAdded: " + view);
        view.setDelegate(this);
        setOpenGLView(view);
        updateRenderMode();
    }

    // cleanup ---------------------------------------------------------------------------------------
    protected void doCleanup()
    {
        shutdown();
    }

    /**
     * Clears the view's delegate so its callbacks stop reaching this controller, then stops the
     * proxy. With proxy null, later start/stopUpdateAndRender calls do nothing.
     */
    public void shutdown()
    {
        OpenGLView oglView = this.oglView.get();
        if(oglView != null)
        {
            oglView.setDelegate(null);
        }

        proxy.shutdown();
        proxy = null;
    }

    // getters / setters -----------------------------------------------------------------------------
    public OpenGLView getOpenGLView()
    {
        return oglView.get();
    }

    public void setOpenGLView(OpenGLView openGLView)
    {
        oglView = new WeakReference<OpenGLView>(openGLView);
    }

    public void setPaused(boolean pause)
    {
        this.pause = pause;
    }

    public boolean isPaused()
    {
        return pause;
    }

    /**
     * Only asks the view to render; the real update and draw happen in doUIUpdate and doUIDraw.
     * Under TIMER, where the render mode is RENDERMODE_WHEN_DIRTY, this request is what produces a
     * frame.
     */
    @Override
    public void doUpdate()
    {
        OpenGLView oglView = this.oglView.get();
        if(oglView != null)
        {
            oglView.requestRender();
        }
    }
    
    /**
     * Timestamps and the tolerance check run even while paused. Pause gates only update(), and
     * doUIDraw still renders.
     */
    @Override
    public void doUIUpdate()
    {
        updateTimestamps();
        checkTimeSinceLastUpdateIsWithinTolerance();
    	
        if(pause == false)
        {
        	OffersLog.d(LOG_TAG, "Update start", LOG_UPDATE_PHASE);
            update();
            OffersLog.d(LOG_TAG, "Update end", LOG_UPDATE_PHASE);
        }
    }
    
    @Override
    public void doUIDraw()
    {
    	OffersLog.d(LOG_TAG, "Render start", LOG_RENDER_PHASE);
        render();
        OffersLog.d(LOG_TAG, "Render end", LOG_RENDER_PHASE);
    }
    
    @Override
    public void update()
    {
        // to be implemented in sub class
    }

    @Override
    public void render()
    {
    	// render the content
        OpenGLView oglView = this.oglView.get();
        if(oglView != null)
        {
            oglView.display();
        }
    }

    @Override
    public void openGLViewDrawInRect(OpenGLView view, Rect rect)
    {
    	// to be implemented in sub class
    }
    
    public OffersFrameInterval frameInterval()
    {
        return frameInterval;
    }
    
    public void setFrameInterval(OffersFrameInterval frameInterval)
    {
        // Under LINKED_TO_DRAW the requested interval is ignored and LOW is used instead.
        if (offersUpdateMethod == OffersUpdateMethod.LINKED_TO_DRAW) {

            frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;

            OffersLog
                    .d(LOG_TAG,
                            "Limiting the frame interval to LOW because the update method is currently set to be linked to the draw phase");
        }

        // Passing the current interval does nothing: no recompute and no proxy restart.
        if (frameInterval != this.frameInterval) {

            this.frameInterval = frameInterval;

            // 1/(60/v) equals v/60 seconds; for example, a getValue() of 2 gives 2/60, about 0.033
            // s.
            timeStep = 1/(60d/frameInterval.getValue());

            stopUpdateAndRender();
            startUpdateAndRender();
        }
    }

    public OffersUpdateMethod updateMethod()
    {
        return offersUpdateMethod;
    }

    /**
     * On a change, it stops the proxy, hands it the new method and restarts it, then records the
     * method and re-runs setFrameInterval. The render mode is refreshed even when the method is
     * unchanged.
     */
    public void setUpdateMethod(OffersUpdateMethod updateMethod)
    {
    	if(offersUpdateMethod != updateMethod)
    	{
    		stopUpdateAndRender();
    		
            if(proxy != null)
            {
            	proxy.setUpdateMethod(updateMethod);
            }
            
            startUpdateAndRender();
            
            offersUpdateMethod = updateMethod;
            // Applies the LOW limit when the new method is linked to draw.
            setFrameInterval(frameInterval);
    	}
    	
    	updateRenderMode();
    }

    /**
     * TIMER renders only on request, through requestRender in doUpdate; every other method renders
     * continuously. With no view held nothing changes, which is why onOpenGLViewAdded calls this
     * again.
     */
    void updateRenderMode()
    {
    	if(offersUpdateMethod == OffersUpdateMethod.TIMER)
    	{
            OpenGLView oglView = this.oglView.get();
            
            if(oglView != null)
            {
                oglView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
    	}
    	else
    	{
            OpenGLView oglView = this.oglView.get();
            
            if(oglView != null)
            {
                oglView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
    	}
    }
    
    /**
     * Refreshing the timestamps first keeps the next tolerance check from counting the time spent
     * stopped.
     */
    void startUpdateAndRender()
    {
    	updateTimestamps();
    	
        if(proxy != null)
        {
            proxy.startUpdating(frameInterval);
        }
    }
    
    void stopUpdateAndRender()
    {
        if(proxy != null)
        {
            proxy.stopUpdating();
        }
    }
    
    void updateTimestamps()
    {
    	lastUpdateEndTimestamp = currentUpdateStartTimestamp;
    	currentUpdateStartTimestamp = new Date();
    }
    
    /**
     * Compares the gap between the two latest timestamps with ten times the nominal step. For
     * example, with getValue() of 1 the step is 1/60 ≈ 0.0167 s, so a gap of about 0.167 s or more
     * logs a public warning. Nothing else reacts to it.
     */
    void checkTimeSinceLastUpdateIsWithinTolerance()
    {
        // Check for updates taking more than threshold seconds
    	double timeDifference = (currentUpdateStartTimestamp.getTime() - lastUpdateEndTimestamp.getTime()) / 1000.0;
    	double expectedTimeDifference = 1/(60d/frameInterval.getValue());
    	
    	double expectedTimeDifferenceTolerance = expectedTimeDifference*10.0;
    	if(timeDifference >= expectedTimeDifferenceTolerance)
    	{
    		OffersLog.publicAPI("Offers", "WARNING: Update longer than expected. [Timestep = " + timeDifference + ", Expected = " + expectedTimeDifference + ", Threshold = " + expectedTimeDifferenceTolerance + ", FrameInterval = " + frameInterval + "]");
    	}
    }
    
    /**
     * Returns the nominal step from the frame interval, not the measured gap between updates.
     */
    public double timeSinceLastUpdate()
    {
    	return timeStep;
    }

    // ----------------------------------------------------------------------------------------------------------
    // --- ViewController
    // ----------------------------------------------------------------------------------------------------------
    @Override
    public boolean onInterceptTouchEvent(MotionEvent pEvent)
    {
        // The attached view's answer decides whether this layout intercepts the gesture.
        boolean result = getOpenGLView().onInterceptTouchEvent(pEvent);
        OffersLog.d(LOG_TAG, "onInterceptTouchEvent returning " + result, LOG_UPDATE_PHASE);
        return result;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent pEvent)
    {
        boolean result = getOpenGLView().onTouchEvent(pEvent);
        OffersLog.d(LOG_TAG, "onTouchEvent returning " + result, LOG_UPDATE_PHASE);
        return result;
    }

    // ----------------------------------------------------------------------------------------------------------
    // --- OpenGLViewDelegate
    // ----------------------------------------------------------------------------------------------------------
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        OffersLog.d(LOG_TAG, "onSurfaceChanged - " + width + ", " + height);
        // Every cached texture and shader program is dropped before the scenegraph rebuilds node
        // assets, so nodes create fresh GL objects for the new surface.
        TextureManager.getInstance().removeAllTextures();
        ShaderProgramManager.getInstance().removeAllPrograms();
        
        // we need to recreate any critical assets 
        Scenegraph.getInstance().recreateAssetsForAllNodes();
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        OffersLog.d(LOG_TAG, "onSurfaceCreated");
    }
    
    public void onPause()
    {
        OffersLog.d(LOG_TAG, "onPause");
    	// Lifecycle pause and resume go to the view; these are separate from setPaused, which only
    	// skips update().
    	getOpenGLView().onPause();
    }

    public void onResume()
    {
        OffersLog.d(LOG_TAG, "onResume");
        getOpenGLView().onResume();
    }
 }
