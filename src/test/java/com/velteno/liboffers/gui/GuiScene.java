package com.velteno.liboffers.gui;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The running scene, read on the GL thread: each node's type, and each bubble's offer, state and position. */
public class GuiScene {
    public final List<String> nodeTypes = new ArrayList<String>();
    public final List<Bubble> bubbles = new ArrayList<Bubble>();

    public static class Bubble {
        public String offerId;
        public String state;
        public PointF position;

        @Override
        public String toString() {
            return offerId + " " + state + " " + position;
        }
    }

    public static GuiScene read(OpenGLView view) throws Exception {
        final GuiScene scene = new GuiScene();
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                @SuppressWarnings("unchecked")
                List<SceneNode> nodes = (List<SceneNode>) field(Scenegraph.getInstance(), "nodes");
                for (SceneNode node : nodes) {
                    scene.nodeTypes.add(node.getClass().getSimpleName());
                    if (node instanceof BubbleNodeOpenGLImpl) {
                        Bubble bubble = new Bubble();
                        bubble.offerId = ((Offer) field(node, "offer")).getId().toString();
                        bubble.state = (String) field((StateMachine) field(node, "stateMachine"), "currentState");
                        bubble.position = new PointF(node.position().x, node.position().y);
                        scene.bubbles.add(bubble);
                    }
                }
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the GL thread did not run");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return scene;
    }

    public Bubble bubble(String offerId) {
        for (Bubble bubble : bubbles) {
            if (bubble.offerId.equals(offerId)) {
                return bubble;
            }
        }
        return null;
    }

    /** Offer ids of the bubbles in the state, sorted. */
    public List<String> idsInState(String state) {
        List<String> ids = new ArrayList<String>();
        for (Bubble bubble : bubbles) {
            if (bubble.state.equals(state)) {
                ids.add(bubble.offerId);
            }
        }
        Collections.sort(ids);
        return ids;
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Override
    public String toString() {
        return nodeTypes + " " + bubbles;
    }
}
