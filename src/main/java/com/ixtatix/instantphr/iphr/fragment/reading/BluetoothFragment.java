/*
 * Shows the pairing or reading screen for one Belnovel Bluetooth peripheral and drives a
 * BluetoothPeripheralController through it. A caller first calls startPairing or startReading to
 * set the peripheral, the mode and a weakly held Callback. onViewCreated then loads the device
 * image and calls startOperation, which starts the controller with the pairing or reading
 * listener. The listeners post UI updates onto the instructions view and report success or failure
 * back through the Callback. onStop cancels the controller.
 */
package com.ixtatix.instantphr.iphr.fragment.reading;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.vitals.ImageDownloadTask;
import com.koushikdutta.ion.Ion;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ble.BluetoothPeripheralController;
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fragment which interacts with {@link BluetoothPeripheralController}.
 * Handles launch of {@link BluetoothPeripheralController#pairPeripheral(BluetoothPeripheral,
 * BluetoothPeripheralControllerListener)} and
 * {@link BluetoothPeripheralController#readFromPeripheral(BluetoothPeripheral,
 * BluetoothPeripheralControllerListener)}
 */
public class BluetoothFragment extends Fragment {

    public interface Callback {
        void onFailure(BluetoothPeripheralController.BluetoothError error);

        void onSuccess(List<Record> records);
    }

