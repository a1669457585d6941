/*
 * Declares the callbacks OpenGLRenderer forwards from the GL thread: surface creation and resize,
 * then per-frame update and draw.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface OpenGLRendererDelegate {
	void openGLViewDrawInRect (OpenGLView view, Rect dirtyRect);
	void doUIUpdate();
	void doUIDraw ();
	void onSurfaceCreated(GL10 glUnused, EGLConfig config);
   	void onSurfaceChanged(GL10 glUnused, int width, int height);
}
