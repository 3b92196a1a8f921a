/*
 * Lists several Belnovel records in a RecyclerView through ConfirmReadingAdapter, lets the user
 * pick some, submits the selected ones to the Belnovel Session when confirmed, and then navigates
 * up to the parent activity. Readings are supplied through setReadings once the view exists.
 */
package com.ixtatix.instantphr.iphr.fragment.reading;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.adapter.ConfirmReadingAdapter;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Record;

import java.util.List;

public class ConfirmReadingsFragment extends Fragment {

    /**
     * Created in onViewCreated, so it is null until the view exists.
     */
    private ConfirmReadingAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_multiple_readings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View confirm = view.findViewById(R.id.fragment_confirm_readings_button);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_confirm_readings_recycler);

        confirm.setOnClickListener(confirmListener);

        adapter = new ConfirmReadingAdapter(view.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Must be called after onViewCreated, because the adapter is created there.
     */
    public void setReadings(List<Record> readings) {
        adapter.setRecords(readings);
    }

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<Record> records = adapter.getSelectedRecords();
            // Only a non-empty selection is submitted, but the screen navigates up either way.
            if (!records.isEmpty()) {
                Session.getInstance().submitRecords(records);
            }

            NavUtils.navigateUpFromSameTask(getActivity());
        }
    };
}
