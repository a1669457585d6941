package com.velteno.liboffers.gui.renderer;

/**
 * Notified once the view controller has finished its cleanup.
 */
public interface ViewControllerDelegate {
	public void onViewControllerCleanupComplete();
}
