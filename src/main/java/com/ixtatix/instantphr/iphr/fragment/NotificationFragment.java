/*
 * Fetches the selected record's notification count off the UI thread, inside a retained fragment
 * with no view, so the work outlives configuration changes. The host activity gets start,
 * progress, result and cancellation events through NotificationCallbacks, but the count itself is
 * written to AccountManager, not passed along. startNotificationTask runs one NotificationTask at
 * a time, guarded by running. The task clears running when it finishes or is cancelled, and
 * cancelNotificationTask clears it directly. callbacks is replaced on each attach and nulled on
 * detach, so each use checks for null and events while detached are dropped.
 */
package com.ixtatix.instantphr.iphr.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.webservice.WebServiceClient;

/**
 * Retained fragment that refreshes the notification count in the background.
 */
@SuppressLint("ValidFragment")
public class NotificationFragment extends Fragment {

    public interface NotificationCallbacks {
        void onTaskResult(Boolean success);

        void onTaskProgress(int progress);

        void onTaskStarted();

        void onTaskCancelled();
    }

    private static final String TAG = "NotificationFragment";
    /**
     * The task now running, or null after cancelNotificationTask.
     */
    private NotificationTask notificationTask;
    private NotificationCallbacks callbacks;
    /**
     * True from start until a result, cancellation or cancelNotificationTask; while true, a second
     * start does nothing.
     */
    private boolean running;

    /**
     * The activity must implement NotificationCallbacks, or construction throws
     * IllegalStateException.
     */
    public NotificationFragment(Activity activity) {

        // If the Activity is a TaskCallbacks, then connect it to Fragment
        // otherwise throw an exception
        if (activity instanceof NotificationCallbacks) {
            this.callbacks = (NotificationCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach(Activity)");
        super.onAttach(activity);
        if (!(activity instanceof NotificationCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        // Hold a reference to the parent Activity so we can report the
        // task's current progress and results. The Android framework
        // will pass us a reference to the newly created Activity after
        // each configuration change.
        callbacks = (NotificationCallbacks) activity;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Nulled so the task cannot call into a detached activity; each task callback checks it
        // first.
        this.callbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate(Bundle)");
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // A pending task is cancelled when the retained fragment is finally destroyed.
        cancelNotificationTask();
    }

    public void startNotificationTask() {
        if (!running) {
            notificationTask = new NotificationTask();
            Log.d(NotificationFragment.class.getCanonicalName(), "Starting Notification Task Fragment");
            // execute runs onPreExecute on this thread before returning, then doInBackground on a
            // worker thread.
            notificationTask.execute();
            running = true;
        }
    }

    public void cancelNotificationTask() {
        if (running) {
            // cancel(false) does not interrupt a request in progress; the task then ends through
            // onCancelled instead of onPostExecute.
            notificationTask.cancel(false);
            notificationTask = null;
            running = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated(Bundle)");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no UI; the fragment only holds the task.
        return null;
    }

    /**
     * Fetches the notification count on a background thread.
     */
    public class NotificationTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            return runNotificationCheck(params);
        }

        protected void onPostExecute(Boolean result) {

            onNotificationResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            reportProgress(values);
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onTaskStarted();
                running = true;
            }
        }

        protected Boolean runNotificationCheck(String... params) {
            try {
                WebServiceClient wsclient = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
                // With no network the check returns false without calling the service. While
                // detached, getActivity is null, so the network check is skipped and the call is
                // still tried.
                if (getActivity() != null && !AppConfig.isNetworkConnected(getActivity().getApplicationContext())) {
                    return false;
                }
                // A null selected record throws here, and the catch turns it into false.
                int notCount = wsclient.getNotificationCount(AccountManager.getInstance().getSelectedRecord().recordGuid);

                // A result of -1 keeps the stored count but still counts as success.
                if (notCount != -1) {
                    AccountManager.getInstance().setNotificationCount(notCount);
                }
                return true;
            } catch (Exception ex) {
                Log.d(TAG, "Error " + ex.getLocalizedMessage());
                return false;
            }
        }

        protected void reportProgress(Integer... progress) {
            // Only the first progress value is forwarded, and only while an activity is attached.
            if (callbacks != null) {
                callbacks.onTaskProgress(progress[0]);
                super.onProgressUpdate(progress);
            }
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) {
                callbacks.onTaskCancelled();
            }
            // Cleared even with no activity attached, so a later start is allowed.
            running = false;
        }

        protected void onNotificationResult(Boolean success) {
            if (callbacks != null) {
                callbacks.onTaskResult(success);
            }
            running = false;
        }
    }

}
