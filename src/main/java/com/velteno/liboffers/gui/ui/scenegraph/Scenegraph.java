package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A 2D scene graph
 *
 */
public class Scenegraph
{
    // Singleton data
    private static Scenegraph ourInstance = null;

    /**
     * This is a singleton
     */
    public static Scenegraph getInstance()
    {
        if (ourInstance == null) {
            ourInstance = new Scenegraph();
        }
        return ourInstance;
    }

    /**
     * Release the shared instance
     */
    public static void releaseInstance()
    {
        if (ourInstance != null) {
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    /**
     * Return whether the instance exists or not
     * @return True if the instance exists
     */
    public static boolean hasSharedInstance() {
        return (ourInstance != null);
    }

    // Class data
    private static final String LOG_TAG = "OffersScenegraph";

    // Enables Scenegraph log
    private static final boolean ENABLE_SCENEGRAPH_LOG = false;

    // Enables SceneNode log
    public static final boolean ENABLE_SCENENODE_LOG = false;

    // Internal data
    private ArrayList<SceneNode> nodes;
    private ArrayList<HashMap<String, Object>> createNodes;
    private ArrayList<SceneNode> addNodes;
    private ArrayList<SceneNode> removeNodes;
    private ArrayList<HashMap<String, Object>> messages;

    /**
     * Constructor
     */
    Scenegraph()
    {
        OffersLog.d(LOG_TAG, "Constructor", ENABLE_SCENEGRAPH_LOG);
        nodes = new ArrayList<SceneNode>();
        createNodes = new ArrayList<HashMap<String, Object>>();
        addNodes = new ArrayList<SceneNode>();
        removeNodes = new ArrayList<SceneNode>();
        messages = new ArrayList<HashMap<String, Object>>();
    }

    /**
     * Shutdown the Scenegraph
     */
    public void shutdown()
    {
        OffersLog.d(LOG_TAG, "Scenegraph shutdown", ENABLE_SCENEGRAPH_LOG);
        // Nodes pending removal are shut down first, before the full node list is shut down. A
        // pending node that is also in nodes therefore gets shutdown twice.
        removeAllNodesToBeRemoved();
        removeAllNodesToBeAdded();
        removeAllNodesToBeCreated();
        removeAllNodes();
    }

    /**
     * Create a a node for the scenegraph with the given class name and data.
     * @param className    The full path class name of the node class.
     * @param top          Whether the node should be added above or below the other nodes in existence
     * @param data         The data to initialise node with.
     * Note: The context is null, so do not try and create assets in initialise().
     */
    public void createNode(String className, Boolean top, HashMap<String, Object> data)
    {
        createNode(className, top, data, null, null);
    }

    /**
     * Create a node for the scenegraph with the given class name and data which will be created with the given context.
     * @param className    The full path class name of the node class.
     * @param top          Whether the node should be added above or below the other nodes in existence
     * @param data         The data to initialise node with.
     * @param context      The context of the node.
     */
    public void createNode(String className, Boolean top, HashMap<String, Object> data, Context context)
    {
        createNode(className, top, data, context, null);
    }

    /**
     * @param className    The full path class name of the node class.
     * @param top          Whether the node should be added above or below the other nodes in existence
     * @param data         The data to initialise node with.
     * @param context      The context the node is constructed with, or null.
     * @param delegate     Notified once the node has been added to the graph, or null.
     */
    public void createNode(String className, Boolean top, HashMap<String, Object> data, Context context, ScenegraphDelegate delegate)
    {
        OffersLog.d(LOG_TAG, "createNode", ENABLE_SCENEGRAPH_LOG);
        HashMap<String, Object> nodeAddData = new HashMap<String, Object>(3);
        nodeAddData.put("class", className);
        // Passing null for top makes updateGraphState throw on unboxing; that error is logged and
        // the node is dropped.
        nodeAddData.put("top", top);

        if (data != null) {
            nodeAddData.put("data", data);
        }
        if (context != null) {
            nodeAddData.put("context", context);
        }
        if (delegate != null) {
            nodeAddData.put("delegate", delegate);
        }

        createNodes.add(nodeAddData);
    }

    /**
     * Add an already initialised and constructed node to the scenegraph. It will be added to the top.
     * @param node  The node to add.
     */
    public void addNode(SceneNode node)
    {
        if (node == null) {
            throw new IllegalArgumentException("Trying to add invalid node to scenegraph");
        }

        OffersLog.d(LOG_TAG, "addNode", ENABLE_SCENEGRAPH_LOG);
        if (node != null) {
            addNodes.add(node);
        }
    }

    /**
     * Remove an already managed node from the scenegraph.
     * @param node  The node to remove.
     */
    public void removeNode(SceneNode node)
    {
        if (node == null) {
            throw new IllegalArgumentException("Trying to remove invalid node from scenegraph");
        }

        OffersLog.d(LOG_TAG, "removeNode", ENABLE_SCENEGRAPH_LOG);
        if (node != null) {
            removeNodes.add(node);
        }
    }

    /**
     * Remove all nodes in the scenegraph of the given class.
     * @param nodeClass  Remove all nodes in the scenegraph of this class.
     */
    public void removeAllNodesOfType(Class nodeClass)
    {
        // Only an exact class match counts; subclasses are not included. Removal takes effect on
        // the next tick.
        for (SceneNode node : nodes)
        {
            if (node.getClass() == nodeClass) {
                removeNodes.add(node);
            }
        }
    }

    /**
     * Shutsdown and removes all nodes from the scenegraph.
     */
    void removeAllNodes()
    {
        for (SceneNode node : nodes)
        {
            node.shutdown();
        }
        nodes.clear();
    }

    /**
     * @return The number of nodes in the scenegraph.
     */
    public Integer numberOfNodesInScene() {
        return nodes.size();
    }

    /**
     * @param nodeClass  The class of the node to count the number of.
     * @return The number of nodes in the scenegraph of the given class type.
     */
    public Integer numberOfNodesInSceneOfType(Class nodeClass)
    {
        Integer numberOfNodesOfType = 0;

        // Number of nodes in graph
        for (SceneNode node : nodes)
        {
            if (node.getClass() == nodeClass) {
                numberOfNodesOfType++;
            }
        }

        // Number of nodes in add queue
        for (SceneNode node : addNodes)
        {
            if (node.getClass() == nodeClass) {
                numberOfNodesOfType++;
            }
        }

        return numberOfNodesOfType;
    }

    /**
     * Only to be used for this class or requires tight control of the order of creation and addition to the graph.
     */
    public void removeAllNodesToBeCreated() {
        createNodes.clear();
    }

    /**
     * Only to be used for this class or requires tight control of the order of creation and addition to the graph.
     * @return The number of nodes pending to be created.
     */
    public Integer numberOfNodesToBeCreated() {
        return createNodes.size();
    }

    /**
     * @param nodeClass  The class of the node to count the number of.
     * @return The number of nodes to be created in the scenegraph of the given class type.
     */
    public Integer numberOfNodesToBeCreatedOfType(Class nodeClass)
    {
        Integer numberOfNodesOfType = 0;

        // Number of nodes still to be created
        for (HashMap<String, Object> nodeToCreateData : createNodes)
        {
            String className = (String)nodeToCreateData.get("class");
            if (className != null && className.length() > 0)
            {
                try
                {
                    // Every class name is resolved by reflection on each call.
                    Class nodeClassToCreate = Class.forName(className);
                    if (nodeClassToCreate == nodeClass) {
                        numberOfNodesOfType++;
                    }
                }
                catch (ClassNotFoundException e) {
                    OffersLog.e(LOG_TAG, "Class not found when counting nodes to be created");
                }
            }
        }

        return numberOfNodesOfType;
    }

    /**
     * Only to be used for this class or requires tight control of the order of creation and addition to the graph.
     */
    public void removeAllNodesToBeAdded()
    {
        // Shutdown all nodes pending add, before clearing the array
        for (SceneNode node : addNodes)
        {
            node.shutdown();
        }
        addNodes.clear();
    }

    /**
     * Only to be used for this class or requires tight control of the order of creation and addition to the graph.
     * @return The number of nodes pending to be added.
     */
    public Integer numberOfNodesToBeAddedToScene() {
        return addNodes.size();
    }

    /**
     * @param nodeClass  The class of the node to count the number of.
     * @return The number of nodes to be added to the scenegraph of the given class type.
     */
    public Integer numberOfNodesToBeAddedToSceneOfType(Class nodeClass)
    {
        Integer numberOfNodesOfType = 0;

        // Number of nodes still to be added
        for (SceneNode node : addNodes)
        {
            if (node.getClass() == nodeClass) {
                numberOfNodesOfType++;
            }
        }

        return numberOfNodesOfType;
    }

    /**
     * Only to be used for this class or allows for correct timing of removal from the graph.
     */
    public void removeAllNodesToBeRemoved()
    {
        for (SceneNode node : removeNodes)
        {
            OffersLog.d(LOG_TAG, "Removing scene node from graph: " + node, ENABLE_SCENEGRAPH_LOG);
            node.shutdown();
            // Shutdown happens even for a node that is not in the graph, and a node queued twice
            // is shut down twice.
            nodes.remove(node);
        }
        removeNodes.clear();
    }

    /**
     * Only to be used for this class.
     * @return The number of nodes pending to be removed.
     */
    public Integer numberOfNodesToBeRemovedFromScene() {
        return removeNodes.size();
    }

    /**
     * Instruct all nodes to recreate their assets (generally due to a loss of OpenGL context).
     */
    public void recreateAssetsForAllNodes()
    {
        for (SceneNode node : nodes)
        {
            node.recreateAssets();
        }
    }

    /**
     * Send a message to all nodes of the given class type.
     * @param nodeClass    The class of node to send the message to.
     * @param data         The data to be passed in the message.
     */
    public void sendMessageToNodesOfType(Class nodeClass, HashMap<String, Object> data)
    {
        HashMap<String, Object> message = new HashMap<String, Object>(2);
        message.put("class", nodeClass.getName());
        message.put("message", data);
        messages.add(message);
    }

    /**
     * Process the message queue.
     */
    void processMessageQueue()
    {
        for (HashMap<String, Object> messageData : messages)
        {
            String messageClassName = (String)messageData.get("class");
            if (messageClassName != null && messageClassName.length() > 0)
            {
                HashMap<String, Object> data = (HashMap<String, Object>)messageData.get("message");
                if (data != null)
                {
                    for (SceneNode node : nodes)
                    {
                        if (messageClassName.equals(node.getClass().getName()))
                            node.processMessage(data);
                    }
                }
            }
        }
        messages.clear();
    }

    /**
     * Update the scenegraph. Should be called once per tick.
     * @param timeSinceLastTick    The timestep in seconds.
     * @param timeSinceLastTickFrameRateIndependent  The normalised success of reaching desired framerate: e.g. To achieve 60FPS, the timestep must be 16.666ms, this is 1.0
     */
    public void update(double timeSinceLastTick, double timeSinceLastTickFrameRateIndependent)
    {
        // Process anything waiting on the message queue.
        try {
            processMessageQueue();
        }
        catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to process messages");
            e.printStackTrace();
        }

        // Update the state of the internal graph arrays
        try {
            updateGraphState();
        }
        catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to update graph state");
            e.printStackTrace();
        }

        // Update all nodes in the graph
        for (SceneNode node : nodes)
        {
            try {
                node.update(timeSinceLastTick, timeSinceLastTickFrameRateIndependent);
            }
            catch (Throwable e)
            {
                OffersLog.e(LOG_TAG, "Failed to update node " + node);
                e.printStackTrace();
            }
        }
    }

