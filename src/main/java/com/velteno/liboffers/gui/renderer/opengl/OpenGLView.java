package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A platform-specific view implementation for backing OpenGL layers.
 *
 * This class creates a view into which OpenGL content can be drawn.
 *
 * See {@link OpenGLViewDelegate} for the methods that the delegate must implement to draw OpenGL content.
 *
 * @see OpenGLViewDelegate
 * @see OpenGLRenderer
 */
public class OpenGLView extends GLSurfaceView implements OpenGLRendererDelegate {

	private static final String LOG_TAG = "OffersOpenGLView";

	/**
	 * Fraction of the remaining colour gap closed per nominal frame, so 0.2 closes a fifth of it
	 * each step.
	 */
	private static final float BACKGROUND_COLOUR_INTERP_RATE = 0.2f;			// the interpolation rate used when lerping between background colours

	// The delegate that implements OpenGL rendering code and provides the context for the view
	private WeakReference<OpenGLViewDelegate> delegate = new WeakReference<OpenGLViewDelegate>(null);

	// The region into which the view is most recently rendered
	private Rect bounds;

	// The centre of the render region
	private PointF center;

	private int targetBackgroundColour;
	private int currentBackgroundColour;

	// Whether the current background colour has changed and needs to be applied
	private boolean backgroundColourChanged;

	/**
	 * When this is off, setting a target colour does not mark the colour as changed and no
	 * interpolation runs.
	 */
	protected boolean backgroundLayerEnabled;

	public void setTargetBackgroundColour(int targetBackgroundColour) {
		this.targetBackgroundColour = targetBackgroundColour;
		// A new target only triggers a clear colour update while the background layer is enabled.
		if (backgroundLayerEnabled) {
			backgroundColourChanged = true;
		}
	}

	public int targetBackgroundColour() {
		return targetBackgroundColour;
	}

	public void setBackgroundLayerEnabled(boolean backgroundLayerEnabled) {
		this.backgroundLayerEnabled = backgroundLayerEnabled;
	}

	public boolean isBackgroundLayerEnabled() {
		return backgroundLayerEnabled;
	}

	protected boolean backgroundLayerActive;

	public boolean isBackgroundLayerActive() {
		return backgroundLayerActive;
	}

	public void setBackgroundLayerActive(boolean backgroundLayerActive) {
		this.backgroundLayerActive = backgroundLayerActive;
	}

	public boolean hasBackgroundColourChanged() {
		return backgroundColourChanged;
	}

	public void setBackgroundColourChanged(boolean backgroundColourChanged) {
		this.backgroundColourChanged = backgroundColourChanged;
	}

	/**
	 * Sets a delegate to be called to perform OpenGL operations
	 *
	 * @param delegate the delegate to be called
	 */
	public void setDelegate (OpenGLViewDelegate delegate) {
		OffersLog.d(LOG_TAG, "setting OpenGLView delegate: " + delegate);
		this.delegate = new WeakReference<OpenGLViewDelegate>(delegate);
	}

	public Rect getBounds() {
		return bounds;
	}

	/**
	 * Always false, so touch events are never intercepted here.
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) { 
		return false;
	}

	public OpenGLView(Context context) {
		super(context);

		initialise();
	}

	public OpenGLView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialise();
	}

	private static final int kEAGLRenderingAPIOpenGLES1 = 1;
	private static final int kEAGLRenderingAPIOpenGLES2 = 2;
	
	/** the OpenGL version used */
	private static final int OPENGL_VERSION = kEAGLRenderingAPIOpenGLES2;

