/*
 * Looks up a site code inside a retained fragment with no view, so the lookup outlives
 * configuration changes. The background task asks RegistryClient for the instance, stores its info
 * and its service config in AppConfig, and checks the local database for an account at that URL.
 * The outcome reaches the host activity as a status string through SiteLookupCallbacks.onResult:
 * failed, InvalidSiteCode, exists, pending or success. startLookup runs one task at a time,
 * tracked by running, which isLookingUp exposes. The task calls callbacks without null checks, so
 * an activity must have been given to the constructor or attached before it starts.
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

import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.webservice.RegistryClient;
import com.ixtatix.instantphr.iphr.webservice.WebServiceClient;
import com.ixtatix.instantphr.iphr.model.Contact;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

@SuppressLint("ValidFragment")
public class SiteLookupFragment extends Fragment {

    /**
     * Callback interface through which the fragment will report the
     * task's progress and results back to the Activity.
     */
    public interface SiteLookupCallbacks {
        void onResult(String result);

        void onProgress(int percent);

        void onStarted();

        void onCancelled();
    }

    private static final String TAG = "SiteLookupFragment";

    private SiteLookupCallbacks callbacks;
    private SiteLookupTask lookupTask;
    private boolean running;

    /**
     * The framework uses this constructor when it recreates the fragment; callbacks then come from
     * onAttach.
     */
    public SiteLookupFragment() {
    }

    /**
     * Fails fast with IllegalStateException when the activity does not implement
     * SiteLookupCallbacks.
     */
    public SiteLookupFragment(Activity activity) {

        // If the Activity is a TaskCallbacks, then connect it to Fragment
        // otherwise throw an exception
        if (activity instanceof SiteLookupCallbacks) {
            this.callbacks = (SiteLookupCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach(Activity)");
        super.onAttach(activity);
        if (!(activity instanceof SiteLookupCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        // Hold a reference to the parent Activity so we can report the
        // task's current progress and results. The Android framework
        // will pass us a reference to the newly created Activity after
        // each configuration change.
        callbacks = (SiteLookupCallbacks) activity;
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
        cancelLookup();
    }

    public void startLookup(String siteCode) {
        if (!running) {
            lookupTask = new SiteLookupTask();
            // The site code becomes siteCode[0] in lookupSite.
            lookupTask.execute(siteCode);
            running = true;
        }
    }

    public void cancelLookup() {
        if (running) {
            lookupTask.cancel(false);
            lookupTask = null;
            running = false;
        }
    }

    public boolean isLookingUp() {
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
     * SiteLookup start lookupSite on a new thread.
     */
    public class SiteLookupTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            return lookupSite(params);
        }

        @Override
        protected void onPostExecute(String result) {

            onLookupResult(result);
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

        protected String lookupSite(String... siteCode) {
            // A null reply from the registry means the lookup failed; a reply with no name means
            // the code is not a known site.
            Contact instanceInfo = RegistryClient.getInstanceInfo(siteCode[0]);
            if (instanceInfo == null) {
                return "failed";
            }
            if (instanceInfo.getName() == null) {
                return "InvalidSiteCode";
            }
            // Instance info is stored before the config call, so it stays set even when a later
            // step returns failed.
            AppConfig.setInstanceInfo(instanceInfo);

            PhrDatabaseHelper phrDatabaseHelper = PhrDatabaseHelper.getInstance(getActivity());
            WebServiceClient wsclient = new WebServiceClient(instanceInfo.getServiceUrl());
            com.ixtatix.instantphr.soap.AppConfig instanceConfig = wsclient.getInstanceConfig();
            if (instanceConfig == null) {
                return "failed";
            }
            AppConfig.setAccountInfo(instanceConfig);
            // Accounts are looked up by the instance URL without its trailing slash, and a
            // sequence above 0 counts as an existing account. A unit of Registered or PinPending
            // gives exists; any other unit gives pending.
            ReadingDetails account = phrDatabaseHelper.getAccountByUrl(ImageDecoder.stripTrailingSlash(instanceInfo.getUrl()));
            if (account.getSequence() > 0) {
                if (account.getUnit().compareTo("Registered") == 0 || account.getUnit().compareTo("PinPending") == 0)
                    return "exists";
                else
                    return "pending";
            }
            Log.d(TAG, instanceConfig.registrationUrl);
            // Reached only when no stored account matched the URL.
            return "success";
        }

        protected void reportProgress(Integer... progress) {
            // Forwards only the first progress value.
            callbacks.onProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            callbacks.onCancelled();
            // Clearing running here lets startLookup run again after a cancel.
            running = false;
        }

        protected void onLookupResult(String result) {
            callbacks.onResult(result);
            // The status string reaches the activity before running is cleared.
            running = false;
        }

    }
}
