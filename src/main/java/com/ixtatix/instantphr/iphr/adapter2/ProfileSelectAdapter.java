/*
 * Lists patient profiles for selection. Each row shows a display name and a picture decoded from
 * the record's encoded image. A selected marker appears only on the row at AccountManager's
 * selected index.
 */
package com.ixtatix.instantphr.iphr.adapter2;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.soap.PatientRecord;

import java.util.ArrayList;
import java.util.List;

public class ProfileSelectAdapter extends ArrayAdapter<PatientRecord> {

    /**
     * Class.toString puts the word class before the full class name, so log lines carry that
     * prefix.
     */
    public static String TAG = ProfileSelectAdapter.class.toString();

    private final Context context;
    private List<PatientRecord> profiles;

    public ProfileSelectAdapter(Context context, ArrayList<PatientRecord> profiles) {
        super(context, R.layout.selecta_ccount, profiles);
        this.context = context;
        this.profiles = profiles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated fresh on each call, so the selected marker starts visible in every row, and
        // only non-selected rows hide it below.
        View rowView = inflater.inflate(R.layout.selecta_ccount, parent, false);


        TextView textView = (TextView) rowView.findViewById(R.id.lblselectProfileName);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imgselectView);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.imgSelected);

        textView.setText(profiles.get(position).displayName);

        String encoded = profiles.get(position).recordImage;

        Log.d(TAG, "Selected " + AccountManager.getInstance().getSelectedIndex() + " Position : " + position);
        // Compares against the selected index at draw time, so a change of selection shows only
        // after the list redraws.
        if(position != AccountManager.getInstance().getSelectedIndex())
        {
            iconView.setVisibility(View.GONE);
        }



        // The recordImage string is decoded into the bitmap shown as the profile picture.
        imageView.setImageBitmap(ImageDecoder.decodeBitmap(encoded));
        return rowView;
    }
}
