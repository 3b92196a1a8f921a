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
import com.ixtatix.instantphr.iphr.model.session.ReadingType;
import com.koushikdutta.ion.Ion;
import com.belnovel.mobile.Peripheral;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for {@link Peripheral} types.
 * Displays {@link ReadingType ReadingTypes} that are available to download.
 * Recent devices appear in their own section.
 */
public class PeripheralTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Defines the view types for each item in this adapter, corresponding to the various classes
     * of items found below
     */
    enum ViewType {
        HEADER,
        DEVICE,
        TYPE
    }

    /**
     * Represents a recently used device. Displayed in the top section.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public final ImageView image;
        public final TextView model;
        public final TextView classification;

        public DeviceViewHolder(View itemView){
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.adapter_select_peripheral_type_device_image);
            model = (TextView) itemView.findViewById(R.id.adapter_select_peripheral_type_device_model);
            classification = (TextView) itemView.findViewById(R.id.adapter_select_peripheral_type_device_classification);
        }

    }

    /**
     * Represents a reading type. Displayed in the second section.
     */
    static class TypeViewHolder extends RecyclerView.ViewHolder{

        public final ImageView icon;
        public final TextView label;

        public TypeViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.adapter_select_peripheral_type_icon);
            label = (TextView) itemView.findViewById(R.id.adapter_select_peripheral_type_text);
        }
    }

    /**
     * Custom header for sections. Bottom section uses the same header as the first section,
     * but with different text
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder{

        public final TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView;
        }
    }

    public interface SelectionListener{
        /**
         * Reading type was selected by clicking on the row
         * @param type selected item
         */
        void onTypeSelected(ReadingType type);

        /**
         * Device was selected by clicking on the row
         * @param device selected item
         */
        void onDeviceSelected(Peripheral device);
    }
    private ReadingType[] peripheralTypes = {
            ReadingType.BLOOD_PRESSURE,
            ReadingType.BLOOD_GLUCOSE,
            ReadingType.HEART_RATE,
            ReadingType.PULSE_OXIMETRY,
            ReadingType.TEMPERATURE,
            ReadingType.WEIGHT                  // default list of types
    };

    private final LayoutInflater inflater;
    private final List<Peripheral> peripherals = new ArrayList<Peripheral>();   // list of recent devices
    private List<ReadingType> selectedTypes = new ArrayList<ReadingType>();     // selected list of types

    private final ReadingType[] allTypes = ReadingType.values();

    private WeakReference<SelectionListener> listenerRef = new WeakReference<SelectionListener>(null);

    public PeripheralTypeAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    public void setListener(SelectionListener listener){
        listenerRef = new WeakReference<SelectionListener>(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewType vType = ViewType.values()[viewType];
        switch(vType){
            case HEADER:
                return new HeaderViewHolder(
                        inflater.inflate(R.layout.adapter_select_peripheral_type_header, parent, false));
            case DEVICE:
                return new DeviceViewHolder(
                        inflater.inflate(R.layout.adapter_select_peripheral_type_device, parent, false));
            case TYPE:
                return new TypeViewHolder(
                        inflater.inflate(R.layout.adapter_select_peripheral_type, parent, false));
            default:
                return null;    // should not get here
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewType vType = ViewType.values()[getItemViewType(position)];
        switch(vType){

            case HEADER:
                HeaderViewHolder hHolder = (HeaderViewHolder) holder;

                // determine which resource string to use for the header text
                int text;
                if (position == 0) text = R.string.recent_devices;
                else text = R.string.all_devices;

                hHolder.title.setText(text);
                break;

            case DEVICE:
                DeviceViewHolder dHolder = (DeviceViewHolder) holder;
                final Peripheral peripheral = peripherals.get( toDeviceIndex(position) );

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Ion.with(dHolder.image.getContext()).load(peripheral.getImageUrl()).withBitmap().intoImageView(dHolder.image);
                }
                else {
                    ImageDownloadTask downloadTask = new ImageDownloadTask(dHolder.image);
                    downloadTask.execute(peripheral.getImageUrl());
                }

                dHolder.model.setText( peripheral.getModel() );
                dHolder.classification.setText( peripheral.getPeripheralType() );
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectionListener listener = listenerRef.get();
                        if(listener == null) return;

                        listener.onDeviceSelected(peripheral);
                    }
                });
                break;

            case TYPE:
                TypeViewHolder tHolder = (TypeViewHolder) holder;
                final ReadingType type = selectedTypes.get( toTypeIndex(position) );
                tHolder.label.setText( type.labelResId );
                tHolder.icon.setImageResource( type.iconResId );
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectionListener listener = listenerRef.get();
                        if(listener == null) return;

                        listener.onTypeSelected(type);
                    }
                });
                break;

        }

    }

    @Override
    public int getItemViewType(int position){

        if(peripherals.isEmpty()){
            return ViewType.TYPE.ordinal();
        }

        if(position == 0 || position == peripherals.size() + 1) return ViewType.HEADER.ordinal(); // header rows
        if(position <= peripherals.size()) return ViewType.DEVICE.ordinal();                       // device rows
        return ViewType.TYPE.ordinal(); // remaining ones are type rows
    }

    @Override
    public int getItemCount() {
        return (peripherals.isEmpty()) ? selectedTypes.size() : 2 + peripherals.size() + selectedTypes.size();
    }

    /**
     * Update the devices in the first section
     * @param peripherals list of devices
     */
    public void setPeripherals(List<Peripheral> peripherals){
        this.peripherals.clear();
        if(peripherals != null) this.peripherals.addAll(peripherals);
        notifyDataSetChanged();
    }

    /**
     * Changes what type the user has selected to link to
     * @param types list of selected types
     */
    public void setTypes(List<ReadingType> types){
        this.selectedTypes.clear();
        this.selectedTypes.addAll(types);
        notifyDataSetChanged();
    }

    /**
     *Translates an adapter position to a list sub-index of {@link #selectedTypes}
     *Necessary because the type rows do not start at position 0 when devices are present.
     * @param position adapter position in recycler view
     * @return list sub-index in data set
     */
    int toTypeIndex(int position){
        return (!peripherals.isEmpty())
                ? position - ( peripherals.size() + 2 )
                : position;
    }

    /**
     * Translates an adapter position to a list sub-index of {@link #peripherals}
     * Just -1 anyway, but kept for consistency.
     * @param position adapter position in recycler view
     * @return list sub-index in data set
     */
    int toDeviceIndex(int position){
        return position - 1;
    }
}
