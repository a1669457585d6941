/*
 * Callback that Scenegraph.updateGraphState invokes once a queued node is constructed, initialised
 * and inserted into the graph.
 */
package com.velteno.liboffers.gui.ui.scenegraph;

public interface ScenegraphDelegate
{
    /**
     * Runs inside Scenegraph.update, so the node already takes part in that tick's node updates.
     */
    void OnNodeAdded(SceneNode node);
}
