/*
 * Releases a bubble with a configured speed: entering sets the owner's speed and broadcasts an
 * offerreleased intent with the owner's hashCode and the release type passed to the constructor.
 * Each update moves the owner along its velocity and names floating as the next state only while
 * the new position lies strictly inside the screen.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStateReleaseWithVelocity extends BubbleNodeStateImpl {
    private String releaseType;
    private float releaseSpeed;

    public BubbleNodeStateReleaseWithVelocity(SceneNode owner, String releaseType){
        super(owner);
        this.releaseType = releaseType;
    }

    /**
     * Without a releaseSpeed key the field keeps its previous value, which is 0 for a new
     * instance; a value that is not a Float raises ClassCastException.
     */
    public void parseProperties(HashMap<String, Object> properties)
    {
        // Grab the release speed
        if (properties.containsKey("releaseSpeed"))
            releaseSpeed = (Float) properties.get("releaseSpeed");
    }

    public void enter()
    {
        // Configure movement
        this.owner().setSpeed(releaseSpeed);

        // Post a notification that the offer has been released
        Intent intent = new Intent("offerreleased");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        intent.putExtra("releaseType", releaseType);
        LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
    }

    public String update(double timestep, double nominalTimestepFactor)
    {
        // Update position
        PointF position = this.owner().position();
        PointF velocity = this.owner().velocity();
        float xpos = position.x + velocity.x*(float)timestep;
        float ypos = position.y + velocity.y*(float)timestep;
        this.owner().setPosition(new PointF(xpos, ypos));

        // Check bounds
        String nextState = null;
        Context context = this.owner().getContext();
        RectF screenBounds = DeviceUtils.screenbounds(context);
        // Edges count as outside: with a screen width of 1080, x at 0 or 1080 returns null while x
        // at 500 returns floating.
        if ((xpos<=0.0f) || (xpos>=screenBounds.width()) ||
            (ypos<=0.0f) || (ypos>=screenBounds.height()))
            nextState = null;
        else
            nextState = "floating";

        return nextState;
    }
}
