/*
 * Pops a bubble: parseProperties builds the configuration of a one-object emitter that shows a
 * splash image, enter stamps the owner's current position, rotation and scale into it, asks the
 * Scenegraph singleton to create that emitter node and broadcasts an activateoffer intent, and
 * exit broadcasts offerActivationTransactionEnd. Both intents carry the owner's hashCode so
 * receivers can tell which bubble popped. parseProperties must run before enter, since enter
 * writes into the map it creates.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStatePop extends BubbleNodeStateImpl {

    private String emitterClassName;
    private HashMap<String, Object> emitterData;

    private Offer offer;

    /** Constructor */
    public BubbleNodeStatePop(SceneNode owner){
        super(owner);
    }

    public void parseProperties(HashMap<String, Object> properties)
    {
        // Create the properties for this state

        emitterData = new HashMap<String, Object>(2);
        // Configures each emitted splash object; it is nested under the objectProperties key of
        // emitterData.
        HashMap<String, Object> objectProperties = new HashMap<String, Object>(2);
        emitterClassName = (String) properties.get("emitterClassName");
        // A missing or empty emitter class name stops configuration with an IllegalStateException.
        if (emitterClassName==null || emitterClassName.length()==0)
            throw new IllegalStateException("Unable to obtain emitter class");

        // Configure the splash node
        Object imageName = properties.get("popSplashImage");
        // Values that are not strings are ignored, leaving no image key.
        if (imageName!=null && imageName instanceof String)
            objectProperties.put("image", imageName);

        objectProperties.put("identifier", "POP");
        objectProperties.put("duration", 0.35f);
        objectProperties.put("speed", 0.0f);
        // Splash size scales with the device content scale factor: with a factor of 2, scaleX and
        // scaleY are both 200.
        float density = DeviceUtils.contentScaleFactor(this.owner().getContext());
        objectProperties.put("scaleX", 100.0f*density);
        objectProperties.put("scaleY", 100.0f*density);
        objectProperties.put("targetAlphaMult", 0.0f);
        objectProperties.put("scaleFactor", 1.03f);
        if (properties.containsKey("parentview"))
        {
            ViewGroup parentView = (ViewGroup) properties.get("parentview");
            objectProperties.put("parentview", parentView);
        }

        emitterData.put("objectProperties", objectProperties);
        emitterData.put("duration", 2.0f);
        emitterData.put("numberOfObjectsToEmitPerSecond", 1000.0f);
        // A rate of 1000 per second with caps of one active and one total object makes the emitter
        // produce a single splash.
        emitterData.put("maximumNumberOfObjectsActive", 1);
        emitterData.put("maximumNumberOfObjectsToEmit", 1);
        // Taken from the owner's radius at parse time, so a radius of 40 gives a diameter of 80.
        emitterData.put("diameter", this.owner().radius()*2.0f);
        emitterData.put("type", EmitterNode.EmitterType.ET_POINT);

    }

    public void enter() {
        this.createPopAudioEffect();

        // Create an emitter node to splash the bubble
        this.createEmitterNode();

        this.postActivateOfferNotification();
    }

    private void createPopAudioEffect()
    {
    }

    private void createEmitterNode()
    {
        // Read at enter rather than at parse time so the splash appears where the bubble is when
        // it pops; each entry overwrites these keys in the same map.
        emitterData.put("position", this.owner().position());
        emitterData.put("rotation", this.owner().rotation());
        emitterData.put("scale", this.owner().scale());

        Scenegraph.getInstance().createNode(emitterClassName, true, emitterData,
                this.owner().getContext() );
    }

    private void postActivateOfferNotification()
    {
        Intent intent = new Intent("activateoffer");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
    }

    private void postPopTransactionEndNotification()
    {
        Intent intent = new Intent("offerActivationTransactionEnd");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
    }

    public String update(double timestep, double nominalTimestepFactor)
    {
        return null;
    }

    public void exit()
    {
        // Notify listeners that the pop transaction has ended
        this.postPopTransactionEndNotification();
    }

    public void setOffer(Offer offer){
        this.offer = offer;
    }

}
