/*
 * Runs a one-shot account sync on a background AsyncTask inside a headless fragment that survives
 * configuration changes, and reports start, progress, cancel and result to the hosting activity
 * through TaskCallbacks. The activity calls setForceRemote as needed and then startSync. The inner
 * SyncTask reads the outer fields forceRemote, callbacks and running. runSync then either
 * refreshes only the instance config, or registers the device and loads records, menu,
 * notification count and an optional Belnovel session into the AccountManager singleton and
 * AppConfig. The fragment's lifecycle methods rebind or clear callbacks so that results reach
 * whichever activity is currently attached.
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
 * Lint's ValidFragment check flags fragments with a non-default constructor, and this one takes
 * the activity as an argument.
 */
@SuppressLint("ValidFragment")
public class SyncFragment2 extends Fragment {
    private static final String TAG = "SyncFragment2";

    /**
     * Chooses which branch runSync takes. It is read on the background thread when the task runs,
     * so it must be set before startSync.
     */
    private boolean forceRemote;
    private SyncTask task;
    /**
     * True from startSync until onPostExecute, onCancelled or cancelSync clears it. It keeps a
     * second task from starting while one is in flight.
     */
    private boolean running;
    /**
     * The activity that receives task events. It is null while the fragment is detached, and every
     * task callback except onStarted checks for that.
     */
    private TaskCallbacks callbacks;

    public interface TaskCallbacks {
        void onStarted();

        void onProgress(int percent);

        void onCancelled();

        void onResult(Boolean result);
    }

    /**
     * Used by the framework when it recreates the fragment; onAttach then binds callbacks.
     */
    public SyncFragment2() {
    }

