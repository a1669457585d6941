package com.velteno.liboffers.session;

/**
 * The interface for classes wishing to observe the GUI controller's state.
 */
public interface OfferGUIControllerDelegate {

	/**
	 * Called when the screen is about to be covered by the GUI
	 */
	void guiControllerWillTakeOverScreen();

	/**
	 * Called when the screen is about to be relinquished by the GUI
	 */
	void guiControllerWillResignScreen();
}