	/**
	 * Set-up the OpenGL view
	 */
	protected void initialise() {
		OffersLog.d(LOG_TAG,"initialise");

		// Layout editors have no GL support, so all set-up is skipped and the fields stay unset.
		if(isInEditMode()) {
			return;
		}
	
		targetBackgroundColour = Color.TRANSPARENT;
		currentBackgroundColour = Color.TRANSPARENT;
		backgroundColourChanged = false;
		backgroundLayerEnabled = false;

		// Single-element buffers, sized to hold one GL name or dimension each.
		this.viewRenderbuffer = IntBuffer.allocate(1);
		this.viewFramebuffer = IntBuffer.allocate(1);
		this.backingWidth = IntBuffer.allocate(1);
		this.backingHeight = IntBuffer.allocate(1);

		// Set-up the OpenGL ES context
		glFactory = new OpenGLContextFactory();
		// The factory has to be installed before setRenderer, because GLSurfaceView rejects
		// configuration changes made after the renderer is set.
		setEGLContextFactory(glFactory);
		// Must match the client version that the factory requests.
		setEGLContextClientVersion(OPENGL_VERSION);

		// Set-up the config chooser 
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		// A translucent format together with the 8-bit alpha channel from the config chooser lets
		// content behind the surface show through.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Keeps the surface drawn above the window, so transparent pixels show what lies beneath.
		setZOrderOnTop(true);

		// The renderer only holds the view weakly, so the view does not stay alive because of its
		// renderer.
		glRenderer = new OpenGLRenderer(this);
		setRenderer(glRenderer);
		// Frames are drawn only on requestRender, not continuously.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Releases the renderer, context factory and context references.
	 */
	public void cleanup() {
		OffersLog.d(LOG_TAG, "cleanup");

		this.currentContext = null;
		this.previousContext = null;

		// The renderer is detached before the reference is dropped, so GL thread callbacks still
		// in flight find no delegate.
		glRenderer.setDelegate(null);
		glRenderer = null;
		glFactory = null;
	}

	/**
	 * Frame buffer re-creation is not supported.
	 *
	 * @return always <code>false</code>
	 */
	private boolean recreateFrameBuffer() {
		return false;
	}

	/**
	 * Frame buffer creation is not needed; the surface provides it.
	 *
	 * @return always <code>true</code>
	 */
	private boolean createFramebuffer() {
		return true;
	}

	/**
	 * Checks whether the frame buffer was successfully created.
	 *
	 * @return <code>true</code> if the frame buffer was created successfully
	 */
	private boolean checkFrameBufferCreated() {
		// Needs a current context; the answer is only about whichever framebuffer is bound right
		// now.
		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		return status == GLES20.GL_FRAMEBUFFER_COMPLETE;
	}

	/**
	 * Frame buffer destruction is not supported.
	 *
	 * @return always <code>false</code>
	 */
	private boolean destroyFramebuffer() {
		return false;
	}

	/** the render buffer */
	IntBuffer viewRenderbuffer;

	/** the frame buffer */
	IntBuffer viewFramebuffer;

	/** the backing width */
	IntBuffer backingWidth;

	/** the backing height */
	IntBuffer backingHeight;

	/**
	 * Setup the view for drawing.
	 *
	 * @param bounds the view bounds to be drawn
	 */
	public void setupView(Rect bounds) {
		OffersLog.d(LOG_TAG,"setupView");

		// Capture the render thread's context; it must be valid
		this.renderThreadContext = currentEGLContext();
		// Throws when called off the GL thread or before a context exists, because the viewport
		// and clear colour calls below would have no target.
		if (this.renderThreadContext.equals(EGL10.EGL_NO_CONTEXT)) {
			throw new IllegalStateException("Render thread OpenGL context is invalid");
		}

		this.bounds = bounds;
		int width = this.bounds.width();
		int height = this.bounds.height();

		// Compute the render region's centre
		center = new PointF(width * 0.5f, height * 0.5f);

		OffersLog.d(LOG_TAG, "Setting viewport size (0,0," + width + "," + height);

		// Setup the buffer drawing
		GLES20.glViewport(0, 0, width, height);
		// Blending is turned on here, with the blend function left as whatever the context already
		// has.
		GLES20.glEnable(GLES20.GL_BLEND);

		// Applies the current colour at once, so a recreated surface clears with the same colour
		// as before.
		setClearColour();

		// Placed after the context check because the extension query needs a current context.
		OpenGLExtensions.cacheOpenGLESExtensions();
	}
	
	private void setupContextForMainThread() {
	}
	
	/**
	 * Update the view with a specified timestep.
	 *
	 * @param timestep the timestep used for background colour interpolation
	 */
	public void updateWithTimestep (double timestep, double nominalTimestepFactor) {
		// The result replaces the changed flag, so once the colour has arrived it goes back to
		// false.
		if (backgroundLayerEnabled) {
			backgroundColourChanged = updateBackgroundColourWithTimestep(timestep, nominalTimestepFactor);
		}
	}

	/**
	 * Updates the background colour with a specified timestep.
	 *
	 * @param timestep the time-step to animate with
	 *
	 * @return <code>true</code> if the background colour was changed.
	 */
	private boolean updateBackgroundColourWithTimestep (double timestep, double nominalTimestepFactor) {

		float tRed = Color.red(targetBackgroundColour) / 255f;
		float tGreen = Color.green(targetBackgroundColour) / 255f;
		float tBlue = Color.blue(targetBackgroundColour) / 255f;
		float tAlpha = Color.alpha(targetBackgroundColour) / 255f;

		float cRed = Color.red(currentBackgroundColour) / 255f;
		float cGreen = Color.green(currentBackgroundColour) / 255f;
		float cBlue = Color.blue(currentBackgroundColour) / 255f;
		float cAlpha = Color.alpha(currentBackgroundColour) / 255f;

		boolean changedBackgroundColour = false;

		float redDiff = (tRed - cRed);
		float greenDiff = (tGreen - cGreen);
		float blueDiff = (tBlue - cBlue);
		float alphaDiff = (tAlpha - cAlpha);
		// A gap within 0.001 per channel, about a quarter of one 8-bit step, counts as arrived,
		// which ends the otherwise endless approach.
		if (Math.abs(alphaDiff) > 0.001f ||
				Math.abs(redDiff) > 0.001f ||
				Math.abs(greenDiff) > 0.001f ||
				Math.abs(blueDiff) > 0.001f) {

			// scale the interpolation rate by the nominal timestep factor to compensate for the frame rate
			float framerateCompensatedInterpRate = BACKGROUND_COLOUR_INTERP_RATE * (float)nominalTimestepFactor;

			// Each channel moves linearly toward its target, e.g. current 0, target 1, rate 0.2
			// gives 0.2, then 0.36.
			float red = cRed + (redDiff * framerateCompensatedInterpRate);
			float green = cGreen + (greenDiff * framerateCompensatedInterpRate);
			float blue = cBlue + (blueDiff * framerateCompensatedInterpRate);
			float alpha = cAlpha + ( (alphaDiff * framerateCompensatedInterpRate) );

			// Set to the new interpolated colour. Once a step is too small to move any channel by
			// one 8-bit level, the colour is set to the target so that the approach ends.
			int colour = Color.argb((int)(alpha * 255), (int)(red * 255), (int)(green * 255), (int)(blue * 255));
			this.currentBackgroundColour = (colour == currentBackgroundColour) ? targetBackgroundColour : colour;

			changedBackgroundColour = true;
		}
		return changedBackgroundColour;
	}

	/**
	 * Draws the view via its delegate.
	 */
	public void display() 
	{
		// The clear colour is re-applied only when it has moved, so glClearColor is not called
		// every frame.
		if(backgroundLayerEnabled && backgroundColourChanged) {
			setClearColour();	
		} 

		OpenGLViewDelegate d = this.delegate.get();
		if (d != null) {
			// Draw into the frame buffer
			d.openGLViewDrawInRect(this, this.bounds);
		}
	}


	void setClearColour() {
    // Converts the packed ARGB int into 0-1 floats, the range glClearColor expects.
    float cRed = Color.red(currentBackgroundColour) / 255f;
    float cGreen = Color.green(currentBackgroundColour) / 255f;
    float cBlue = Color.blue(currentBackgroundColour) / 255f;
    float cAlpha = Color.alpha(currentBackgroundColour) / 255f;

    GLES20.glClearColor(cRed, cGreen, cBlue, cAlpha);
	}


	/** Flag indicating whether OpenGL context binding is enabled */
	private static final boolean ENABLE_CONTEXT_BINDING = false;

	/** flag used to test the background colouring */
	private static final boolean ENABLE_TEST_BACKGROUND_COLOUR = false;

	private EGLContext renderThreadContext;
	private EGLContext currentContext;
	private EGLContext previousContext;

	private OpenGLContextFactory glFactory;
	private OpenGLRenderer glRenderer;

	/**
	 * Context binding is disabled.
	 *
	 * @return always <code>true</code>
	 */
	public boolean bindContext() {
		return true;
	}

	/**
	 * Context unbinding is disabled.
	 *
	 * @return always <code>true</code>
	 */
	public boolean unbindContext() {
		return true;
	}

	/**
	 * Sets the current OpenGL context.
	 *
	 * @param context the context to set
	 * @return <code>true</code> if the context was set successfully
	 */
	private boolean setCurrentEGLContext (EGLContext context) {

		// eglMakeCurrent needs a real context, so null is rejected at once.
		if (context == null) {
			throw new IllegalArgumentException("Invalid OpenGL context specified");
		}

		EGL10 currentEgl = (EGL10) EGLContext.getEGL();
		EGLDisplay disp = currentEgl.eglGetCurrentDisplay();
		// The current draw and read surfaces are kept, so only the context changes.
		EGLSurface draw = currentEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
		EGLSurface read = currentEgl.eglGetCurrentSurface(EGL10.EGL_READ);
		// Returns false if the context cannot be made current with these surfaces.
		boolean result = currentEgl.eglMakeCurrent(disp, draw, read, context);
		return result;
	}
	/**
	 * Returns the current OpenGL context.
	 *
	 * @return the current OpenGL context
	 */

	private EGLContext currentEGLContext() {
		EGL10 egl = ((EGL10)EGLContext.getEGL());

		// Returns EGL_NO_CONTEXT, not null, when this thread has no current context.
		return egl.eglGetCurrentContext();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		OffersLog.d(LOG_TAG, "onAttachedToWindow");
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		OffersLog.d(LOG_TAG, "onDetachedFromWindow");
	}


	@Override
	public void openGLViewDrawInRect(OpenGLView view, Rect dirtyRect) {
		OpenGLViewDelegate d = this.delegate.get();
		if (d != null) {
			d.openGLViewDrawInRect(view, dirtyRect);
		}
	}

	@Override
	public void doUIUpdate () {
		OpenGLViewDelegate d = this.delegate.get();
		if (d != null) {
			d.doUIUpdate();
		}
	}

	@Override
	public void doUIDraw () {
		OpenGLViewDelegate d = this.delegate.get();
		if (d != null) {
			d.doUIDraw();
		}
	}

	/* implements OpenGLRendererDelegate */
	
	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		OffersLog.d(LOG_TAG,"onSurfaceChanged - " + width + ", " + height);
		// Bounds always start at the origin, so the viewport covers the whole surface.
		Rect bounds = new Rect(0, 0, width, height);
		// The view is set up before the delegate is told, so the delegate sees new bounds and
		// viewport.
		setupView(bounds);
		OpenGLViewDelegate d = delegate.get();
		if (d != null) {
			d.onSurfaceChanged(glUnused, width, height);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		OffersLog.d(LOG_TAG,"onSurfaceCreated");
		// Only forwarded; viewport and bounds wait until onSurfaceChanged supplies a size.
		OpenGLViewDelegate d = delegate.get();
		if (d != null) {
			d.onSurfaceCreated(glUnused, config);
		}
	}
}
