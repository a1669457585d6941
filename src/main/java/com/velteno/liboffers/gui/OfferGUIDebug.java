package com.velteno.liboffers.gui;

/**
    <h3>Description</h3>
    Contains debugging flags for the OfferGUI system.
 */

public class OfferGUIDebug
{
    /**
        Enables logging from the GUI system.
     */
    public static final boolean ENABLE_GUI_LOGGING = false;

    private OfferGUIDebug()
    {
        // A holder for flags only, so it is never instantiated.
        ;
    }
}
