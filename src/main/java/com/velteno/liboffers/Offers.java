package com.velteno.liboffers;

/**
 <h3>Description</h3>
 Class and related constants for the public API to the Offers SDK.
 */

public class Offers
{
    /**
     * This tag is shared by all public-API logging in the session classes.
     */
    public static final String LOG_TAG = "Offers";

    /**
     Private constructor so no instantiation can occur.
     */
    private Offers()
    {
        ;
    }
}
