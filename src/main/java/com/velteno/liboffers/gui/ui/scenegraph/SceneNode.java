package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;

/**
 * A node owned by Scenegraph, which calls these methods once per tick on nodes in list order.
 */
public interface SceneNode
{
    /**
     * On the subclass call up to the superclass first, then initialise the properties for this subclass from the data dictionary.
     * @param data  The data used to initialise the node.
     */
    void initialise(HashMap<String, Object> data);

    /**
     * On the subclass call up to the superclass last.
     * Call shutdown to release resources.
     */
    void shutdown();

    /**
     * Pass a message to the node. The subclass can handle the message as desired.
     * @param data  The data to be passed in the message.
     */
    void processMessage(HashMap<String, Object> data);

    /**
     * On the subclass call up to the superclass first, then perform subclass specific operations.
     * @param timeSinceLastTick    The timestep in seconds.
     * @param timeSinceLastTickFrameRateIndependent  The normalised success of reaching desired framerate: e.g. To achieve 60FPS, the timestep must be 16.666ms, this is 1.0
     */
    void update(double timeSinceLastTick, double timeSinceLastTickFrameRateIndependent);

    /**
     * On the subclass call up to the superclass first, then draw using the projection matrix.
     */
    void draw(float[] projectionMatrix);

    /**
     * Performs hit test for the given point with this node.
     * @param testPoint    The point to test for
     * @return Whether the given point lies within the node
     */
    boolean hitTest(PointF testPoint);

    /**
     * Performs hit test for the given point with this node.
     * @param testPoint    The point to test for
     * @param testRadius    Radius of instance of object colliding with this node.
     * @return Whether the given point lies within the node
     */
    boolean hitTest(PointF testPoint, float testRadius);

    /**
     * Set the position of the node.
     * @param position The position to set.
     */
    void setPosition(PointF position);

    /**
     * @return The position of the node.
     */
    PointF position();

    /**
     * Set the speed of the node.
     * @param speed The speed to set.
     */
    void setSpeed(float speed);

    /**
     * @return The speed of the node.
     */
    float speed();

    /**
     * Set the direction of the node.
     * @param direction The direction to set.
     */
    void setDirection(PointF direction);

    /**
     * @return The direction of the node.
     */
    PointF direction();

    /**
     * @return The velocity of the node.
     */
    PointF velocity();

    /**
     * Set the scale of the node.
     * @param scale The scale to set.
     */
    void setScale(PointF scale);

    /**
     * @return The scale of the node.
     */
    PointF scale();

    /**
     * Set the rotation of the node.
     * @param rotation The rotation to set.
     */
    void setRotation(PointF rotation);

    /**
     * @return The rotation of the node.
     */
    PointF rotation();

    /**
     * @return The radius of the node.
     */
    float radius();

    /**
     * Sets the current collision state of this SceneNode
     * This is dependent on the allowCollisionChange property.
     *
     * @param collision State to set the collision state to
     */
    void setCollisionEnabled(boolean collision);

    /**
     * Retrieves the current collision state of this SceneNode
     *
     * @returns Returns true if the object can collide; otherwise false
     */
    boolean collisionEnabled();

    /**
     * Sets whether the collision state can be modified after creation.
     *
     * @param changes Whether the collision state can be modified
     */
    void setAllowCollisionChanges(boolean changes);

    /**
     * @return Whether the collision state for this node can be modified.
     */
    boolean allowCollisionChanges();

    /**
     * Set the alpha multiplier of the node.
     * @param alphaMultiplier The alpha multiplier to set.
     */
    void setAlphaMultiplier(float alphaMultiplier);

    /**
     * @return The alpha multiplier of the node.
     */
    float alphaMultiplier();

    /**
     * Retrieve the application context for the object
     *
     * @returns the application context pointer.
     */
    Context getContext();

    /**
     * On the subclass call up to the superclass first, then recreate assets associated with this node.
     */
    void recreateAssets();
}
