/*
 * Lets the user correct the values of a captured reading by hand. setupFields maps the ReadingType
 * onto up to three rows, each a value field and a label. It fills each row from the Record, labels
 * it with a styled name and unit, and hides rows left without a label. save parses the visible
 * fields back into the same Record object that the confirm screen holds. It then pops the back
 * stack on success or shows an error toast. If any field's text differs from what was first shown,
 * the record is marked as not validated.
 */
package com.ixtatix.instantphr.iphr.fragment.reading;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.model.session.ReadingType;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

public class VitalSnapEditFragment extends Fragment {

	/**
	 * Decides which rows are used. The record must be of the matching class (Diabetes, Biometrics
	 * or Weight), because setupFields and save cast it without checking.
	 */
	private ReadingType type;
	private Record record;

	/**
	 * Index i in valueFields, unitFields and originalValues always refers to the same row; no
	 * reading type uses more than three rows.
	 */
	private EditText[] valueFields = new EditText[3];
	private TextView[] unitFields = new TextView[3];
	/**
	 * Text of each value field as first filled in, which save compares against to tell whether the
	 * user changed anything.
	 */
	private String[] originalValues = new String[3];

	/**
	 * Keeps a reference to the caller's Record, so every change save makes is visible to the
	 * fragment below it on the back stack.
	 */
	public static VitalSnapEditFragment newInstance(Record record, ReadingType type) {
		VitalSnapEditFragment fragment = new VitalSnapEditFragment();

		fragment.record = record;
		fragment.type = type;

		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_vital_snap_manual_edit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		valueFields[0] = (EditText) view.findViewById(R.id.fragment_vitalsnap_manual_edit_value1);
		valueFields[1] = (EditText) view.findViewById(R.id.fragment_vitalsnap_manual_edit_value2);
		valueFields[2] = (EditText) view.findViewById(R.id.fragment_vitalsnap_manual_edit_value3);

		unitFields[0] = (TextView) view.findViewById(R.id.fragment_vitalsnap_manual_edit_unit1);
		unitFields[1] = (TextView) view.findViewById(R.id.fragment_vitalsnap_manual_edit_unit2);
		unitFields[2] = (TextView) view.findViewById(R.id.fragment_vitalsnap_manual_edit_unit3);

		// Runs before the listeners are attached and before focus is requested, so originalValues
		// and the Done action are already set.
		setupFields();

		for (EditText valueField : valueFields) {
			valueField.setOnEditorActionListener(editorActionListener);
			valueField.setOnFocusChangeListener(focusChangeListener);
		}

		// The focus listener is already attached here, so when focus moves to the first field its
		// cursor goes to the end of its text, and the keyboard is then forced open for it.
		valueFields[0].requestFocus();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(valueFields[0], InputMethodManager.SHOW_FORCED);

		view.findViewById(R.id.fragment_vitalsnap_manual_edit_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without writing anything to the record and returns to the screen below on
				// the back stack.
				getFragmentManager().popBackStack();
			}
		});

		view.findViewById(R.id.fragment_vitalsnap_manual_edit_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// All fields share one window, so the first field's token is enough to hide the keyboard
		// opened in onViewCreated.
		imm.hideSoftInputFromWindow(valueFields[0].getWindowToken(), 0);
	}

	/**
	 * Builds each row's label in its own SpannableStringBuilder. The label is an optional bold
	 * white name, then a newline and the unit in plain sans-serif with the white_70 colour.
	 */
	private void setupFields() {
		SpannableStringBuilder[] builders = new SpannableStringBuilder[3];
		TypefaceSpan[] boldSpans = new TypefaceSpan[3];
		TypefaceSpan[] typewriterSpans = new TypefaceSpan[3];
		ForegroundColorSpan[] whiteSpans = new ForegroundColorSpan[3];
		ForegroundColorSpan[] transparentWhiteSpans = new ForegroundColorSpan[3];

		// Fresh span objects are made for each row, so no span instance is shared between the
		// three labels.
		for (int i = 0; i < 3; i++) {
			boldSpans[i] = new TypefaceSpan("sans-serif-medium");
			typewriterSpans[i] = new TypefaceSpan("sans-serif");
			whiteSpans[i] = new ForegroundColorSpan(Color.WHITE);
			transparentWhiteSpans[i] = new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.white_70));
			builders[i] = new SpannableStringBuilder();
		}

		// A type not listed here leaves every label empty, so the loop below hides all three rows.
		switch (type) {
			case BLOOD_GLUCOSE: {
				Diabetes data = (Diabetes) record;
				valueFields[0].setText(data.getBloodGlucose().toString());

				// With no name part, the whole text, a newline plus mg/dL, is six characters, so
				// end is 6 and both unit spans cover 0 to 6.
				int end = builders[0].append("\nmg/dL").length();
				builders[0].setSpan(typewriterSpans[0], 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[0].setSpan(transparentWhiteSpans[0], 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				unitFields[0].setText(builders[0]);

				break;
			}

			case BLOOD_PRESSURE: {
				Biometrics data = (Biometrics) record;
				valueFields[0].setText(data.getSystolic().toString());

				// Example: "SYS" gives mid1 = 3, and appending a newline plus mmHg (5 characters)
				// gives end = 8. The name is styled over 0 to 3 and the unit over 3 to 8.
				int mid1 = builders[0].append("SYS").length();
				builders[0].setSpan(boldSpans[0], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[0].setSpan(whiteSpans[0], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				int end = builders[0].append("\nmmHg").length();
				builders[0].setSpan(typewriterSpans[0], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[0].setSpan(transparentWhiteSpans[0], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				unitFields[0].setText(builders[0]);

				valueFields[1].setText(data.getDiastolic().toString());

				// mid1 and end are reused, but each is measured within the next row's own builder,
				// so the offsets start again from zero.
				mid1 = builders[1].append("DIA").length();
				builders[1].setSpan(boldSpans[1], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[1].setSpan(whiteSpans[1], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				end = builders[1].append("\nmmHg").length();
				builders[1].setSpan(typewriterSpans[1], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[1].setSpan(transparentWhiteSpans[1], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				unitFields[1].setText(builders[1]);

				// The third row shows the resting heart rate stored on the same Biometrics record.
				valueFields[2].setText(data.getRestingHeartrate().toString());

				mid1 = builders[2].append("Pulse").length();
				builders[2].setSpan(boldSpans[2], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[2].setSpan(whiteSpans[2], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				end = builders[2].append("\nBPM").length();
				builders[2].setSpan(typewriterSpans[2], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[2].setSpan(transparentWhiteSpans[2], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				unitFields[2].setText(builders[2]);

				break;
			}

			case HEART_RATE: {
				Biometrics data = (Biometrics) record;
				valueFields[0].setText(data.getRestingHeartrate().toString());

				int mid1 = builders[0].append("Pulse").length();
				builders[0].setSpan(boldSpans[0], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[0].setSpan(whiteSpans[0], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				int end = builders[0].append("\nBPM").length();
				builders[0].setSpan(typewriterSpans[0], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[0].setSpan(transparentWhiteSpans[0], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				unitFields[0].setText(builders[0]);

				break;
			}

			case PULSE_OXIMETRY: {
				Biometrics data = (Biometrics) record;
				// Row 0 holds SpO2 and row 1 the pulse; row 2 stays unlabelled and is hidden.
				valueFields[0].setText(data.getSpo2().toString());

				int mid1 = builders[0].append("SpO2").length();
				builders[0].setSpan(boldSpans[0], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[0].setSpan(whiteSpans[0], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				int end = builders[0].append("\n%").length();
				builders[0].setSpan(typewriterSpans[0], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[0].setSpan(transparentWhiteSpans[0], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				unitFields[0].setText(builders[0]);

				valueFields[1].setText(data.getRestingHeartrate().toString());

				mid1 = builders[1].append("Pulse").length();
				builders[1].setSpan(boldSpans[1], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[1].setSpan(whiteSpans[1], 0, mid1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				end = builders[1].append("\nBPM").length();
				builders[1].setSpan(typewriterSpans[1], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[1].setSpan(transparentWhiteSpans[1], mid1, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				unitFields[1].setText(builders[1]);

				break;
			}

			case TEMPERATURE: {
				Biometrics data = (Biometrics) record;
				valueFields[0].setText(data.getTemperature().toString());

				int end = builders[0].append("\n\u00B0C").length();
				builders[0].setSpan(typewriterSpans[0], 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[0].setSpan(transparentWhiteSpans[0], 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				unitFields[0].setText(builders[0]);

				break;
			}

			case WEIGHT: {
				Weight data = (Weight) record;
				valueFields[0].setText(data.getWeight().toString());

				int end = builders[0].append("\nlbs").length();
				builders[0].setSpan(typewriterSpans[0], 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builders[0].setSpan(transparentWhiteSpans[0], 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				unitFields[0].setText(builders[0]);

				break;
			}

		}

		// Starts at 0 so the Done action still has a target when every row is hidden.
		int lastNonEmpty = 0;

		for (int i = 0; i < 3; i++) {
			// A row counts as unused when its label is empty, since every case that fills a value
			// also labels it.
			if (unitFields[i].getText().toString().equals("")) {
				valueFields[i].setVisibility(View.GONE);
				unitFields[i].setVisibility(View.GONE);
			} else {
				lastNonEmpty = i;
			}
			// Recorded for every row, hidden ones included, so the comparison in save covers all
			// three.
			originalValues[i] = valueFields[i].getText().toString();
		}

		// Only the last visible row shows Done on the keyboard. For PULSE_OXIMETRY rows 0 and 1
		// are visible, so row 1 gets Done, and pressing it calls save.
		valueFields[lastNonEmpty].setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Other actions return false so their default handling, such as moving to the next
			// field, still happens.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				save();
				return true;
			}
			return false;
		}
	};

	private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				EditText editText = (EditText) v;
				String text = editText.getText().toString();
				// Puts the cursor after the existing text so typing appends to it; empty fields
				// are left as they are.
				if (!text.isEmpty()) {
					editText.setSelection(text.length());
				}
			}
		}
	};

	/**
	 * Reads the fields the current type uses and parses them as BigDecimal. It writes them into
	 * the record only when every one of them is non-empty. On success it pops back to the confirm
	 * screen; otherwise a toast reports missing values and this screen stays. After that, whatever
	 * the outcome, any text that differs from originalValues clears the record's validated flag.
	 */
	private void save() {
		boolean allWereSet = true;

		// A value that is no number, such as a lone point or minus sign, counts as not set.
		try {
			switch (type) {
				case BLOOD_GLUCOSE: {
					String value = valueFields[0].getText().toString();
					allWereSet = !value.isEmpty();
					if (allWereSet) {
						((Diabetes) record).setBloodGlucose(new BigDecimal(value));
					}
					break;
				}

				case BLOOD_PRESSURE: {
					String value1 = valueFields[0].getText().toString();
					String value2 = valueFields[1].getText().toString();
					String value3 = valueFields[2].getText().toString();
					// All three rows are required; if any is empty, none of the three setters
					// runs.
					allWereSet = !value1.isEmpty() && !value2.isEmpty() && !value3.isEmpty();
					if (allWereSet) {
						Biometrics data = (Biometrics) record;
						data.setSystolic(new BigDecimal(value1));
						data.setDiastolic(new BigDecimal(value2));
						data.setRestingHeartrate(new BigDecimal(value3));
					}
					break;
				}

				case HEART_RATE: {
					String value = valueFields[0].getText().toString();
					allWereSet = !value.isEmpty();
					if (allWereSet) {
						((Biometrics) record).setRestingHeartrate(new BigDecimal(value));
					}
					break;
				}

				case PULSE_OXIMETRY: {
					String value1 = valueFields[0].getText().toString();
					String value2 = valueFields[1].getText().toString();
					allWereSet = !value1.isEmpty() && !value2.isEmpty();
					if (allWereSet) {
						Biometrics data = (Biometrics) record;
						data.setSpo2(new BigDecimal(value1));
						data.setRestingHeartrate(new BigDecimal(value2));
					}
					break;
				}

				case TEMPERATURE: {
					String value = valueFields[0].getText().toString();
					allWereSet = !value.isEmpty();
					if (allWereSet) {
						((Biometrics) record).setTemperature(new BigDecimal(value));
					}
					break;
				}

				case WEIGHT: {
					String value = valueFields[0].getText().toString();
					allWereSet = !value.isEmpty();
					if (allWereSet) {
						((Weight) record).setWeight(new BigDecimal(value));
					}
					break;
				}
			}
		} catch (NumberFormatException e) {
			allWereSet = false;
		}

		if (allWereSet) {
			// Returns to the confirm screen, whose onResume formats the updated record again.
			getFragmentManager().popBackStack();
		} else {
			Toast.makeText(getActivity().getApplicationContext(), R.string.error_values_missing, Toast.LENGTH_LONG).show();
		}

		// Stops at the first changed row. For example, a field first shown as 150 and left at 150
		// keeps the flag, while 151 clears it.
		for (int i = 0; i < 3; i++) {
			if (!originalValues[i].equals(valueFields[i].getText().toString())) {
				record.setValidated(false);
				break;
			}
		}
	}
}
