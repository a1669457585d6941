package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

public interface EmitterNode {
	/**
	 * Selects where EmitterNodeOpenGLImpl places each new sprite and, for ET_PERIMETER, which way
	 * it travels.
	 */
	public static enum EmitterType
	{
		ET_POINT,				///< New sprites emitted at a single point
		ET_AREA,				///< New sprites emitted within a defined area (circular only)
		ET_PERIMETER			///< New sprites emitted around the perimeter with each particle moving outwards
	};	
}
