/*
 * Runs one account action on a background AsyncTask inside a retained headless fragment, and
 * reports start, progress, cancel and result to the attached activity. The action is chosen by
 * Mode. Remove deletes the account with accountId and, for a registered account, first loads it
 * and may contact the server. SelectPending refreshes the instance config and clears the
 * AccountManager. Select registers the device and loads records, config and menu. Set the mode
 * with setMode before startTask, because the task reads mode, dataSource and accountId from the
 * fragment when it runs.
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
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.webservice.WebServiceClient;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;
import com.ixtatix.instantphr.soap.RecordList;

/**
 * Lint's ValidFragment check flags fragments with a non-default constructor, and this one takes
 * the data source and index.
 */
@SuppressLint("ValidFragment")
public class RecordTaskFragment extends Fragment {
    /**
     * Log lines from this fragment carry SyncFragment2's simple name as their tag.
     */
    private static final String TAG = SyncFragment2.class.getSimpleName();

    /**
     * Selects the branch of runAction. Any value other than Remove or SelectPending falls through
     * to the Select path.
     */
    public enum Mode {
        Select,
        SelectPending,
        Remove
    }

    private Mode mode;
    /**
     * Id of the account whose data is loaded and deleted in Remove mode.
     */
    private int accountId;
    /**
     * Only its unit is read, to decide whether a removed account counts as "Registered".
     */
    private ReadingDetails dataSource;
    private RecordTask task;
    private boolean running;
    private TaskCallbacks callbacks;

    public interface TaskCallbacks {
        void onStarted();

        void onProgress(int percent);

        void onCancelled();

        void onResult(Boolean result);
    }

    /**
     * The mode starts as Select. Callbacks stay null until onAttach, so the fragment must be
     * attached before startTask runs.
     */
    public RecordTaskFragment(ReadingDetails dataSource, int index) {
        mode = Mode.Select;
        this.dataSource = dataSource;
        accountId = index;
    }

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
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate(Bundle)");
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its task and running flag, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Destroying the fragment cancels any action still in flight.
        cancelTask();
    }

    /**
     * Does nothing while a task runs. execute calls onPreExecute synchronously before running is
     * set here.
     */
    public void startTask() {
        if (!running) {
            task = new RecordTask();
            task.execute();
            running = true;
        }
    }

    public void cancelTask() {
        if (running) {
            // cancel(false) lets runAction finish, but AsyncTask then calls onCancelled instead of
            // onPostExecute.
            task.cancel(false);
            task = null;
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode m) {
        mode = m;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated(Bundle)");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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

    public class RecordTask extends AsyncTask<String, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            // Called without a null check, so callbacks must already be bound by onAttach.
            callbacks.onStarted();
            running = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return runAction(params);
        }

        /**
         * The enum compareTo(...) == 0 tests are plain equality checks on mode.
         */
        protected Boolean runAction(String... params) {
            if (mode.compareTo(Mode.Remove) == 0) {
                // For a registered account, the account is first loaded into the AccountManager so
                // that the service URL and token belong to it. deAuthorizeToken runs only when
                // isNetworkConnected reports true, and any exception from it is ignored.
                if (dataSource.getUnit().compareTo("Registered") == 0) {
                    AccountManager.getInstance().load(accountId, getActivity(), false);
                    WebServiceClient client = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
                    if (AppConfig.isNetworkConnected(getActivity())) {
                        try
                        {
                            client.deAuthorizeToken(AccountManager.getInstance().getToken());
                        }
                        catch (Exception e) {
                            // ignored: the account is removed locally either way
                        }
                    }
                }
                // Every Remove deletes both the account row and its site settings by accountId
                // and returns true, whatever happened above.
                PhrDatabaseHelper accountDbHelper = PhrDatabaseHelper.getInstance(getActivity());
                accountDbHelper.deleteAccount(accountId);
                accountDbHelper.deleteAccountSettingsForSite(accountId);
                return true;
            }
            // SelectPending stores the fetched config and then clears the AccountManager. A null
            // config returns false and changes nothing. Exceptions are logged and return false.
            if (mode.compareTo(Mode.SelectPending) == 0) {
                try {
                    WebServiceClient client = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
                    com.ixtatix.instantphr.soap.AppConfig config = client.getInstanceConfig();
                    if (config != null) {
                        AppConfig.setAccountInfo(config);
                        AccountManager.getInstance().clear();
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    Log.d(TAG, "Error " + e.getLocalizedMessage());
                    return false;
                }
            }
            // Select path: a failed registration returns false at once. Records, config and menu
            // XML are stored only after both records and a non-empty menu are in hand.
            WebServiceClient client = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
            if (!client.validateToken(AccountManager.getInstance().getToken())) {
                return false;
            }
            RecordList records = client.getAuthorizedRecords(AccountManager.getInstance().getToken());
            String menu = client.getMenu(ImageDecoder.localeTag(getResources().getConfiguration().locale));
            if (!menu.isEmpty() && records != null) {
                AccountManager.getInstance().setRecordList(records);
                com.ixtatix.instantphr.iphr.database.AppConfig.setAccountInfo(client.getInstanceConfig());
                AccountManager.getInstance().setMenuXml(menu);
                return true;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            reportProgress((Integer[]) values);
        }

        protected void reportProgress(Integer... progress) {
            // Forwards only the first progress value.
            callbacks.onProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            // Reports the cancellation and frees the fragment for another startTask.
            callbacks.onCancelled();
            running = false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishAction(result);
        }

        protected void finishAction(Boolean result) {
            // Delivers the Boolean from runAction and frees the fragment for another task.
            callbacks.onResult(result);
            running = false;
        }
    }
}
