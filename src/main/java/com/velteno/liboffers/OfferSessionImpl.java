package com.velteno.liboffers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
    <h3>Description</h3>
    Implementation class for the OfferSession public interface.
 */

public class OfferSessionImpl implements OfferSession
{
    private Context context = null;
    private OfferPrivateSession privateSession = null;

    /**
        Package private constructor so only the factory can use it.

        @param   sessionListener      The core game object so session callbacks can be routed internally.
        @param   emulationTheme       The shortname of the theme to use internally.
        @param   store                The store type.
        @param   parentContext        The owner Android context.

        @throws  IllegalArgumentException If the listener is null or the theme string is null or empty.
    */
    OfferSessionImpl( final OfferSessionListener sessionListener, final String emulationTheme, final StoreType store, final Context parentContext)  throws IllegalArgumentException
    {
        // This logs before any argument check, so a null store throws NullPointerException here
        // rather than the documented IllegalArgumentException.
        OffersLog.publicAPI( Offers.LOG_TAG, "initialiseSession" +
                "[listener " + sessionListener +
                "][theme " + emulationTheme +
                "][app " + DeviceUtils.getApplicationName( parentContext) +
                "][store " + store.toString() + "]");

        // The context must be set before getSession() is called, because getSession() throws
        // IllegalStateException while it is null.
        this.context = parentContext;

        if (sessionListener == null)
        {
            throw new IllegalArgumentException( "Offers Error: invalid listener specified");
        }
        if (emulationTheme == null)
        {
            throw new IllegalArgumentException( "Offers Error: invalid theme specified");
        }
        if (emulationTheme.isEmpty())
        {
            throw new IllegalArgumentException( "Offers Error: empty theme specified");
        }

        // Failures inside the private session are logged and swallowed. The caller still gets a
        // session object, but its annotations have been closed down.
        try
        {
            // call the internal session implementation.
            this.getSession().init( sessionListener, emulationTheme, store);
        }
        catch (final Throwable e)
        {
            OffersLog.e( Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();

            // This calls getSession() again. If the failure came from getSession() itself, this
            // call can throw out of the constructor.
            this.getSession().annotationsClosedown();
        }
    }

    /**
        The offer session is closing down.
        This will release any held resources and ensure that all calls to the listener have been removed. Reinitialising a session after closing will not be possible.

        If you want to stop offers rendering on your game surface use the <code>deactivateUI()</code> method instead.
    */
    @Override
    public void closeSession()
    {
        OffersLog.publicAPI(Offers.LOG_TAG, "closeSession");

        // The finally block always runs, even when closeSession fails, so the session's references
        // are dropped either way.
        try
        {
            // call the internal session implementation.
            this.getSession().closeSession();
        }
        catch (final Throwable e)
        {
            OffersLog.e( Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        finally
        {
            // A second close finds no context and has nothing left to close down.
            if (this.context != null)
                this.getSession().annotationsClosedown();
            // Clearing the context and the cached session makes any later getSession() call throw
            // IllegalStateException, so the session cannot be used after closing.
            this.context = null;
            this.privateSession = null;
        }
    }

    /**
        Invoke this method to enable the UI icon system within a particular activity. The Offer icon will draw in the specified corner of the activity if there is an offer available.

        @param   activity   The activity over which to draw the Offer bubble.
        @param   corner     A value from the <code>OffersCorner</code> enumeration specifying which corner of the surface to draw in.
        @param   frameInterval   A value from the <code>OffersFrameInterval</code> enumeration specifying what is the ideal number of frames to render between offer model logic updates.

        @throws   IllegalArgumentException  If an activity value of null is specified.
    */
    public void activateUIOverActivity( final Activity activity, final OffersCorner corner, final OffersFrameInterval frameInterval) throws IllegalArgumentException
    {
        OffersLog.publicAPI(Offers.LOG_TAG,"activateUIOverActviity [" + activity + "][" + corner + "][" + frameInterval + "]");

        if (activity == null)
        {
            throw new IllegalArgumentException( "Offers Error: invalid activity specified");
        }

        // Activation is idempotent. A second call while the UI is active is logged and ignored,
        // and the new corner and interval are not applied.
        if (this.getSession().isUIActive())
        {
            OffersLog.publicAPI(Offers.LOG_TAG,"Offer UI already active");
            return;
        }

        try
        {
            // call the internal UI activation.
            this.getSession().activateUIOverActivity(activity, corner, frameInterval);
        }
        catch (final Throwable e)
        {
            OffersLog.e( Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }


    /**
        Disables the UI icon system.
    */
    public void deactivateUI()
    {
        OffersLog.publicAPI(Offers.LOG_TAG,"deactivateUI");

        // Deactivating when the UI is not active is a logged no-op rather than an error.
        if (!this.getSession().isUIActive())
        {
            OffersLog.publicAPI( Offers.LOG_TAG, "Offer UI is not active");
            return;
        }

        try
        {
            // call the internal UI deactivation.
            this.getSession().deactivateUI(false);
        }
        catch (final Throwable e)
        {
            OffersLog.e( Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    // Android activity life cycle methods.

    /**
     Handles the save instance state event.

     @param activity Current activity in which the method is called.
     @param outState Defines a mapping from string values to various types.
     */
    public void onSaveInstanceState(Activity activity, final Bundle outState)
    {
        OffersLog.publicAPI(Offers.LOG_TAG,"onSaveInstanceState");
        // The lifecycle forwarders below log and swallow every Throwable, so a failure never
        // reaches the host activity's callback.
        try
        {
            this.getSession().onSaveInstanceState(activity, outState);
        }
        catch (final Throwable e)
        {
            OffersLog.e( Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     Handles the restore instance state event.

     @param activity Current activity in which the method is called.
     @param inState Defines a mapping from string values to various types.
     */
    public void onRestoreInstanceState(Activity activity, final Bundle inState)
    {
        OffersLog.publicAPI(Offers.LOG_TAG,"onRestoreInstanceState");
        try
        {
            this.getSession().onRestoreInstanceState(activity, inState);
        }
        catch (final Throwable e)
        {
            OffersLog.e( Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     Handles the configuration changed event.

     @param activity Current activity in which the method is called.
     @param newConfig Configuration passed in when the event occurs.
     */
    public void onConfigurationChanged(Activity activity, Configuration newConfig)
    {
        OffersLog.publicAPI(Offers.LOG_TAG,"onConfigurationChanged");
        try
        {
            this.getSession().onConfigurationChanged(activity, newConfig);
        }
        catch (final Throwable e)
        {
            OffersLog.e( Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     Paused the offers for the parent view.
     */
    @Override
    public void onPause()
    {
        OffersLog.publicAPI(Offers.LOG_TAG,"onPause");
        try
        {
            this.getSession().onPause();
        }
        catch (final Throwable e)
        {
            OffersLog.e( Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     Resumed the offers for the parent view.
     */
    @Override
    public void onResume()
    {
        OffersLog.publicAPI(Offers.LOG_TAG,"onResume");
        try
        {
            this.getSession().onResume();
        }
        catch (final Throwable e)
        {
            OffersLog.e( Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
        Find the internal proxy object. Uses reflection to obtain the instance from the
        generated private session class.
     */
    private OfferPrivateSession getSession()
    {
        // only do this once.
        if (this.privateSession != null)
        {
            return this.privateSession;
        }

        OfferPrivateSession ps = null;
        // This only happens after closeSession, since the constructor always sets the context
        // first.
        if (this.context == null)
        {
            throw new IllegalStateException("Offers Error: No static context set yet");
        }

        // The implementation class is loaded by name at runtime. Renaming or stripping
        // OfferPrivateSession_ or its static getInstance_(Context) breaks every API call with
        // IllegalStateException.
        try
        {
            // Get the types involved in the call
            final Class<?> c = Class.forName("com.velteno.liboffers.session.OfferPrivateSession_");

            // Get the method reference and call it
            final Method m = c.getMethod("getInstance_", Context.class);
            // A null target is used because getInstance_ is static.
            ps = (OfferPrivateSession) m.invoke(null, this.context);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("Offers Error: Unable to get the private session class", e);
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalStateException("Offers Error: Unable to get the getInstance() method", e);
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalStateException("Offers Error: Unable to call method", e);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException("Offers Error: Unable to call method", e);
        }

        // cache the instance for future use.
        this.privateSession = ps;

        return ps;
    }
}
