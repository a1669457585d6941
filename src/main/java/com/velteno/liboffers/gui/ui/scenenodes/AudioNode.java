/*
 * Declares AudioNode, a class with no fields, methods or constructors.
 */
package com.velteno.liboffers.gui.ui.scenenodes;

public class AudioNode {
}
