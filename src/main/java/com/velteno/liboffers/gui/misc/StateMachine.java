package com.velteno.liboffers.gui.misc;

import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;

import java.util.HashMap;

/**
 * StateMachine class encapsulating states
 */

@SuppressWarnings("unused")
public class StateMachine implements TouchEvents, GestureEvents {
    /**
     * States are keyed by id; a duplicate id replaces the earlier state.
     */
    private HashMap<String, State> states = new HashMap<>(2);
    private String currentState;

    /**
     * Add a state to the machine
     *
     * @param state        State object to be added
     * @param stateId Identifier for added state
     */
    public void addState(State state, String stateId) {
        // Null or empty ids and null states are ignored without notice.
        if (state != null && stateId != null && stateId.length() > 0) {
            this.states.put(stateId, state);
        }
    }

    /**
     * Remove state with Id
     *
     * @param stateId Identifier of the state to be removed
     */
    public void removeStateWithId(String stateId) {
        // Removing the active state does not call its exit.
        states.remove(stateId);

        // Clear the current state if it was the one removed
        if (stateId.equals(currentState)) {
            currentState = null;
        }
    }

    /**
     * Removes all states from machine. Removing states also sets current state to null
     */
    public void removeAllStates() {
        states.clear();
        currentState = null;
    }

    /**
     * Used to set the state of the machine manually (i.e. not from the update method)
     *
     * @param newState The Id of the state being activated
     */
    public void setState(String newState) {
        // An unknown id leaves the current state active and calls nothing.
        State nextState = states.get(newState);
        if (nextState != null) {
            // The old state exits before the new one enters; setting the same id exits and
            // re-enters it.
            if (currentState != null) {
                State current = states.get(currentState);
                current.exit();
            }

            nextState.enter();
            currentState = newState;
        }
    }

    /**
     * Update method called every frame so that the state can perform whatever actions it needs
     *
     * @param dt        The delta time that has passed since the last update
     * @param nominalDt The nominal update step for this session
     */
    public void updateState(double dt, double nominalDt) {
        if (currentState != null) {
            State state = states.get(currentState);
            // A returned id that is not registered is ignored by setState, so the state stays
            // current.
            String nextState = state.update(dt, nominalDt);

            // If the state returns a new state, set this as our next active state
            if (nextState != null) {
                setState(nextState);
            }
        }
    }

    /**
     * Shutdown the machine by exiting the current active state
     */
    public void shutdown() {
        // HashMap accepts a null key, so a null current state simply yields no state here.
        State current = states.get(currentState);
        if (current != null) {
            current.exit();
        }
        currentState = null;
    }

    /* Interaction events */

    /**
     * Called by the interactive view if the current state is responsible for handling gestures
     *
     * @param recognizer The gesture recognizer object
     */
    @Override
    public void gestureRecognized(GestureRecognizer recognizer) {
        State state = states.get(currentState);
        // Touch and gesture events go only to the active state, and only if it implements the
        // matching interface.
        if (state != null && state instanceof GestureEvents) {
            GestureEvents gestureState = (GestureEvents) state;
            gestureState.gestureRecognized(recognizer);
        }
    }

    /**
     * Called by the interactive view if the current state is responsible for handling touch events
     */
    @Override
    public void touchesBegan(MotionEvent event, View view) {
        State state = states.get(currentState);
        if (state != null && state instanceof TouchEvents) {
            TouchEvents touchState = (TouchEvents) state;
            touchState.touchesBegan(event, view);
        }
    }

    /**
     * Called by the interactive view if the current state is responsible for handling touch events
     */
    @Override
    public void touchesMoved(MotionEvent event, View view) {
        State state = states.get(currentState);
        if (state != null && state instanceof TouchEvents) {
            TouchEvents touchState = (TouchEvents) state;
            touchState.touchesMoved(event, view);
        }
    }

    /**
     * Called by the interactive view if the current state is responsible for handling touch events
     */
    @Override
    public void touchesCancelled(MotionEvent event, View view) {
        State state = states.get(currentState);
        if (state != null && state instanceof TouchEvents) {
            TouchEvents touchState = (TouchEvents) state;
            touchState.touchesCancelled(event, view);
        }
    }

    /**
     * Called by the interactive view if the current state is responsible for handling touch events
     */
    @Override
    public void touchesEnded(MotionEvent event, View view) {
        State state = states.get(currentState);
        if (state != null && state instanceof TouchEvents) {
            TouchEvents touchState = (TouchEvents) state;
            touchState.touchesEnded(event, view);
        }
    }
}
