/*
 * Shows one Belnovel record as formatted vital text with its timestamp and submits it to the
 * Belnovel Session when the user confirms. showReading must be called after the view exists. On
 * confirm, a missing network shows a dialog that returns to the parent activity. Otherwise a
 * ShowProgress event is posted on EventBus, the session is restored and the record is submitted.
 * Any exception is shown as a toast.
 */
package com.ixtatix.instantphr.iphr.fragment.reading;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.vitals.VitalsTextFormatter;
import com.ixtatix.instantphr.iphr.model.session.ProgressHolder;
import com.ixtatix.instantphr.iphr.model.session.ProgressState;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Record;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ConfirmReadingFragment extends Fragment {

    /**
     * Formats the reading time as weekday, month, day and 12-hour time with AM/PM, using the
     * default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault());
    /**
     * Set by showReading and submitted by the confirm button. It stays null until showReading
     * runs.
     */
    private Record record;
    private TextView readingView, dateView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_reading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        readingView = (TextView) view.findViewById(R.id.fragment_confirm_reading_reading);
        dateView = (TextView) view.findViewById(R.id.fragment_confirm_reading_date);
        View confirm = view.findViewById(R.id.fragment_confirm_reading_confirm);

        confirm.setOnClickListener(confirmListener);
    }

    /**
     * Must run after onViewCreated, because it uses readingView and dateView.
     */
    public void showReading(Record record) {
        this.record = record;
        Context context = readingView.getContext().getApplicationContext();
        // The application context is used for the formatter and colours, so they do not hold this
        // fragment's activity.
        VitalsTextFormatter formatter = new VitalsTextFormatter(context, Color.BLACK, ContextCompat.getColor(context, R.color.black_87));
        readingView.setText(formatter.format(record));
        dateView.setText(dateFormat.format(record.getTimestamp()));
    }

    private final View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Without a network, nothing is submitted and the dialog leads back to the parent
            // activity.
            if (!AppConfig.isNetworkConnected(getActivity())) {
                showNoNetworkDialog();
                return;
            }
            try {

                // Progress is announced on EventBus and the Belnovel session is restored before the
                // record is submitted.
                EventBus.getDefault().post(new ProgressHolder(ProgressState.ShowProgress));
                PHRApplication.restoreSession();
                Toast.makeText(getActivity(),"Updating...", Toast.LENGTH_SHORT).show();

                Session.getInstance().submitRecord(record);
            }
            catch (Exception e)
            {
                // The progress shown above is hidden, and the exception's message is shown through
                // the application context.
                EventBus.getDefault().post(new ProgressHolder(ProgressState.HideProgress));
                Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Builds an alert titled with the Belnovel library's app_name string. Its OK button dismisses
     * it and navigates up from this task.
     */
    private void showNoNetworkDialog() {
        AlertDialog exitDialog = new AlertDialog.Builder(getActivity()).create();
        exitDialog.setTitle(getActivity().getResources().getString(com.belnovel.mobile.R.string.app_name));
        exitDialog.setMessage(getActivity().getResources().getString(R.string.title_nonetwork));
        exitDialog.setIcon(R.drawable.ic_launcher);
        exitDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                NavUtils.navigateUpFromSameTask(getActivity());
            }
        });
        exitDialog.show();
    }
}
