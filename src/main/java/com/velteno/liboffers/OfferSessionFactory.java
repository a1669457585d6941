package com.velteno.liboffers;

import android.content.Context;

/**
    <h3>Description</h3>
    Provides the static instance method that game/application clients call to get a concrete instance of the session class.
 */

public final class OfferSessionFactory
{
    /**
        Private constructor so no instantiation can occur.
    */
    private OfferSessionFactory()
    {
        // There is nothing to initialise. The constructor exists only to block instantiation.
        ;
    }

    /**
        <b>Publically accessible entry point to Offers.</b>

        Called by client code to initialize an Offers Session with the specified listener object and emulation theme.

        @param  sessionListener     A listener object that informs the client of important events from Offers.
        @param  emulationTheme      A shortname string code representing the desired emulation theme to use.
        @param  storeType           A value that specifies the desired store.

        @return   An Offers Session object to set up as the responder to Android Activity base class life cycle events. To be used by a client if they wish to display the UI ability via the <code>activateUIOverActivity</code> method.

        @throws   IllegalArgumentException  If a listener value of null is specified, or a theme value of null or empty is specified.
    */
    public static final OfferSession getInstance( final OfferSessionListener sessionListener, final String emulationTheme, final OfferSession.StoreType storeType, final Context context)  throws IllegalArgumentException
    {
        // A new session is built on every call, and nothing is cached here. Argument checks and
        // their IllegalArgumentException come from the OfferSessionImpl constructor.
        return new OfferSessionImpl( sessionListener, emulationTheme, storeType, context);
    }
}
