/*
 * Backs a list of Peripheral devices, one row per entry, using each peripheral's own id as the
 * item id. getView reuses convertView when one is given and fills the image, model and
 * classification views. Images load through Ion on Lollipop and newer, and through an
 * ImageDownloadTask otherwise.
 */
package com.ixtatix.instantphr.iphr.adapter;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.vitals.ImageDownloadTask;
import com.koushikdutta.ion.Ion;
import com.belnovel.mobile.Peripheral;

import java.util.ArrayList;
import java.util.List;

public class PeripheralListAdapter extends BaseAdapter{

    //Peripherals to display
    private List<Peripheral> peripherals= new ArrayList<Peripheral>();
    private Activity activity;

    public PeripheralListAdapter(Activity activity, List<Peripheral> peripherals){
        // Keeps the caller's list itself, not a copy, so later changes to it appear once the list
        // view refreshes.
        this.peripherals = peripherals;
        this.activity = activity;

    }

    @Override
    public int getCount() {
        return peripherals.size();
    }

    @Override
    public Object getItem(int position) {
        return peripherals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the peripheral rather than the position, so they stay with an item if the
        // order changes.
        return peripherals.get(position).getPeripheralID();
    }

    /**
     * Builds the row for one peripheral
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LayoutInflater inflater = activity.getLayoutInflater();

        //Getting all view content
        if (v == null) {
            // A view is inflated only when none is recycled; a recycled row is rebound and starts
            // a new image load for its new position.
            v = inflater.inflate(R.layout.adapter_select_peripheral_type_device,null);
        }
        final ImageView imgPeripheralImage = (ImageView) v.findViewById(R.id.adapter_select_peripheral_type_device_image);
        final TextView txtPeripheralModel = (TextView) v.findViewById(R.id.adapter_select_peripheral_type_device_model);
        final TextView txtPeripheralClassification = (TextView) v.findViewById(R.id.adapter_select_peripheral_type_device_classification);
        Peripheral peripheral = peripherals.get(position);
        //Binding with controls
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Ion.with(imgPeripheralImage.getContext()).load(peripheral.getImageUrl()).withBitmap().intoImageView(imgPeripheralImage);
        }
        else{
            ImageDownloadTask downloadTask = new ImageDownloadTask(imgPeripheralImage);
            downloadTask.execute(peripheral.getImageUrl());
        }

        //Setting up model
        txtPeripheralModel.setText(peripheral.getModel());
        //Setting up classification
        txtPeripheralClassification.setText(peripheral.getPeripheralType());
        return  v;
    }
}
