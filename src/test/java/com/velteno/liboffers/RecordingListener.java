/*
 * Records each OfferSessionListener callback by name in arrival order. The copy-on-write list lets
 * callbacks arrive on other threads while a test iterates it, and count returns how often a name
 * was recorded, or zero if it never was.
 */
package com.velteno.liboffers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A game's listener that records each callback by name. */
public class RecordingListener implements OfferSessionListener {
    public final List<String> calls = new CopyOnWriteArrayList<String>();

    public void pauseDrawing() { calls.add("pauseDrawing"); }
    public void restartDrawing() { calls.add("restartDrawing"); }
    public void offersReleased() { calls.add("offersReleased"); }
    public void offersClosed() { calls.add("offersClosed"); }

    public int count(String call) {
        int n = 0;
        for (String c : calls) {
            if (c.equals(call)) {
                n++;
            }
        }
        return n;
    }
}
