/*
 * Displays past readings in a list that can mix plain time heading rows with reading rows. The
 * view type for a position comes from viewTypes, and items holds either the heading string or the
 * Record at that same position, so the two must stay aligned. PastReadingHolder turns one Record
 * into an icon, a time and up to two value and unit pairs, chosen by reading type;
 * ConfirmReadingAdapter reuses it by subclassing. TimeHeadingHolder only sets its text.
 */
package com.ixtatix.instantphr.iphr.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.model.session.ReadingType;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PastReadingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType reports these as ordinals, and onCreateViewHolder and onBindViewHolder map
     * them back with values()[...].
     */
    enum ReadingRowType {
        TIME_HEADING,
        PAST_READING
    }

    /**
     * Keyed by adapter position. SparseIntArray.get returns 0 for a missing key, so any position
     * without an entry is treated as a reading row.
     */
    private SparseIntArray viewTypes = new SparseIntArray();
    private List<Object> items = new ArrayList<>();

    private LayoutInflater inflater;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ReadingRowType type = ReadingRowType.values()[viewType];
        switch (type) {
            case TIME_HEADING:
                return new TimeHeadingHolder(inflater.inflate(R.layout.adapter_past_reading_time_heading, parent, false));
            case PAST_READING:
                return new PastReadingHolder(inflater.inflate(R.layout.adapter_past_reading, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReadingRowType type = ReadingRowType.values()[getItemViewType(position)];
        switch (type) {
            case TIME_HEADING:
                // The cast relies on items holding a String at every position that viewTypes marks
                // as a heading.
                String heading = (String) items.get(position);
                ((TimeHeadingHolder) holder).setHeading(heading);
                break;

            case PAST_READING:
                Record record = (Record) items.get(position);
                if (record != null) {
                    ((PastReadingHolder) holder).bind(record);
                }
                break;
        }
    }

    // a stored type of 1 marks a time heading row
    @Override
    public int getItemViewType(int position) {
        // Any other stored value, including the default 0, maps to PAST_READING.
        return (viewTypes.get(position) == 1 ? ReadingRowType.TIME_HEADING : ReadingRowType.PAST_READING).ordinal();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TimeHeadingHolder extends RecyclerView.ViewHolder {
        final TextView heading;

        public TimeHeadingHolder(View itemView) {
            super(itemView);

            heading = (TextView) itemView.findViewById(R.id.adapter_past_reading_time_heading_text);
        }

        public void setHeading(String text) {
            heading.setText(text);
        }
    }

    static class PastReadingHolder extends RecyclerView.ViewHolder {
        /**
         * Protected and not final, so a subclass can swap the pattern in its constructor. The
         * default shows only the time, such as 9:05 PM in an English locale.
         */
        protected SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

        protected final ImageView icon;
        protected final TextView value1;
        protected final TextView unit1;
        protected final TextView value2;
        protected final TextView unit2;
        protected final TextView time;

        public PastReadingHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.adapter_past_reading_icon);
            value1 = (TextView) itemView.findViewById(R.id.adapter_past_reading_value_1);
            unit1 = (TextView) itemView.findViewById(R.id.adapter_past_reading_unit_1);
            value2 = (TextView) itemView.findViewById(R.id.adapter_past_reading_value_2);
            unit2 = (TextView) itemView.findViewById(R.id.adapter_past_reading_unit_2);
            time = (TextView) itemView.findViewById(R.id.adapter_past_reading_time);
        }

        public void bind(final Record record) {
            // Returns before touching any view, so the row keeps whatever text and visibility its
            // holder last had.
            if (record == null) {
                Log.v("TEST", "Null record");
                return;
            }

            // A record with a peripheral gets its type from the peripheral's type, and one without
            // is classified from the record itself. A null type skips all of the binding below.
            ReadingType type;
            if (record.getPeripheral() == null) {
                type = ReadingType.fromRecord(record);
            } else {
                type = ReadingType.fromPeripheralType(record.getPeripheral().getType());
            }
            if (type != null) {
                icon.setImageResource(type.iconResId);
                time.setText(timeFormat.format(record.getTimestamp()));

                // Parallel lists: index i of units labels index i of values. Their size, 0 to 2,
                // decides which value and unit views are shown further down.
                List<String> values = new ArrayList<>();
                List<String> units = new ArrayList<>();

                try {
                    switch (type) {
                        case TEMPERATURE:
                            Unit.Temperature temp = Unit.Temperature.Celsius;
                            // Rounds to one decimal and then strips zeros, so 36.65 becomes 36.7,
                            // and 37.00 becomes 37.0 and then 37.
                            values.add(((Biometrics) record).getTemperatureWithUnit(temp).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                            units.add(temp.toString());
                            break;
                        case BLOOD_PRESSURE:
                            Biometrics bpRecord = (Biometrics) record;
                            // Joins systolic and diastolic into one value, such as 120/80, which
                            // is shown beside the resting heart rate as the second value.
                            values.add(
                                    bpRecord.getSystolic().stripTrailingZeros().toPlainString() +
                                            "/" +
                                            bpRecord.getDiastolic().stripTrailingZeros().toPlainString()
                            );
                            units.add("mmHg");
                            values.add(bpRecord.getRestingHeartrate().stripTrailingZeros().toPlainString());
                            units.add("BPM");
                            break;
                        case HEART_RATE:
                            // toPlainString after stripTrailingZeros keeps whole numbers readable:
                            // 100 stripped is 1E+2, but toPlainString prints 100.
                            values.add(((Biometrics) record).getRestingHeartrate().stripTrailingZeros().toPlainString());
                            units.add("BPM");
                            break;
                        case BLOOD_GLUCOSE:
                            Unit.Glucose glucose = Unit.Glucose.MGDL;
                            values.add(((Diabetes) record).getBloodGlucoseWithUnit(glucose).stripTrailingZeros().toPlainString());
                            units.add(glucose.toString());
                            break;
                        case WEIGHT:
                            Unit.Weight weight = Unit.Weight.Kilograms;
                            values.add(((Weight) record).getWeightWithUnit(weight).stripTrailingZeros().toPlainString());
                            units.add(weight.toString());
                            break;
                        case PULSE_OXIMETRY:
                            Biometrics oxRecord = (Biometrics) record;
                            // SpO2 is rounded to a whole percent first, so 97.5 becomes 98.
                            values.add(oxRecord.getSpo2().setScale(0, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                            units.add("SpO2 %");
                            values.add(oxRecord.getRestingHeartrate().stripTrailingZeros().toPlainString());
                            units.add("BPM");
                            break;
                    }
                } catch (NullPointerException e) {
                    // A null from any getter lands here. Values already added are kept and N/A is
                    // appended. A blood pressure record with a null heart rate gives values
                    // [120/80, N/A] and units [mmHg, N/A]. A null systolic gives the single pair
                    // [N/A] and [N/A].
                    Log.w("PastReadingsAdapater", "could not convert value for record");
                    values.add("N/A");
                    units.add("N/A");
                }

                // Shows as many value and unit pairs as were collected. Both views of an unused
                // pair are set GONE, so text left over in a reused row is not shown.
                switch (values.size()) {
                    case 2:
                        value1.setVisibility(View.VISIBLE);
                        value1.setText(values.get(0));
                        unit1.setVisibility(View.VISIBLE);
                        unit1.setText(units.get(0));
                        value2.setVisibility(View.VISIBLE);
                        value2.setText(values.get(1));
                        unit2.setVisibility(View.VISIBLE);
                        unit2.setText(units.get(1));
                        break;
                    case 1:
                        value1.setVisibility(View.VISIBLE);
                        value1.setText(values.get(0));
                        unit1.setVisibility(View.VISIBLE);
                        unit1.setText(units.get(0));
                        value2.setVisibility(View.GONE);
                        unit2.setVisibility(View.GONE);
                        break;
                    // Reached when the type matched none of the cases above, which leaves values
                    // empty.
                    default:
                        value1.setVisibility(View.GONE);
                        unit1.setVisibility(View.GONE);
                        value2.setVisibility(View.GONE);
                        unit2.setVisibility(View.GONE);
                }
            }
        }
    }
}
