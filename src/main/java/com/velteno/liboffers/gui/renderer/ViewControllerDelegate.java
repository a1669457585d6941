package com.velteno.liboffers.gui.renderer;

/**
 * Notified once the view controller has finished its cleanup.
 */
public interface ViewControllerDelegate {
	public void onViewControllerCleanupComplete();

	/** The maximum number of offer bubbles shown at once. */
	public int maximumNumberOfOffersToDisplay();

	/** The number of offers released by a tap on the corner bubble. */
	public int numberOfOffersToReleaseFromTheCorner();

	/** The number of offers released without a tap. */
	public int numberOfOffersToAutoRelease();

	/** Whether offers must be released in the session's order. */
	public boolean releaseOffersInOrder();

	/** The number of offers not yet displayed. */
	public int numberOfNewOffersToDisplay();

	/** The scale applied to the bubble size. */
	public float sizeScaleFactor();

	/** The scale applied to the corner offset. */
	public float cornerOffsetScaleFactor();
}
