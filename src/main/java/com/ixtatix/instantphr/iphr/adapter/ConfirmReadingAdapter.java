/*
 * Shows a list of records as checkable rows and hands back the ones left checked. setRecords fills
 * two parallel lists, records and selections, of equal length, with every entry starting true.
 * Each row holder reads and toggles its own index in selections, and getSelectedRecords walks that
 * list in order to collect the checked records. Rows reuse the past reading row display, with time
 * and date on two lines and the type icon hidden.
 */
package com.ixtatix.instantphr.iphr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import ca.mywellnessfile.phr.R;

import com.belnovel.mobile.record.Record;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ConfirmReadingAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final List<Record> records = new ArrayList<>();
    /**
     * Parallel to records: entry i is the checked state of records.get(i). Both are rebuilt
     * together in setRecords, so their sizes match.
     */
    private final List<Boolean> selections = new ArrayList<>();


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ConfirmReadingHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public ConfirmReadingAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }


    public ConfirmReadingHolder createHolder(ViewGroup parent, int viewType) {
        return new ConfirmReadingHolder(inflater.inflate(R.layout.adapter_confirm_reading_item, parent, false));
    }

    public void bindHolder(ConfirmReadingHolder holder, int position) {
        holder.bind(records.get(position), position);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public void setRecords(List<Record> records) {
        this.records.clear();
        this.records.addAll(records);

        // every record starts selected
        selections.clear();
        // Arrays.asList over a new Boolean array adds one null per record, so three records give
        // [null, null, null], which Collections.fill then turns into [true, true, true]. fill only
        // overwrites slots that already exist, so the size must be set first.
        selections.addAll(Arrays.asList(new Boolean[records.size()]));
        Collections.fill(selections, true);

        notifyDataSetChanged();
    }

    public List<Record> getSelectedRecords() {
        List<Record> ret = new ArrayList<>();
        for (int i = 0; i < selections.size(); i++) {
            if (selections.get(i)) {
                ret.add(records.get(i));
            }
        }
        return ret;
    }


    /**
     * An inner, non-static holder, so bind can read and write the enclosing adapter's selections
     * list.
     */
    class ConfirmReadingHolder extends PastReadingAdapter.PastReadingHolder {

        protected final CheckBox checkBox;

        public ConfirmReadingHolder(View itemView) {
            super(itemView);

            // Replaces the one-line time format that the superclass field initializer set during
            // super(), so bind shows the time and date on two lines.
            timeFormat = new SimpleDateFormat("h:mm a\nMMM d", Locale.getDefault());

            checkBox = (CheckBox) itemView.findViewById(R.id.adapter_confirm_reading_item_check);
            // Not clickable, so taps fall through to the row's click listener, which keeps
            // selections and the box in step.
            checkBox.setClickable(false);

            icon.setVisibility(View.GONE);
        }

        public void bind(final Record record, final int position) {
            super.bind(record);

            checkBox.setChecked(selections.get(position));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selections.set(position, !selections.get(position));
                    checkBox.setChecked(selections.get(position));
                }
            });
        }
    }
}
