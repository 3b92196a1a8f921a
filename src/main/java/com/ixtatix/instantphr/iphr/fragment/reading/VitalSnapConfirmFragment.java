/*
 * Shows a reading captured from an OCR peripheral so the user can confirm it: a formatted preview
 * of the Record, the captured image, and the reading's date and time, which picker dialogs can
 * change. newInstance seeds the calendar from the record's timestamp, and every picker change
 * writes back into the same Record through updateTimestamp. Manual entry swaps in
 * VitalSnapEditFragment on the back stack and passes it the same Record object. That fragment
 * edits the record in place, and when it pops back, onResume reformats the preview from the edited
 * values. Confirm submits the record, with the image when there is one, but only while the network
 * is connected.
 */
package com.ixtatix.instantphr.iphr.fragment.reading;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.vitals.VitalsTextFormatter;
import com.ixtatix.instantphr.iphr.model.session.ProgressHolder;
import com.ixtatix.instantphr.iphr.model.session.ProgressState;
import com.ixtatix.instantphr.iphr.model.session.ReadingType;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.ocr.OCRPeripheral;
import com.belnovel.mobile.record.Record;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class VitalSnapConfirmFragment extends Fragment {

	/**
	 * Passed to the formatter for the preview, and its type picks the ReadingType for the
	 * manual-edit screen.
	 */
	private OCRPeripheral peripheral;
	private Record record;
	private Bitmap image;

	private TextView resultPreview;
	private ImageView finalImage;
	private TextView dateView;
	private TextView timeView;
	private TextView confirmButton;
	private TextView manualEntryButton;

	private DatePickerDialog datePicker;
	private TimePickerDialog timePicker;

	/**
	 * Holds the reading's date and time between picker edits. newInstance sets it from the record,
	 * and each listener changes only its own fields.
	 */
	private final Calendar calendar = Calendar.getInstance(Locale.getDefault());
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

	/**
	 * record must be non-null because its timestamp seeds the calendar here; image may be null.
	 */
	public static VitalSnapConfirmFragment newInstance(OCRPeripheral peripheral, Record record, Bitmap image) {
		VitalSnapConfirmFragment fragment = new VitalSnapConfirmFragment();

		fragment.peripheral = peripheral;
		fragment.record = record;
		fragment.image = image;
		fragment.calendar.setTime(record.getTimestamp());

		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_vital_snap_confirm, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		resultPreview = (TextView) view.findViewById(R.id.fragment_vitalsnap_confirm_result_preview);
		finalImage = (ImageView) view.findViewById(R.id.fragment_vitalsnap_confirm_final_image);
		dateView = (TextView) view.findViewById(R.id.fragment_vitalsnap_confirm_date);
		timeView = (TextView) view.findViewById(R.id.fragment_vitalsnap_confirm_time);
		confirmButton = (TextView) view.findViewById(R.id.fragment_vitalsnap_confirm_confirm_button);
		manualEntryButton = (TextView) view.findViewById(R.id.fragment_vitalsnap_confirm_manual_entry);

		// Both pickers open on the calendar value at view creation, and the time picker uses
		// 12-hour mode.
		datePicker = new DatePickerDialog(getActivity(), dateSetListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		timePicker = new TimePickerDialog(getActivity(), timeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), false);

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (AppConfig.isNetworkConnected(getActivity())) {
                    // The session is restored before the progress event is posted and the record
                    // is submitted. Without a connection nothing is submitted and a dialog is
                    // shown instead.
                    PHRApplication.restoreSession();
                    EventBus.getDefault().post(new ProgressHolder(ProgressState.ShowProgress));
                    if (image == null) {
                        //submit without a photo if one isn't provided.
                        Session.getInstance().submitRecord(record);
                    } else {
                        Session.getInstance().submitRecord(record, image);
                    }
                } else {
                    showNoNetworkDialog();
                }

            }
		});

		manualEntryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// replace targets this fragment's own container id, and the back-stack entry lets
				// the edit screen's popBackStack return here. executePendingTransactions applies
				// the swap immediately.
				getActivity().getFragmentManager().beginTransaction()
						.addToBackStack("vitalsnap_confirm")
						.replace(getId(), VitalSnapEditFragment.newInstance(record, ReadingType.fromPeripheralType(peripheral.getType())), "vitalsnap_edit")
						.commitAllowingStateLoss();

				getActivity().getFragmentManager().executePendingTransactions();
			}
		});

		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (datePicker != null) {
					datePicker.show();
				}
			}
		});

		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (timePicker != null) {
					timePicker.show();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Runs on every resume, so values changed in the edit screen appear when it pops back
			// here. If formatting throws, a fixed placeholder is shown instead.
			resultPreview.setText(new VitalsTextFormatter(resultPreview.getContext()).format(peripheral, record));
		} catch (Exception e) {
			Log.w("vitalsnap_confirm", "could not format result, assuming debug mode and setting to default");
			resultPreview.setText("@@@");
		}
		finalImage.setImageBitmap(image);

		// Also writes the calendar back into the record, so the record's timestamp and the labels
		// agree after each resume.
		updateTimestamp();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismisses any open picker so no dialog stays over a paused screen; a picker shows again
		// only when the date or time is tapped.
		if (datePicker != null) {
			datePicker.dismiss();
		}

		if (timePicker != null) {
			timePicker.dismiss();
		}
	}

	/**
	 * A notice with a single OK button that only closes it; nothing is retried.
	 */
	private void showNoNetworkDialog() {
		AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
		alert.setTitle(getResources().getString(com.belnovel.mobile.R.string.app_name));
		alert.setMessage(getResources().getString(R.string.title_nonetwork));
		alert.setIcon(R.drawable.ic_launcher);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			// Changes only the year, month and day, and keeps the hour and minute already chosen.
			calendar.set(year, month, dayOfMonth);
			updateTimestamp();
		}
	};

	private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Changes only the hour and minute, and keeps the chosen date.
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			updateTimestamp();
		}
	};

	/**
	 * Copies the calendar into the record and refreshes both labels. For example, hour 14 and
	 * minute 5 give the time label 2:05 PM under an English locale.
	 */
	private void updateTimestamp() {
		Date date = calendar.getTime();
		record.setTimestamp(date);

		dateView.setText(dateFormat.format(date));
		timeView.setText(timeFormat.format(date));
	}
}
