/*
 * Declares the callbacks a controller implements for an OpenGL view: per-frame update and draw,
 * drawing into a rect, and surface creation and size changes.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface OpenGLViewDelegate
{
    void openGLViewDrawInRect(OpenGLView openGLView, Rect rect);
    void doUIUpdate();
    void doUIDraw();

    void onSurfaceChanged(GL10 gl, int width, int height);
    void onSurfaceCreated(GL10 gl, EGLConfig config);
}
