/*
 * Runs the account sync inside a retained fragment with no view and reports to a host activity
 * that implements SyncCallbacks. The background task first validates the stored token. It then
 * fetches the instance config, the authorized record list and the menu for the device locale, and
 * writes them to AppConfig and AccountManager. It also refreshes the notification count and, when
 * the app flag and the account allow it, starts an outside session on PHRApplication for the
 * selected record. The activity gets a Boolean result. startSync runs one task at a time through
 * running, which isRunning exposes and which the task clears when it ends or is cancelled.
 */
package com.ixtatix.instantphr.iphr.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.webservice.WebServiceClient;
import com.ixtatix.instantphr.soap.PatientRecord;
import com.ixtatix.instantphr.soap.RecordList;
import com.ixtatix.instantphr.soap.BelnovelRecordInfo;

/**
 * Retained fragment that runs the account sync in the background.
 */
public class SyncFragment extends Fragment {

    /**
     * Callback interface through which the fragment will report the
     * task's progress and results back to the Activity.
     */
    public interface SyncCallbacks {
        void onStarted();

        void onResult(Boolean success);

        void onProgress(int percent);

        void onCancelled();
    }

    private static final String TAG = SyncFragment.class.getSimpleName();

    private SyncTask syncTask;
    /**
     * Replaced on every attach and never nulled, so the task calls it without checks.
     */
    private SyncCallbacks callbacks;
    private boolean running;

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach(Activity)");
        super.onAttach(activity);
        // An activity without SyncCallbacks makes the attach throw, so the task always has a
        // callback of the right type.
        if (!(activity instanceof SyncCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        // Hold a reference to the parent Activity so we can report the
        // task's current progress and results. The Android framework
        // will pass us a reference to the newly created Activity after
        // each configuration change.
        callbacks = (SyncCallbacks) activity;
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
        cancelSync();
    }

    public void startSync() {
        if (!running) {
            syncTask = new SyncTask();
            // execute runs onPreExecute, and so onStarted, before returning.
            syncTask.execute();
            running = true;
        }
    }

    public void cancelSync() {
        if (running) {
            // cancel(false) lets a request in progress finish; the task then reports through
            // onCancelled, not onResult.
            syncTask.cancel(false);
            syncTask = null;
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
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
        return null;
    }

    /**
     * Runs the sync on a background thread.
     */
    public class SyncTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            return runSync(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            onSyncResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            reportProgress(values);
        }

        @Override
        protected void onPreExecute() {

            callbacks.onStarted();
            running = true;
        }

        protected Boolean runSync(String... params) {
            WebServiceClient client = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
            // An invalid token ends the sync with false before anything is stored.
            if (!client.validateToken(AccountManager.getInstance().getToken())) {
                return false;
            }

            com.ixtatix.instantphr.soap.AppConfig instanceConfig = client.getInstanceConfig();
            // The instance config is stored even when the sync later fails on an empty menu or
            // null records.
            AppConfig.setAccountInfo(instanceConfig);
            RecordList records = client.getAuthorizedRecords(AccountManager.getInstance().getToken());
            // The menu is asked for in the current locale's tag, read through getResources, which
            // needs the fragment attached.
            String menu = client.getMenu(ImageDecoder.localeTag(getResources().getConfiguration().locale));

            // Both a non-empty menu and a record list are needed; otherwise the result is false
            // and neither is stored.
            if (menu.isEmpty() || records == null) {
                return false;
            }

            Log.d(TAG, "Size = " + records.size());

            // Records are stored before the selected record is read, so the count and session
            // below use the selection that holds under the new list.
            AccountManager.getInstance().setRecordList(records);

            // -1 stands for no selected record, and a service reply of -1 is treated the same way:
            // the stored count is kept.
            int notCount = AccountManager.getInstance().getSelectedRecord() != null ? client.getNotificationCount(AccountManager.getInstance().getSelectedRecord().recordGuid) : -1;

            if (notCount != -1) {
                AccountManager.getInstance().setNotificationCount(notCount);
            }

            AccountManager.getInstance().setMenuXml(menu);

            PatientRecord phr = AccountManager.getInstance().getSelectedRecord();
            // The session starts only when the app flag, the account info and its enabled flag all
            // allow it, and only for a selected record whose token info is complete. This step
            // never changes the result, which is already true.
            if (AppFlags.isDataShared && AppConfig.getAccountInfo() != null && AppConfig.getAccountInfo().isBelnovelEnabled) {
                if (phr != null) {
                    BelnovelRecordInfo vinfo = client.getBelnovelToken(AccountManager.getInstance().getToken(), phr.recordGuid);
                    if (vinfo.isComplete()) {
                        PHRApplication.startBelnovelSession(vinfo.organizationId, vinfo.belnovelUserId, vinfo.accessToken);
                        AccountManager.getInstance().setDataSession(vinfo);
                    }
                }
            }
            return true;
        }

        protected void reportProgress(Integer... progress) {
            // Forwards only the first progress value.
            callbacks.onProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            callbacks.onCancelled();
            // Clearing running lets startSync run again after a cancel.
            running = false;
        }

        protected void onSyncResult(Boolean success) {
            callbacks.onResult(success);
            // The result reaches the activity before running is cleared, so isRunning still
            // reports true inside onResult.
            running = false;
        }

    }
}
