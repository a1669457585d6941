/*
 * Bridges local broadcasts to a bubble controller. On construction it registers itself with
 * LocalBroadcastManager for the offerreleased, closeoffer and activateoffer actions. onReceive
 * maps offerreleased to offerReleased and both other actions to offerRemoved. The controller is
 * held weakly, so intents that arrive after it has been collected are dropped, and shutdown must
 * be called to stop delivery.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class BubbleViewControllerBroadcastReceiver extends BroadcastReceiver {

    private WeakReference<BubbleViewController> owner;
    private Context context;

    public BubbleViewControllerBroadcastReceiver(BubbleViewController owner, Context context){

        this.owner = new WeakReference<BubbleViewController>(owner);

        this.context = context;
        // The same receiver is registered three times with separate filters, and the single
        // unregisterReceiver call in shutdown removes all three registrations.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerreleased"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // An intent with a null action would throw here, but these filters only deliver the three
        // listed actions.
        if (action.equals("offerreleased")) {
            BubbleViewController viewController = owner.get();
            if (viewController != null) {
                viewController.offerReleased(intent);
            }
        } else if (action.equals("activateoffer")) {
            BubbleViewController viewController = owner.get();
            if (viewController != null) {
                viewController.offerRemoved(intent);
            }
        } else if (action.equals("closeoffer")) {
            BubbleViewController viewController = owner.get();
            if (viewController != null) {
                viewController.offerRemoved(intent);
            }
        }
    }

    public void shutdown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