    /**
     * A new controller is created on every startPairing or startReading, so each operation uses
     * its own instance.
     */
    private BluetoothPeripheralController controller;
    private BluetoothPeripheral peripheral;
    private TextView instructions;
    private ProgressBar loadingIndicator;
    /**
     * Chooses between the pairing and reading paths in startOperation, and defaults to pairing.
     */
    private boolean pairing = true;
    /**
     * Set by onStop so that the failure caused by cancelling a pairing is not shown as an error;
     * cleared when startOperation starts the next one.
     */
    private boolean stopped = false;
    /**
     * Held weakly so this fragment does not keep the callback's owner alive. If the owner has been
     * collected, results are silently dropped.
     */
    private WeakReference<Callback> callbackRef = new WeakReference<>(null);
    private View successView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth, container, false);
    }

    /**
     * Needs startPairing or startReading to have run already, because the peripheral is read here
     * and startOperation uses the controller.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView deviceImage = (ImageView) view.findViewById(R.id.fragment_bluetooth_device_image);
        instructions = (TextView) view.findViewById(R.id.fragment_bluetooth_instructions);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.fragment_bluetooth_loading_indicator);
        successView = view.findViewById(R.id.fragment_bluetooth_success);

        // Both indicators start hidden, and startOperation shows loading right away.
        loadingIndicator.setVisibility(View.INVISIBLE);
        successView.setVisibility(View.INVISIBLE);

        // Ion loads the image from Lollipop on. Older versions fall back to ImageDownloadTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Ion.with(deviceImage.getContext()).load(peripheral.getImageUrl()).withBitmap().intoImageView(deviceImage);
        } else {
            new ImageDownloadTask(deviceImage).execute(peripheral.getImageUrl());
        }

        // The operation starts as soon as the view exists, with no user action.
        startOperation();
    }

    /**
     * Shows the instruction text for the current mode and starts the matching controller call on
     * the same controller and listener.
     */
    public void startOperation() {
        stopped = false;
        if (pairing) {
            instructions.setText(peripheral.getPairingInstruction());
            controller.pairPeripheral(peripheral, pairingListener);
            showLoading();
        } else {
            instructions.setText(peripheral.getInstruction());
            controller.readFromPeripheral(peripheral, readingListener);
            showLoading();
        }
    }

    /**
     * Only configures the fragment. Pairing begins when the view is created or when startOperation
     * is called.
     */
    public void startPairing(@NonNull BluetoothPeripheral bluetoothPeripheral, @NonNull Callback callback) {
        pairing = true;
        callbackRef = new WeakReference<>(callback);
        peripheral = bluetoothPeripheral;
        controller = new BluetoothPeripheralController();
    }

    /**
     * Same as startPairing, except that startOperation will read records instead of pairing.
     */
    public void startReading(@NonNull BluetoothPeripheral bluetoothPeripheral, @NonNull Callback callback) {
        pairing = false;
        callbackRef = new WeakReference<>(callback);
        peripheral = bluetoothPeripheral;
        controller = new BluetoothPeripheralController();
    }

    private void showLoading() {
        Log.d("BluetoothFragment : ", "startLoad");
        // The null check covers calls made before onViewCreated has bound the indicator, for
        // example from onStop.
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        Log.d("BluetoothFragment : ", "stopLoad");
        if (loadingIndicator != null) {
            // GONE, unlike the initial INVISIBLE, also frees the indicator's layout space.
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the instruction with the success text and reveals the success view. The callback is
     * notified by the caller.
     */
    private void showSuccess() {
        Log.d("BluetoothFragment : ", "success");
        hideLoading();
        instructions.setText(R.string.sucess);
        successView.setVisibility(View.VISIBLE);
    }

    /**
     * The success view stays hidden and the failure is passed on to the callback if it is still
     * reachable.
     */
    private void showFailure(BluetoothPeripheralController.BluetoothError error) {
        hideLoading();
        instructions.setText(R.string.failed);
        Callback callback = callbackRef.get();
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any running pairing or reading is cancelled when the fragment stops, and stopped marks
        // that for the pairing listener.
        if (controller != null) {
            stopped = true;
            controller.cancel();
        }
        hideLoading();
    }

    /**
     * Controller events may arrive off the main thread, so every UI change is posted through the
     * instructions view.
     */
    private final BluetoothPeripheralControllerListener pairingListener = new BluetoothPeripheralControllerListener() {
        @Override
        public void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            Log.d("BPControllerListener : ", "onPeripheralDiscovered");
            instructions.post(new Runnable() {
                @Override
                public void run() {
                    instructions.setText(R.string.pairing);
                }
            });
        }

        @Override
        public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records) {
            Log.d("BPControllerListener : ", "onSuccess");
            instructions.post(new Runnable() {
                @Override
                public void run() {
                    showSuccess();
                    Callback callback = callbackRef.get();
                    if (callback != null) {
                        // A successful pairing reports null records, since no readings are taken
                        // during pairing.
                        callback.onSuccess(null);
                    }
                }
            });
            return false;
        }

        @Override
        public void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, final BluetoothPeripheralController.BluetoothError error) {
            Log.d("BPControllerListener : ", "onFail");
            // Failures arriving after onStop are ignored for pairing, so the cancel in onStop does
            // not show the failed message.
            if (!stopped) {
                instructions.post(new Runnable() {
                    @Override
                    public void run() {
                        showFailure(error);
                    }
                });
            }
        }
    };

    private final BluetoothPeripheralControllerListener readingListener = new BluetoothPeripheralControllerListener() {
        @Override
        public void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            Log.d("READING_LISTENER : ", "onPeripheralDiscovered");
            instructions.post(new Runnable() {
                @Override
                public void run() {
                    // The outer field is named explicitly because the listener parameter of the
                    // same name shadows it.
                    instructions.setText(BluetoothFragment.this.peripheral.getReadingInstruction());
                }
            });
        }

        @Override
        public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, final List<Record> records) {
            Log.d("READING_LISTENER : ", "onSuccess");
            instructions.post(new Runnable() {
                @Override
                public void run() {
                    showSuccess();
                    Callback callback = callbackRef.get();
                    if (callback != null) {
                        // The readings from the controller are handed to the callback unchanged.
                        // records is final so that the posted Runnable can capture it.
                        callback.onSuccess(records);
                    }
                }
            });
            return false;
        }

        @Override
        public void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, final BluetoothPeripheralController.BluetoothError error) {
            Log.d("READING_LISTENER : ", "onFail");
            // Unlike pairing, a reading failure is shown even after onStop.
            instructions.post(new Runnable() {
                @Override
                public void run() {
                    showFailure(error);
                }
            });
        }
    };
}
