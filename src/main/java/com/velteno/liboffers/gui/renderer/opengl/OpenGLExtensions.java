package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

/**
 * Provides access to OpenGL extension information.
 */
public class OpenGLExtensions {
	private static boolean _extensionsCached = false;
	private static boolean _glExtDebugMarkerAvailable = false;
	
	/**
	 * Caches the OpenGL extension info (must be called after a valid OpenGL context has is set)  
	 */
	public static void cacheOpenGLESExtensions() {
		// The scan runs once per process, since the flags are static and shared by every view.
		if (!_extensionsCached) {
			// Needs a current GL context on this thread; without one the string is null and
			// nothing is cached, so a later call tries again.
			String extensionsStr = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			if (extensionsStr != null) {
				// The extension list is space separated, so each token is one extension name.
				String[] extensions = extensionsStr.split(" ");
				OffersLog.d("Offers", "Caching OpenGL extensions", false);
				for(String extension : extensions) {
					OffersLog.d("Offers", "OpenGL extension: " + extension, false);
					if ("GL_EXT_debug_marker".equals(extension)) {
						_glExtDebugMarkerAvailable = true;
					}
				}
				// Set only after a non-null string was scanned, so a failed query never marks the
				// cache as filled.
				_extensionsCached = true;
			}
		}
	}
	
	/**
	 * Pushes a frame group marker; currently does nothing.
	 * @param markerName the name of the marker to push
	 */
	public static void pushGroupMarker(String markerName) {
	}
	
	/**
	 * Pops a frame group marker; currently does nothing.
	 */
	public static void popGroupMarker() {
	}
}
