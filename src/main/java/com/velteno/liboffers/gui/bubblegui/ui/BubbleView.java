/*
 * Declares an empty marker type for bubble views, with no methods of its own.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

public interface BubbleView {
}
