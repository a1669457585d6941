package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.OffersLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Factory used to create OpenGL contexts.
 * 
 * Specifies that the OpenGL ES2 client version is used.
 * 
 */
public class OpenGLContextFactory implements GLSurfaceView.EGLContextFactory {

	/** The EGL client version used */
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	/** The default config chosen */
	private EGLConfig defaultConfig;

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display,
			EGLConfig eglConfig) {
		// Defaults to an OpenGL ES 2 context that shares no objects with any other context.
		return createContext(egl, display, eglConfig, 2.0,
				EGL10.EGL_NO_CONTEXT);
	}

	/**
	 * Creates a shared OpenGL context.
	 * 
	 * @param egl
	 *            a reference to the EGL10 interface
	 * @param display
	 *            the EGL display
	 * @param eglConfig
	 *            the configuration
	 * @param version
	 *            the OpenGL version to use
	 * @param shared
	 *            the shared context
	 * @return the created context
	 */
	public EGLContext createContext(EGL10 egl, EGLDisplay display,
			EGLConfig eglConfig, double version, EGLContext shared) {
		// A null config would leave eglCreateContext nothing to build on, so this fails fast
		// instead.
		if (eglConfig == null) {
			throw new IllegalStateException("Invalid config specified");
		}
		OffersLog.d("Offers", "creating OpenGL ES " + version + " context");
		// Only the first config seen is kept, and later calls with other configs never replace it.
		if (defaultConfig == null && eglConfig != null) {
			defaultConfig = eglConfig;
		}

		// Create the context via the requested OpenGL version
		int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, (int) version,
				EGL10.EGL_NONE };

		// The double version is truncated to an int for the attribute list, so 2.0 requests client
		// version 2 and 2.9 would also request 2.
		EGLContext context = egl.eglCreateContext(display, eglConfig, shared,
				attrib_list);
		return context;
	}

	/**
	 * Destroy the Open GL context.
	 * 
	 * @param egl
	 *            the EGL10 interface reference
	 * @param display
	 *            the EGL display
	 * @param context
	 *            the context to destroy
	 */
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		// The result of eglDestroyContext is ignored, so a failed destroy goes unreported.
		egl.eglDestroyContext(display, context);
	}

	/**
	 * Return the default config.
	 * 
	 * @return the default config
	 */
	public EGLConfig getDefaultConfig() {
		// Null until createContext has run at least once.
		return defaultConfig;
	}
}
