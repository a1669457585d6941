/*
 * Adapts GLSurfaceView renderer callbacks to an OpenGLRendererDelegate that is held only through a
 * weak reference, so the renderer never keeps its delegate alive. Each frame runs the delegate's
 * update step, then its draw step.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Forwards renderer callbacks to its delegate while the delegate is still alive.
 * 
 *
 */
class OpenGLRenderer implements GLSurfaceView.Renderer {

	private static final String LOG_TAG = "OffersOpenGLRenderer";
	/**
	 * Starts as an empty reference, so get() returns null rather than failing before any delegate
	 * is set.
	 */
	private WeakReference<OpenGLRendererDelegate> delegate = new WeakReference<OpenGLRendererDelegate>(null);

	public OpenGLRenderer (OpenGLRendererDelegate delegate) {
		this.delegate = new WeakReference<OpenGLRendererDelegate>(delegate);
	}
	
	/**
	 * Called to draw the surface's frame.
	 * 
	 */
	public void onDrawFrame(GL10 glUnused) {
		// Reads the reference once into a local, so the delegate cannot be collected between the
		// null check and the two calls.
		OpenGLRendererDelegate d = delegate.get();
		if (d != null) {
			// Update comes before draw, so each frame draws the state just advanced.
			d.doUIUpdate();
			d.doUIDraw();
		}
		else {
			OffersLog.d(LOG_TAG, "No delegate for onDrawFrame");
		}
	}

	/**
	 * Called when the surface changed size.
	 * 
	 */
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		OpenGLRendererDelegate d = delegate.get();
		if (d != null) {
			d.onSurfaceChanged(glUnused, width, height);
		}
		else {
			OffersLog.d(LOG_TAG, "No delegate for onSurfaceChanged");
		}

		// Runs after forwarding, whether or not a delegate exists.
		DeviceUtils.clearCacheData();
	}

	/**
	 * Called when the surface is created or recreated.
	 * 
	 */
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {

		OpenGLRendererDelegate d = delegate.get();
		if (d != null) {
			d.onSurfaceCreated(glUnused, config);
		}
		else {
			OffersLog.d(LOG_TAG, "No delegate for onSurfaceCreated");
		}
	}   

	public void setDelegate (OpenGLRendererDelegate delegate) {
		OffersLog.d(LOG_TAG, "Updating delegate");
		
		// Passing null, as OpenGLView's cleanup does, turns every later callback into a log line
		// only.
		this.delegate = new WeakReference<OpenGLRendererDelegate>(delegate);
	}
}
