package com.velteno.liboffers.config;

/**
    <h3>Description</h3>
    Holds constants to allow the offers library communicate with the online services.
 */

public class Config
{
    /**
        Minor and Major together.
     */
    public static final String SDK_VERSION = "2.7";

    /**
        The sub-version within the minor version.
     */
    public static final String SDK_BUILD_NUMBER = "445";

    public static final String OFFERS_API_NAME = "offersapi";

    /**
        The revision of the offersapi used by the server for this build.
     */
    public static final String OFFERS_API_VERSION = "1.5";

    public static final String TARGET_NAME = "offers";

    public static final String DEFAULT_CHARSET = "UTF-8";

    // LIVE
    public static final String OFFERS_SERVER = "http%3A%2F%2Fapi-host.example";
    /**
     * The plain URL form of the server. OFFERS_SERVER above holds a percent-encoded form.
     */
    public static final String OFFERS_SERVER_FALLBACK = "http://api-host.example"; // LIVE
    public static final String CONVERSION_SERVER = "http://tracker-host.example:8080/ConversionTracker/"; // LIVE

    /**
        GUI/SDK version numbers.
     */
    public static String getSDKString()
    {
        // For example, this gives "offers-2.7-445".
        return Config.TARGET_NAME + "-" + Config.SDK_VERSION + "-" + Config.SDK_BUILD_NUMBER;
    }

    /**
     Offersapi name and revision.
     */
    public static String getOffersAPIString()
    {
        // For example, this gives "offersapi-1.5".
        return Config.OFFERS_API_NAME + "-" + Config.OFFERS_API_VERSION;
    }

    /**
     SDK string followed by the offersapi string, lower-cased and comma separated.
     */
    public static String getCombinedSDKAndAPIString()
    {
        final String sdk = Config.getSDKString();
        final String api = Config.getOffersAPIString();

        // For example, this gives "offers-2.7-445,offersapi-1.5".
        return sdk.toLowerCase() + "," + api.toLowerCase();
    }

    private Config()
    {
        ;
    }
}
