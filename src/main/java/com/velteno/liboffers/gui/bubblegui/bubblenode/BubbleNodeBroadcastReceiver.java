package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * BroadcastReceiver which is used to inform the BubbleNode when an intent has been called.
 *
 */
public class BubbleNodeBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Held weakly so a registered receiver does not keep the node alive; every dispatch re-checks
     * the referent before calling it.
     */
    private WeakReference<BubbleNode> owner = new WeakReference<>(null);
    private Context context;

    /**
     * Constructor
     *
     * @param owner The owner of the receiver.
     * @param context The associated context.
     */
    public BubbleNodeBroadcastReceiver(BubbleNode owner, Context context)
    {
        this.owner = new WeakReference<>(owner);
        this.context = context;

        // One receiver is registered under four filters, so onReceive sees all four actions and
        // must branch on the action string. Each of these registrations stays live until shutdown
        // is called.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("removenode"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerreleased"));
    }

    /**
     * Callback function for when the receiver is notified.
     *
     * @param context The context.
     * @param intent The intent passed to the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // broadcast receiver may be called after event has finished check if instance is active before calling
        if(owner != null)
        {
            // Actions other than the four registered ones fall through every branch and are
            // ignored.
            String action = intent.getAction();
            if(action.equals("activateoffer"))
            {
                BubbleNode object = owner.get();
                if (object != null)
                {
                    object.activateOffer(intent);
                }
            }
            else if(action.equals("closeoffer"))
            {
                BubbleNode object = owner.get();
                if (object != null)
                {
                    object.closeOffer(intent);
                }
            }
            else if(action.equals("removenode"))
            {
                BubbleNode object = owner.get();
                if (object != null)
                {
                    object.removeNode(intent);
                }
            }
            else if(action.equals("offerreleased"))
            {
                BubbleNode object = owner.get();
                if (object != null)
                {
                    object.offerReleased(intent);
                }
            }
        }
    }

    /**
     * Shutdown the receiver.
     */
    public void shutdown()
    {
        // Unregistering this instance removes all four filters at once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
