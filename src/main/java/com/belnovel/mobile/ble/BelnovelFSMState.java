package com.belnovel.mobile.ble;

import android.os.Handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// This class represents a state in the FSM. It holds a list of valid events which can drive
// state transitions together with the state that they should transition to given the
// received event.
class BelnovelFSMState {

    // Used to hold the Runnable that implements the actions of this state
    private Runnable mAction = null;
    // Used to identify this state
    private String mName = null;
    // Used to record a set of EVENT_NAME ->NEW_STATE mappings which queued when
    // the posted event matches EVENT_NAME
    private Map<String, String> mTransitions = new HashMap<>();
    private Set<String> mIgnoreEvents = new HashSet<>();
    private int mTimeout = NEVER_TIMEOUT;
    private String mTimeoutEventName = null;
    private long mDelayBeforeAction = 0;
    public static final int NEVER_TIMEOUT = -1;

    public BelnovelFSMState() {
        clear();
    }

    public BelnovelFSMState(String newName, Runnable newAction) {
        clear();
        mName = newName;
        mAction = newAction;
    }

    public BelnovelFSMState(String newName, Runnable newAction, long newDelayBeforeEvent) {
        clear();
        mName = newName;
        mAction = newAction;
        mDelayBeforeAction = newDelayBeforeEvent;
    }

    public void clear() {
        mAction = null;
        mName = null;
        mTransitions.clear();
        mIgnoreEvents.clear();
        mIgnoreEvents.add("eventIgnore");
        mTimeout = NEVER_TIMEOUT;
        mDelayBeforeAction = 0;
        mTimeoutEventName = null;
    }

    public void setTimeout(int timeout, String eventName) {
        if (NEVER_TIMEOUT == timeout && eventName != null) {
            throw new IllegalArgumentException("tried to set timeout event with no timeout");
        }
        mTimeout = timeout;
        mTimeoutEventName = eventName;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setDelayBeforeAction(long delayBeforeAction) {
        mDelayBeforeAction = delayBeforeAction;
    }

    public String getTimeoutEventName() {
        return mTimeoutEventName;
    }

    public void addTransition(String eventName, String newStateName) {
        if (null == eventName || 0 == eventName.length() || null == newStateName || 0 == newStateName.length())
            throw new IllegalArgumentException("state name and event name must be non null and have nonzero length");

        if (mTransitions.get(eventName) != null)
            throw new IllegalArgumentException("tried to add event transition that was already in the map");

        if (mIgnoreEvents.contains(eventName))
            throw new IllegalArgumentException("tried to add event transition for ignored event");

        // Store the name of the next state associated with this event name
        mTransitions.put(eventName, newStateName);
    }

    public String getName() {
        return mName;
    }

    public String getTransitionStateNameForEvent(String eventName) {

        if (null == eventName || 0 == eventName.length())
            throw new IllegalArgumentException("state name and event name must be non null and have nonzero length");

        // Look for the next state associated with this event
        String nextState = mTransitions.get(eventName);
        return nextState;
    }

    public boolean isKnownEvent(String name) {
        return mTransitions.containsKey(name) || mIgnoreEvents.contains(name);
    }

    public void runAction() {
        if (null != mAction)
            mAction.run();
    }

    //Post the runnable using the handler
    public void runAction(Handler handler) {
        if (null != handler && null != mAction)
            handler.postDelayed(mAction, mDelayBeforeAction);
    }

    //Cancel any currently pending runnables
    public void cancel(Handler handler) {
        if (null != handler && null != mAction)
            handler.removeCallbacks(mAction);
    }

    public void addIgnoreEvent(String eventName) {
        if (null == eventName || 0 == eventName.length())
            throw new IllegalArgumentException("event name must be non null and have nonzero length");

        if (mTransitions.get(eventName) != null)
            throw new IllegalArgumentException("tried to ignore event that has a transition");

        mIgnoreEvents.add(eventName);
    }

    public boolean isIgnoredEvent(String eventName) {
        return mIgnoreEvents.contains(eventName);
    }
}
