package com.velteno.liboffers.gui.renderer.opengl;

/**
 * Compile-time switches for OpenGL debugging, both off.
 */
public class OpenGLDebug {
	public static final boolean ENABLE_GLFLUSH = false;
	public static final boolean CHECK_OPENGL_ERRORS = false;
	
	/* private to enforce constant-like class */
	private OpenGLDebug () {};
}
