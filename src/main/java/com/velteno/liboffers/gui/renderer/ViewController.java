/*
 * Declares control of a view's animation loop: a paused flag, frame-interval and update-method
 * settings typed by OfferSession, lifecycle pause and resume hooks, and separate update and render
 * steps.
 */
package com.velteno.liboffers.gui.renderer;

import com.velteno.liboffers.OfferSession;

public interface ViewController {
	public void setPaused(boolean pause);
	public boolean isPaused();

	public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval);
	public OfferSession.OffersFrameInterval frameInterval();

	public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod);
	public OfferSession.OffersUpdateMethod updateMethod();

	public void onPause();
	public void onResume();

	/** Advances the model by one update. */
	public void update();

	/** Draws the current frame. */
	public void render();
}