    /**
     * Update the state of the scenegraph internal arrays.
     */
    void updateGraphState()
    {
        // Queued creations are built in order. A failure in one is logged and skips only that
        // entry. The built entries are then removed; creations queued meanwhile wait for the next
        // tick.
        ArrayList<HashMap<String, Object>> creating = new ArrayList<HashMap<String, Object>>(createNodes);
        for (HashMap<String, Object> nodeToAddData : creating)
        {
            String nodeClassName = (String)nodeToAddData.get("class");
            if (nodeClassName != null && nodeClassName.length() > 0)
            {
                OffersLog.d(LOG_TAG, "Creating node of class: " + nodeClassName, ENABLE_SCENEGRAPH_LOG);

                Boolean top = (Boolean)nodeToAddData.get("top");
                HashMap<String, Object> initialisationData = (HashMap<String, Object>)nodeToAddData.get("data");
                Context context = (Context)nodeToAddData.get("context");

                try
                {
                    Class nodeClass = Class.forName(nodeClassName);
                    if (nodeClass != null)
                    {
                        try
                        {
                            OffersLog.d(LOG_TAG, "Constructing scene node", ENABLE_SCENEGRAPH_LOG);

                            SceneNode node = null;
                            if (context != null) {
                                 // With a context the class needs a public (Context) constructor,
                                 // otherwise a public no-argument one; if it is missing, the node
                                 // is skipped.
                                 Constructor<?> cons = nodeClass.getConstructor(Context.class);
                                 node = (SceneNode)cons.newInstance(context);
                            } else {
                                Constructor<?> cons = nodeClass.getConstructor();
                                node = (SceneNode)cons.newInstance();
                            }

                            if (node != null)
                            {
                                try
                                {
                                    OffersLog.d(LOG_TAG, "Initialising scene node", ENABLE_SCENEGRAPH_LOG);
                                    node.initialise(initialisationData);
                                }
                                catch (Throwable e)
                                {
                                    OffersLog.e(LOG_TAG, "Exception occured when trying to initialise node");
                                    e.printStackTrace();
                                    // A node that fails to initialise is shut down and never
                                    // added.
                                    node.shutdown();
                                    throw e;
                                }
                            }

                            OffersLog.d(LOG_TAG, "Adding scene node to graph: " + node, ENABLE_SCENEGRAPH_LOG);
                            // When top is true the node goes at the end, so it is drawn last and
                            // on top; false puts it at the front.
                            if (top) {
                                nodes.add(node);
                            }
                            else {
                                nodes.add(0, node);
                            }
                            if (nodeToAddData.containsKey("delegate"))
                            {
                                ScenegraphDelegate delegate = (ScenegraphDelegate)nodeToAddData.get("delegate");
                                // Called only after the node is already in the graph.
                                delegate.OnNodeAdded(node);
                            }
                        }
                        catch (NoSuchMethodException e) {
                            OffersLog.e(LOG_TAG, "No such method when trying to add node");
                        }
                        catch (InstantiationException e) {
                            OffersLog.e(LOG_TAG, "Instantiation exception when trying to add node");
                        }
                        catch (Throwable e) {
                            OffersLog.e(LOG_TAG, "Exception when trying to add node");
                            e.printStackTrace();
                        }
                    }
                }
                catch (ClassNotFoundException e) {
                    OffersLog.e(LOG_TAG, "Class not found when trying to add node");
                }
            }
        }
        createNodes.subList(0, creating.size()).clear();

        // Note: The nodes should already be initialised and ready to go
        for (SceneNode node : addNodes)
        {
            OffersLog.d(LOG_TAG, "Adding scene node to graph: " + node, ENABLE_SCENEGRAPH_LOG);
            nodes.add(node);
        }
        addNodes.clear();

        // Once per tick remove any nodes pending removal
        removeAllNodesToBeRemoved();
    }

    /**
     * Render the scenegraph. Should be called once per tick.
     */
    public void drawWithProjectionMatrix(float[] projectionMatrix)
    {
        for (SceneNode node : nodes)
        {
            node.draw(projectionMatrix);
        }
    }

    /**
     * Performs a test to find out what if any object collides with the given point.
     * @return The SceneNode that collides first; otherwise null.
     */
    public SceneNode pointCollision(PointF point) {
        // Hit testing runs from bottom to top, so the lowest matching node is returned.
        for (SceneNode node : nodes)
        {
            if (node.hitTest(point)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Performs a test to find out what if any object collides with the given object.
     * @return The SceneNode that collides first; otherwise null.
     */
    public SceneNode nodeCollision(SceneNode testNode) {
        PointF testPoint = testNode.position();
        float testRadius = testNode.radius();
        for (SceneNode node : nodes)
        {
            if (node != testNode && node.collisionEnabled()) {
                if (node.hitTest(testPoint, testRadius)) {
                    return node;
                }
            }
        }

        return null;
    }
}
