package com.velteno.liboffers;

/**
    <h3>Description</h3>
    Interface that the library client can implement so that it can get notifications when the user interacts with the UI icon.

 */

public interface OfferSessionListener
{
    /**
        Call-back method that is invoked when Offers wishes to pause any continuous rendering on the activity surface. Typically this is to put up a full screen view to ask the user if they want to make a purchase. If you are not rendering anything on your activity surface (i.e. it's blank) then this call-back is irrelevent for you.
     */
    void pauseDrawing();

    /**
        Call-back method that is invoked when Offers wishes to restart any continuous rendering on the activity surface.
     */

    void restartDrawing();

    /**
     Signals to associated session that the offers session and library is shutting down.
     */
    void offersReleased();

    /**
     Signals to associated activity that the native gui layer has closed.
     */
    void offersClosed();

}
