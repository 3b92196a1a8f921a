/*
 * Runs a background step that prepares a data-sharing session for one patient record, and reports
 * its start, cancellation and result to the host activity. The fragment has no view and is
 * retained across configuration changes, so a running RecordTask survives while the host activity
 * is recreated. onAttach points the callbacks at each new activity, and onDetach clears them.
 * Callers pick the record with setRecordIndex and then call start. The running flag stops a second
 * start from launching a parallel task until the first ends or cancel is called.
 */
package com.ixtatix.instantphr.iphr.fragment.reading;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtatix.instantphr.soap.BelnovelRecordInfo;
import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.webservice.WebServiceClient;

public class RecordTaskFragment extends Fragment {

	private static final String TAG = RecordTaskFragment.class.getSimpleName();

	/**
	 * Host activity that receives task events. It is reassigned on every attach and cleared on
	 * detach, so it is only set while an activity is attached.
	 */
	private TaskCallbacks callbacks;
	private RecordTask task;
	/**
	 * True from start until onPostExecute, onCancelled or cancel runs; start checks it so that
	 * only one task runs at a time.
	 */
	private boolean running;
	// This is for retrieving a record change other than SelectedRecord in Patient records.
	private int recordIndex = -1;
	public interface TaskCallbacks {
		void onTaskProgress(int value);
		void onTaskStarted();
		void onTaskCancelled();
		void onTaskResult(Boolean result);
	}

	/**
	 * Its callbacks run on the main thread and share running and callbacks with the outer
	 * fragment; sync does not read the String parameters.
	 */
	public class RecordTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			callbacks.onTaskStarted();
			running = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return sync(params);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			callbacks.onTaskProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			// After cancel(false) the task ends here instead of in onPostExecute, so a cancelled
			// task reports onTaskCancelled and never onTaskResult.
			callbacks.onTaskCancelled();
			running = false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			callbacks.onTaskResult(result);
			running = false;
		}

		/**
		 * Resolves the record GUID, then opens a new session and exchanges the GUID for a token,
		 * but only when data sharing is on and the account enables it. With sharing off it returns
		 * true without requesting a token. Any exception, such as from an out-of-range recordIndex
		 * or a missing selected record, is logged and turned into false.
		 */
		protected Boolean sync(String... params) {
			String recordId = null;
			try {
				WebServiceClient client = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
				// -1 means the account's selected record; any other value is an index into
				// getRecords().
				if (recordIndex != -1) {
					recordId = AccountManager.getInstance().getRecords().get(recordIndex).recordGuid;
				} else {
					recordId = AccountManager.getInstance().getSelectedRecord().recordGuid;
				}
				if (AppFlags.isDataShared && AppConfig.getAccountInfo() != null && AppConfig.getAccountInfo().isBelnovelEnabled) {
					if (recordId != null) {
						// A fresh session is started before the token request. The returned info
						// is stored as the data session even when it is incomplete, and only
						// complete info starts the platform session.
						AccountManager.getInstance().startNewSession();
						BelnovelRecordInfo info = client.getBelnovelToken(AccountManager.getInstance().getToken(), recordId);
						AccountManager.getInstance().setDataSession(info);
						if (info.isComplete()) {
							PHRApplication.startBelnovelSession(info.organizationId, info.belnovelUserId, info.accessToken);
						}
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "Error " + e.getLocalizedMessage());
				return false;
			}
			return true;
		}

		protected void reportProgress(Integer... progress) {
			callbacks.onTaskProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		protected void notifyResult(Boolean result) {
			callbacks.onTaskResult(result);
			running = false;
		}
	}

	/**
	 * Lets a caller point the callbacks at a given activity outside onAttach, with the same
	 * interface check.
	 */
	public void bindCallbacks(Activity activity) {
		if (!(activity instanceof TaskCallbacks)) {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}
		this.callbacks = (TaskCallbacks) activity;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach(Activity)");
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		if (!(activity instanceof TaskCallbacks)) {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}

		// Hold a reference to the parent Activity so we can report the
		// task's current progress and results. The Android framework
		// will pass us a reference to the newly created Activity after
		// each configuration change.
		callbacks = (TaskCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Set the callback interface to null to prevent memory leaks.
		callbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate(Bundle)");
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes.
		setRetainInstance(true);

		// onAttach has already run by this point, so this repeats its check and assignment for the
		// current activity.
		if (!(getActivity() instanceof TaskCallbacks)) {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}
		this.callbacks = (TaskCallbacks) getActivity();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		// With the instance retained, this runs only when the fragment is finally destroyed, not
		// on configuration changes, so any running task is cancelled only then.
		cancel();
	}

	public void start() {
		if (!running) {
			task = new RecordTask();
			Log.d(RecordTaskFragment.class.getCanonicalName(), "Starting Record change Task Fragment");
			// execute calls onPreExecute on the calling thread, so onTaskStarted reaches the host
			// before start returns.
			task.execute();
			running = true;
		}
	}

	public void cancel() {
		if (running) {
			// cancel(false) does not interrupt the request in progress, so sync still runs to its
			// end. running is reset at once, so start may launch a new task while the old one is
			// still finishing.
			task.cancel(false);
			task = null;
			running = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No view is created; the fragment only hosts the task.
		return null;
	}

	/**
	 * Selects the patient record the task works on.
	 * Set to -1 for the default selected record.
	 * @param recordIndex index into the patient records, or -1
	 */
	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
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

}
