/*
 * Lists peripherals, with each row showing a name, an image loaded from the peripheral's URL and a
 * Bluetooth marker, and reports the tapped peripheral to a listener. setPeripherals copies the
 * given list and redraws. bindHolder loads the row's image and attaches a click handler that looks
 * up the listener at click time. The listener is held only weakly, so the adapter does not keep it
 * alive, and taps are dropped once it is gone or before setListener is called.
 */
package com.ixtatix.instantphr.iphr.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.vitals.ImageDownloadTask;
import com.koushikdutta.ion.Ion;
import com.belnovel.mobile.Peripheral;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PeripheralAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final List<Peripheral> peripherals = new ArrayList<>();
    /**
     * Starts as an empty reference, so get() returns null and clicks do nothing until setListener
     * runs.
     */
    private WeakReference<OnPeripheralClickListener> listener = new WeakReference<>(null);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PeripheralHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public PeripheralAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnPeripheralClickListener listener) { this.listener = new WeakReference<>(listener); }

    public void setPeripherals(List<Peripheral> peripherals) {
        this.peripherals.clear();
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // are not shown until setPeripherals is called again.
        this.peripherals.addAll(peripherals);
        notifyDataSetChanged();
    }


    public PeripheralHolder createHolder(ViewGroup parent, int viewType) {
        return new PeripheralHolder(inflater.inflate(R.layout.adapter_select_peripheral, parent, false));
    }

    public void bindHolder(PeripheralHolder holder, int position) {
        // Final, so the click listener below reports the peripheral bound at this position.
        final Peripheral peripheral = peripherals.get(position);
        holder.name.setText(peripheral.getName());

        // Only the BT connection type shows the marker; every other type hides it.
        holder.bleIcon.setVisibility(peripheral.getConnectionType() == Peripheral.ConnectionType.BT ? View.VISIBLE : View.GONE);

        // On Lollipop and later the Ion library loads the bitmap into the icon. Older versions
        // pass the same URL to ImageDownloadTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Ion.with(holder.itemView.getContext()).load(peripheral.getImageUrl()).withBitmap().intoImageView(holder.icon);
        } else {
            new ImageDownloadTask(holder.icon).execute(peripheral.getImageUrl());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnPeripheralClickListener listener = PeripheralAdapter.this.listener.get();
                if (listener != null) listener.onPeripheralSelected(peripheral);
            }
        });
    }

    @Override
    public int getItemCount() {
        return peripherals.size();
    }


    static class PeripheralHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final ImageView bleIcon;
        public final TextView name;

        public PeripheralHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.adapter_select_peripheral_icon);
            bleIcon = (ImageView) itemView.findViewById(R.id.adapter_select_peripheral_ble_icon);
            name = (TextView) itemView.findViewById(R.id.adapter_select_peripheral_text);
        }
    }

    public interface OnPeripheralClickListener {
        void onPeripheralSelected(Peripheral peripheral);
    }
}
