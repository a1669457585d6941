package com.velteno.liboffers;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
    <h3>Description</h3>
    The core public interface into Offers functionality.

 */

public interface OfferSession
{
    /**
        Specifies the location to draw the UI.
     */
    public enum OffersCorner
    {
        /**
            Draws at the bottom right corner of the screen. This is the default location.
         */
        OFFERS_CORNER_BOTTOM_RIGHT,

        /**
            Draws at the bottom left corner of the screen.
         */
        OFFERS_CORNER_BOTTOM_LEFT,

        /**
            Draws at the top left corner of the screen.
        */
        OFFERS_CORNER_TOP_LEFT,

        /**
            Draws at the top right corner of the screen.
        */
        OFFERS_CORNER_TOP_RIGHT,

    }

    /**
        Specifies the ideal number of frames to render between updates of the Offers model logic.
     */
    public enum OffersFrameInterval
    {
        /**
            Represent draw frame every 1 frame. Hence, the animation will be drawn at the farme rate of the app. Well-suited for fast-paced or very high framerate games.
        */
        OFFERS_FRAME_INTERVAL_VERY_LOW,

        /**
            Represent draw frame every alternative frame (half of activity's frame rate).
        */
        OFFERS_FRAME_INTERVAL_LOW,

        /**
         Represent draw frame every 3rd frame (one third of activity's frame rate).
         */
        OFFERS_FRAME_INTERVAL_MEDIUM,

        /**
         Represent draw frame every 4th frame (one quarter of activity's frame rate).
         */
        OFFERS_FRAME_INTERVAL_HIGH,

        /**
         Represent draw frame every 5th frame (one fifth of activity's frame rate).
         */
        OFFERS_FRAME_INTERVAL_VERY_HIGH,
        /**
         * The constant list ends here. New intervals must go last to keep getValue() results
         * stable for the existing ones.
         */
        ;

        /**
            @return The value of this interval.
         */
        public int getValue()
        {
            // Maps declaration order to a frame count, so VERY_LOW gives 1 and VERY_HIGH gives 5.
            // Reordering or inserting constants changes every value.
            return this.ordinal() + 1;
        }
    }

    /**
     Specifies different store types
     */
    public enum StoreType
    {
        /**
         GooglePlay store type.
        */
        STORE_TYPE_GOOGLE_PLAY,

        /**
         Amazon store type.
         */
        STORE_TYPE_AMAZON,

        /**
         Samsung store type.
         */
        STORE_TYPE_SAMSUNG,
    }

    /**
     Specifies how offers are notified of animation updates.
     */
    public enum OffersUpdateMethod
    {
        /**
         Offers will update from within the surface view's onDraw() method.
         */
        LINKED_TO_DRAW,

        /**
         Offers will update from an internal timer (not linked to the surface view's update method).
         */
        TIMER,

    }

    /**
        The offer session is closing down.

        This will release any held resources and ensure that all calls to the listener have been removed. Reinitialising a session after closing will not be possible.

        If you want to stop offers rendering on your game surface use the <code>deactivateUI()</code> method instead.
    */
    void closeSession();

    /**
        Invoke this method to enable the UI icon system within a particular activity.

        The icon will draw in the specified corner of the activity if there is an offer available.

        @param   activity   The activity over which to draw the Offer bubble.
        @param   position   A value from the <code>OffersCorner</code> enumeration specifying which corner of the surface to draw in.
        @param   frameInterval   A value from the <code>OffersFrameInterval</code> enumeration specifying what is the ideal number of frames to render between offer model logic updates.

        @throws  IllegalArgumentException  If an activity value of null is specified.
     */
    void activateUIOverActivity( final Activity activity, final OffersCorner position, final OffersFrameInterval frameInterval)  throws IllegalArgumentException;

    /**
        Disables the UI icon system.
     */
    void deactivateUI();

    /**
        Handles the save instance state event.

     @param activity Current activity in which the method is called.
     @param outState Defines a mapping from string values to various types.
     */
    void onSaveInstanceState(Activity activity, Bundle outState);

    /**
     Handles the restore instance state event.

     @param activity Current activity in which the method is called.
     @param inState Defines a mapping from string values to various types.
     */
    void onRestoreInstanceState(Activity activity, Bundle inState);

    /**
     Handles the configuration changed event.

     @param activity Current activity in which the method is called.
     @param newConfig Configuration passed in when the event occurs.
     */
    void onConfigurationChanged(Activity activity, Configuration newConfig);

    /**
     Paused the offers for the parent view.
     */
    void onPause();

    /**
     Resumed the offers for the parent view.
     */
    void onResume();
}
