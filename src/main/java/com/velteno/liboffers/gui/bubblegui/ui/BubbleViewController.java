/*
 * Declares what a bubble GUI controller must support: counting active bubbles, creating a bubble
 * for an offer, enabling the background layer, showing or removing a badge, and reacting to offer
 * release and removal intents. The OpenGL implementation below queues most of these onto its GL
 * thread.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.Intent;

import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;

import java.util.HashMap;

public interface BubbleViewController {

    int numberOfBubblesActive();
    void parseProperties(HashMap<String, Object> properties);
    void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData);
    void cleanup();
    void setBackgroundLayerEnabled(boolean enabled);
    boolean backgroundLayerEnabled();
    void updateBadgeNotification(HashMap<String, Object> initialisationData);
    void removeBadgeNotification();

    void addBubbleViewFromClass(Class<?> aClass);
    void onBubbleViewAdded(BubbleView bubbleView);

    void setVisibility(int visibility);
    int getVisibility();

    /**
     * Both are driven by the broadcast receiver, which routes the closeoffer and activateoffer
     * actions to offerRemoved.
     */
    void offerRemoved(Intent intent);
    void offerReleased(Intent intent);

    void setViewControllerDelegate(ViewControllerDelegate vcDelegate);
    void setTelemetryHandler(OfferGuiTelemetryHandler telemetryHandler);

}
