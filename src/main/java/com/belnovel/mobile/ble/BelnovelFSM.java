package com.belnovel.mobile.ble;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class BelnovelFSM {
    private Map<String, BelnovelFSMState> mStates = new HashMap<>();
    private BelnovelFSMState mCurrentState = null;
    private ScheduledThreadPoolExecutor mThreadPool = null;
    private ScheduledFuture<?> mTimeoutFuture = null;
    private Handler mHandler = null;

    BelnovelFSM() {
    }

    void setHandler(Handler handler) {
        mHandler = handler;
    }

    void addState(BelnovelFSMState newState) {
        if (newState == null)
            throw new IllegalArgumentException("tried to add null state");

        if (newState.getName() == null || newState.getName().length() == 0)
            throw new IllegalArgumentException("tried to add zero length state name");

        mStates.put(newState.getName(), newState);
    }

    BelnovelFSMState getState(String name) {
        // Return the state stored against the name
        return mStates.get(name);
    }

    boolean isKnownEventOfCurrentState(String name) {
        if (name == null)
            throw new IllegalArgumentException("tried to check null event");

        return mCurrentState.isKnownEvent(name);
    }

    synchronized void postEvent(String name) {
        Log.d("BelnovelFSM", "postEvent: " + name);
        // Firstly check to see if this is an event we should ignore in this state
        if (mCurrentState.isIgnoredEvent((name))) {
            return;
        }

        // Now see if we know what to do with this event
        String newStateName = mCurrentState.getTransitionStateNameForEvent(name);

        // If we don't know about the new state then fail on the assumption that an event has been sent from the peripheral which was not expected
        if (newStateName == null)
            throw new IllegalArgumentException(
                    "tried to post an event unknown to the current state of this FSM - " +
                            "event " + name + " state " + mCurrentState.getName());
        BelnovelFSMState newState = mStates.get(newStateName);

        // We shouldn't be able to get a null newState here, but if we do then fail
        if (newState == null)
            throw new IllegalStateException(
                    "posted a known event(" + name + ") that did not have an associated " +
                            "state transition for state " + mCurrentState.getName() + " to state " + newStateName);
        else
            goToState(newState);
    }

    private void goToState(BelnovelFSMState newState) {
        // Cancel any timeouts now we have a new state
        cancelAnyPendingTimeouts();
        // Cancel any actions associated with the old state
        if (mCurrentState != null)
            mCurrentState.cancel(mHandler);
        // Save the new state as the current state
        mCurrentState = newState;
        // If we have a handler then post the action through it
        // otherwise just run the action now on the current thread
        if (null == mHandler)
            mCurrentState.runAction();
        else
            mCurrentState.runAction(mHandler);
        // Now we have the new state set up add any new timeout events if needed
        addTimeoutIfNeeded();
    }

    void setCurrentState(String name) {
        // Set the current state to the state identified by name
        BelnovelFSMState newState = mStates.get(name);
        if (null == newState)
            throw new IllegalArgumentException("requested set state for unknown state name");
        goToState(newState);
    }


    void clear() {
        // Clear out any existing states
        mStates.clear();

        // Clear any left over threads from a previous run
        if (null != mThreadPool) {
            try {
                mThreadPool.shutdownNow();
                mThreadPool.awaitTermination(1, TimeUnit.SECONDS);
                // Clear the state so that the threadPool can be reconstituted on the next
                // call to addTimeoutIfNeeded
                mThreadPool = null;
                mTimeoutFuture = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    void cancelAnyPendingTimeouts() {
        // Cancel any timeouts that have not expired which may be set against this action
        // from a previous state
        if (null != mTimeoutFuture) {
            mTimeoutFuture.cancel(false);
            mTimeoutFuture = null;
        }
    }

    void addTimeoutIfNeeded() {
        final BelnovelFSM fsm = this;
        // Now set up any timeout for this state
        if (BelnovelFSMState.NEVER_TIMEOUT != mCurrentState.getTimeout()) {
            if (null == mThreadPool) {
                mThreadPool = new ScheduledThreadPoolExecutor(1, Executors.defaultThreadFactory());
                mThreadPool.prestartAllCoreThreads();
                mTimeoutFuture = null;
            }

            final BelnovelFSMState timedOutState = mCurrentState;
            Runnable runTimeoutEvent = new Runnable() {
                @Override
                public void run() {
                    synchronized (fsm) {
                        if (mCurrentState == timedOutState)
                            fsm.postEvent(timedOutState.getTimeoutEventName());
                    }
                }
            };
            mTimeoutFuture = mThreadPool.schedule(runTimeoutEvent, mCurrentState.getTimeout(), TimeUnit.MILLISECONDS);
        }
    }

    boolean isReady() {
        return mCurrentState != null;
    }
}