    /**
     * Binds callbacks at construction so that onPreExecute can call onStarted even if startSync
     * runs before onAttach. It throws at once if the activity does not implement TaskCallbacks.
     */
    public SyncFragment2(Activity activity) {
        if (activity instanceof TaskCallbacks) {
            callbacks = (TaskCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
    }

    /**
     * Because the instance is retained, this runs again for each new activity after recreation and
     * points callbacks at it.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach(Activity)");
        super.onAttach(activity);
        if (activity instanceof TaskCallbacks) {
            callbacks = (TaskCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Results that arrive while no activity is attached are dropped by the null checks in
        // SyncTask rather than delivered to a finished activity.
        callbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate(Bundle)");
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it task and running, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Destroying the fragment cancels any sync still in flight.
        cancelSync();
    }

    /**
     * Does nothing while a task runs. AsyncTask.execute calls onPreExecute on this thread before
     * returning, so onStarted fires before running is set here.
     */
    public void startSync() {
        if (!running) {
            task = new SyncTask();
            task.execute();
            running = true;
        }
    }

    public void cancelSync() {
        if (running) {
            // cancel(false) does not interrupt the background thread. runSync runs to its end, but
            // AsyncTask then calls onCancelled instead of onPostExecute, so onResult is never
            // delivered.
            task.cancel(false);
            task = null;
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean getForceRemote() {
        return forceRemote;
    }

    public void setForceRemote(boolean forceRemote) {
        this.forceRemote = forceRemote;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated(Bundle)");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null makes this a headless fragment with no UI.
        return null;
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

    public class SyncTask extends AsyncTask<String, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            // onStarted is called without a null check and depends on callbacks having been set by
            // the constructor or by onAttach.
            callbacks.onStarted();
            running = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return runSync(params);
        }

        /**
         * Returns true only when every required remote step succeeds. Any false or exception
         * yields false, although state written before the failing step stays written.
         */
        protected Boolean runSync(String... params) {
            if (forceRemote) {
                try {
                    // Force-remote branch: it fetches only the instance config. A null config
                    // returns false and leaves the AccountManager untouched. A non-null config
                    // clears cached account state first and is then stored.
                    WebServiceClient client = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
                    com.ixtatix.instantphr.soap.AppConfig config = client.getInstanceConfig();
                    if (config != null) {
                        AccountManager.getInstance().clear();
                        com.ixtatix.instantphr.iphr.database.AppConfig.setAccountInfo(config);
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    Log.d(TAG, "Error " + e.getLocalizedMessage());
                    return false;
                }
            }
            try {
                WebServiceClient client = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
                // A failed registration stops the sync before any state is written.
                if (!client.validateToken(AccountManager.getInstance().getToken())) {
                    return false;
                }
                // The config is stored here, before records and menu are fetched, so it is kept
                // even if a later step returns false.
                com.ixtatix.instantphr.iphr.database.AppConfig.setAccountInfo(client.getInstanceConfig());
                RecordList records = client.getAuthorizedRecords(AccountManager.getInstance().getToken());
                // The menu is requested for the device locale's tag. An empty menu or null records
                // returns false. A null menu throws in isEmpty and ends in the catch below, which
                // also returns false.
                String menu = client.getMenu(ImageDecoder.localeTag(getResources().getConfiguration().locale));
                if (!menu.isEmpty() && records != null) {
                    AccountManager.getInstance().setRecordList(records);
                    // With no stored username, the notification count comes from the default
                    // record. Otherwise the record matching the username becomes the selected
                    // index and its count is used. With no such record no count is asked for.
                    if (AccountManager.getInstance().isUsernameEmpty()) {
                        int count = AccountManager.getInstance().getDefaultRecord() != null ? client.getNotificationCount(AccountManager.getInstance().getDefaultRecord().recordGuid) : -1;
                        // A count of -1 leaves the stored count unchanged.
                        if (count != -1)
                            AccountManager.getInstance().setNotificationCount(count);
                    } else {
                        int index = AccountManager.getInstance().indexOfRecord(AccountManager.getInstance().getUsername());
                        AccountManager.getInstance().setSelectedIndex(index);
                        int count = AccountManager.getInstance().getSelectedRecord() != null ? client.getNotificationCount(AccountManager.getInstance().getSelectedRecord().recordGuid) : -1;
                        if (count != -1)
                            AccountManager.getInstance().setNotificationCount(count);
                    }
                    AccountManager.getInstance().setMenuXml(menu);
                    PatientRecord record = AccountManager.getInstance().getDefaultRecord();
                    // The Belnovel session starts only when the AppFlags switch is on, the stored
                    // config has Belnovel enabled and a default record exists. The token is always
                    // requested for the default record's GUID, and an incomplete token leaves the
                    // session unstarted.
                    if (AppFlags.isDataShared) {
                        if (AppConfig.getAccountInfo() != null && AppConfig.getAccountInfo().isBelnovelEnabled &&
                                record != null) {
                            BelnovelRecordInfo vInfo = client.getBelnovelToken(AccountManager.getInstance().getToken(),
                                    record.recordGuid);
                            if (vInfo.isComplete()) {
                                PHRApplication.startBelnovelSession(vInfo.organizationId, vInfo.belnovelUserId, vInfo.accessToken);
                                AccountManager.getInstance().setDataSession(vInfo);
                            }
                        }
                    }
                    return true;
                }
                return false;
            } catch (Exception e) {
                Log.d(TAG, "Error " + e.getLocalizedMessage());
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // The cast assumes that every published progress value is an Integer.
            reportProgress((Integer[]) values);
        }

        protected void reportProgress(Integer... progress) {
            if (callbacks != null) {
                // Only the first progress value is forwarded, so a call such as
                // publishProgress(40, 80) reports 40.
                callbacks.onProgress(progress[0]);
            }
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) {
                callbacks.onCancelled();
            }
            // Clearing running here lets startSync launch a new task after a cancellation.
            running = false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishSync(result);
        }

        /**
         * Delivers the Boolean from runSync and frees the fragment for another startSync.
         */
        protected void finishSync(Boolean result) {
            if (callbacks != null) {
                callbacks.onResult(result);
            }
            running = false;
        }
    }
}
