/*
 * Ties a game Activity to the offers library. onCreate gets a session from OfferSessionFactory,
 * passing a listener that only logs its four callbacks, and shows the bubble UI over the Activity
 * in the bottom-right corner at the low frame interval. Every later life-cycle callback is
 * forwarded to that session, and onDestroy closes it.
 */
package com.velteno.liboffers.example;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.OfferSessionListener;

/**
 * A game's Activity doing the game's part and no more: it gets an offer session, shows the offer
 * bubbles over itself, forwards its life cycle to the session and closes the session at the end.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Package-visible so that ExampleRun can keep only the log lines carrying this tag.
     */
    static final String LOG_TAG = "ExampleGame";

    private OfferSession offers;

    private final OfferSessionListener listener = new OfferSessionListener() {
        public void pauseDrawing() {
            Log.i(LOG_TAG, "listener: pauseDrawing");
        }

        public void restartDrawing() {
            Log.i(LOG_TAG, "listener: restartDrawing");
        }

        public void offersReleased() {
            Log.i(LOG_TAG, "listener: offersReleased");
        }

        public void offersClosed() {
            Log.i(LOG_TAG, "listener: offersClosed");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty View serves as the content, because the bubbles are drawn by the controller
        // view that activateUIOverActivity puts into the window.
        setContentView(new View(this));
        offers = OfferSessionFactory.getInstance(listener, "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, this);
        offers.activateUIOverActivity(this, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
    }

    @Override
    protected void onPause() {
        // The session pauses before the Activity does and resumes after it, so the session's
        // paused span sits inside the Activity's own.
        offers.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        offers.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The session gets the bundle after super has filled it; OfferGuiTest reads UI keys such
        // as offerUICorner back from such a bundle.
        offers.onSaveInstanceState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        offers.onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        offers.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onDestroy() {
        // The session is closed before super.onDestroy; ExampleRun reaches this point through
        // destroy().
        offers.closeSession();
        Log.i(LOG_TAG, "session closed");
        super.onDestroy();
    }
}
