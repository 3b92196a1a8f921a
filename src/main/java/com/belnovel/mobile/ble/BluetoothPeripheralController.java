/*
 * Turns pair and read requests into a scanning or reading BluetoothController and passes that
 * controller's results on to listeners. pairPeripheral and readFromPeripheral first store a
 * listener, then call performOperation. performOperation refuses to start while another operation
 * is running, builds the controller through the factory, registers this object with
 * PassiveBluetoothManager as the foreground controller and attaches the private callback object.
 * That callback unregisters on success or failure and sends each event to both the current
 * listener and the deprecated one. For reads, it submits records to Session only if both listeners
 * agree.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

import com.belnovel.util.DebugLog;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Controls the pairing and reading/measurement processes for Bluetooth Peripherals. It returns success or error data to a <code>BluetoothPeripheralControllerListener</code>
 */
public class BluetoothPeripheralController
{
    /**
     * Holds the controller from the most recent performOperation call and is never cleared, so it
     * also serves as the busy test through its state.
     */
    BluetoothController bluetoothController;
    DebugLog log = new DebugLog(true);

    public BluetoothPeripheralController()
    {
    }

    @Deprecated
    public BluetoothPeripheralController(DeprecatedBluetoothPeripheralControllerListener listener)
    {
        setPeripheralControllerListener(listener);
    }

    /**
     * @return Whether a bluetooth operation (pairing, reading) is in progress
     */
    public boolean operationInProgress()
    {
        // No controller yet, or one that has returned to INACTIVE, means a new operation may
        // start.
        return bluetoothController != null &&
                bluetoothController.getState() !=
                        BluetoothController.ControllerState.INACTIVE;
    }

    /**
     * Ensures the Bluetooth device is turned ON. Required for <code>BluetoothPeripheralController</code> operations
     */
    public static void enableBluetooth()
    {
        // Asks the platform BluetoothManager for the adapter; this needs the BelnovelMobile
        // application context to be set.
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) BelnovelMobile
                .getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        int state = adapter.getState();

        // Only the OFF and TURNING_OFF states trigger an enable request, so an adapter that is
        // already on or turning on is left alone. The request is asynchronous, so the adapter may
        // still be turning on when this returns.
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF)
        {
            adapter.enable();
        }
    }

    /**
     * Maps a controller mode to a new controller from BluetoothControllerFactory: SCAN builds the
     * pairing controller and READ builds the reading controller. A mode not handled here returns
     * null, and performOperation then reports that nothing was started.
     */
    BluetoothController bluetoothControllerForOperation(BluetoothController.ControllerMode state,
                                                        BluetoothPeripheral btPeripheral)
    {
        BluetoothController controller = null;
        switch (state)
        {
            case SCAN:
                controller = BluetoothControllerFactory.makeScanningController(btPeripheral);
                break;
            case READ:
                controller = BluetoothControllerFactory.makeReadingController(btPeripheral);
                break;
        }

        return controller;
    }

    /**
     * @param peripheral - Bluetooth peripheral for which the {@link BluetoothController} is carrying out the pairing process
     * @param listener - Receiver of pairing data
     * @return Whether this controller starts a pairing process with the peripheral
     */
    public boolean pairPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener)
    {
        // The listener is stored before the operation starts because performOperation checks it to
        // decide on foreground registration.
        setPeripheralControllerListener(listener);

        return performOperation(BluetoothController.ControllerMode.SCAN, peripheral);
    }


    /**
     * @param peripheral Bluetooth peripheral for which the {@link BluetoothController} is carrying out the reading/measurement process
     * @param listener Receiver of reading data
     * @return Whether this controller starts a reading/measurement process with the peripheral
     */
    public boolean readFromPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener)
    {
        setPeripheralControllerListener(listener);

        return performOperation(BluetoothController.ControllerMode.READ, peripheral);
    }

    /**
     * Keeps whatever listeners were set earlier, for example through the deprecated constructor,
     * because it does not replace them.
     */
    @Deprecated
    public boolean pairPeripheral(BluetoothPeripheral peripheral)
    {
        return performOperation(BluetoothController.ControllerMode.SCAN, peripheral);
    }

    /**
     * @param peripheral Bluetooth peripheral for which the {@link BluetoothController} is carrying out the reading/measurement process
     * @return Whether this controller starts a reading/measurement process with the peripheral
     */
    @Deprecated
    public boolean readFromPeripheral(BluetoothPeripheral peripheral)
    {
        return performOperation(BluetoothController.ControllerMode.READ, peripheral);
    }

    /**
     * Stops the active pairing and/or reading/measurement processes.
     */
    public void cancel()
    {
        // Does nothing if no operation has ever been started.
        if (bluetoothController != null)
        {
            bluetoothController.cancelOperation();
        }
    }

    /**
     * Listeners are held weakly, so callers must keep their own strong reference. Otherwise the
     * listener can be garbage-collected and its callbacks are skipped without notice.
     */
    private WeakReference<BluetoothPeripheralControllerListener> wrListener =
            new WeakReference<>(null);

    private WeakReference<DeprecatedBluetoothPeripheralControllerListener> deprecatedListener =
            new WeakReference<>(null);

    void setPeripheralControllerListener(BluetoothPeripheralControllerListener listener)
    {
        wrListener = new WeakReference<>(listener);
    }

    @Deprecated
    public void setPeripheralControllerListener(DeprecatedBluetoothPeripheralControllerListener listener)
    {
        deprecatedListener = new WeakReference<>(listener);
    }

    /**
     * Returns false without side effects while an operation is running. If the mode yields no
     * controller, it still replaces bluetoothController with null before returning false.
     */
    boolean performOperation(BluetoothController.ControllerMode mode, @NonNull BluetoothPeripheral peripheral)
    {
        if (operationInProgress())
        {
            return false;
        }

        bluetoothController = bluetoothControllerForOperation(mode, peripheral);

        if (bluetoothController == null)
        {
            return false;
        }


        // Registration happens before the operation starts, so a result that arrives at once can
        // already be matched by the unregister call in the callbacks.
        registerForegroundController();

        // Attaches the private callback object declared below, not the user's listener; all
        // results go through it.
        bluetoothController.setBluetoothControllerListener(listener);
        bluetoothController.performOperationForPeripheral(peripheral);

        return true;
    }

    private boolean isReading(BluetoothController bPeripheralController)
    {
        return bPeripheralController.operation() == BluetoothController.ControllerMode.READ;
    }

    /**
     * Skips foreground registration when the listener is a BluetoothService, including when no
     * listener is set. The listener is looked up again at unregister time, so the two calls match
     * only while the same listener is still held.
     */
    void registerForegroundController()
    {
        BluetoothPeripheralControllerListener listener = wrListener.get();
        if (listener == null || !(listener instanceof BluetoothService))
        {
            PassiveBluetoothManager.getInstance().registerForegroundBluetoothController(this);
        }
    }

    void unregisterForegroundController()
    {
        BluetoothPeripheralControllerListener listener = wrListener.get();
        if (listener == null || !(listener instanceof BluetoothService))
        {
            PassiveBluetoothManager.getInstance().unregisterForegroundBluetoothController(this);
        }
    }

    /**
     * Treats a missing listener as consent, and both listeners must agree. Because of the
     * short-circuit, the deprecated listener is not asked once the current one returns false.
     * Example: the current listener returns true and the deprecated one is absent, so records are
     * submitted. If the current listener returns false, nothing is submitted.
     */
    boolean shouldSubmitRecords(BluetoothController poller, List<Record> records)
    {
        BluetoothPeripheralControllerListener listener = wrListener.get();
        DeprecatedBluetoothPeripheralControllerListener deprecatedListener =
                BluetoothPeripheralController.this.deprecatedListener.get();

        // In read mode this is the only place the current listener's onSuccess is called, and here
        // its return value decides submission.
        boolean shouldSubmit = listener == null ||
                listener.onSuccess(this, poller.bluetoothPeripheral, records);

        shouldSubmit = shouldSubmit && (deprecatedListener == null ||
                deprecatedListener.shouldSubmitReadingsFromPeripheral(this, poller.bluetoothPeripheral, records));

        return shouldSubmit;
    }

    private final BluetoothControllerListener listener =
            new BluetoothControllerListener()
            {
                // The device argument is not used. Listeners receive the peripheral definition
                // held by the reporting controller, and the deprecated listener hears either
                // ready-to-read or pairing depending on the controller's mode.
                @Override
                public void onPeripheralFound(BluetoothController controller, BluetoothDevice device)
                {
                    BluetoothPeripheralControllerListener listener = BluetoothPeripheralController.this.wrListener.get();

                    DeprecatedBluetoothPeripheralControllerListener deprecatedListener =
                            BluetoothPeripheralController.this.deprecatedListener.get();

                    if (listener != null)
                    {
                        listener.onPeripheralDiscovered(BluetoothPeripheralController.this,
                                controller.bluetoothPeripheral);
                    }

                    if (deprecatedListener != null)
                    {
                        if (isReading(controller))
                        {
                            deprecatedListener.isReadyToReadFromPeripheral(BluetoothPeripheralController.this, controller.bluetoothPeripheral);
                        }
                        else
                        {
                            deprecatedListener.isPairing(BluetoothPeripheralController.this, controller.bluetoothPeripheral);
                        }
                    }
                }

                @Override
                public void onSuccess(BluetoothController controller, List<Record> records)
                {
                    // Unregisters before notifying, so a listener may start the next operation
                    // from within its callback.
                    unregisterForegroundController();

                    BluetoothPeripheralControllerListener listener = BluetoothPeripheralController.this.wrListener.get();

                    // A read hands records to Session only after shouldSubmitRecords. A pair calls
                    // onSuccess directly and ignores its return value, as the listener interface
                    // documents for pairing.
                    if (isReading(controller))
                    {
                        if (shouldSubmitRecords(controller, records))
                        {
                            Session.getInstance().submitRecords(records);
                        }
                    }
                    else
                    {
                        DeprecatedBluetoothPeripheralControllerListener deprecatedListener =
                                BluetoothPeripheralController.this.deprecatedListener.get();

                        if (listener != null)
                        {
                            listener.onSuccess(BluetoothPeripheralController.this,
                                    controller.bluetoothPeripheral,
                                    records);
                        }

                        if (deprecatedListener != null)
                        {
                            deprecatedListener.didPairPeripheral(BluetoothPeripheralController.this,
                                    controller.bluetoothPeripheral);
                        }
                    }

                }

                @Override
                public void onFail(BluetoothController controller, BluetoothError error)
                {
                    // The current listener gets every failure as is. The deprecated listener is
                    // split below by mode and, for reads, by whether the error is Cancelled.
                    unregisterForegroundController();

                    BluetoothPeripheralControllerListener listener = BluetoothPeripheralController.this.wrListener.get();

                    if (listener != null)
                    {
                        listener.onFail(BluetoothPeripheralController.this,
                                controller.bluetoothPeripheral,
                                error);
                    }

                    DeprecatedBluetoothPeripheralControllerListener deprecatedListener =
                            BluetoothPeripheralController.this.deprecatedListener.get();

                    if (deprecatedListener != null)
                    {
                        if (isReading(controller))
                        {
                            if (error == BluetoothError.Cancelled)
                            {
                                deprecatedListener.didCancelReadingForPeripheral(BluetoothPeripheralController.this,
                                        controller.bluetoothPeripheral);
                            }
                            else
                            {
                                deprecatedListener.readingFailedForPeripheral(BluetoothPeripheralController.this,
                                        controller.bluetoothPeripheral,
                                        error);
                            }
                        }
                        else
                        {
                            deprecatedListener.didNotPairPeripheral(BluetoothPeripheralController.this,
                                    controller.bluetoothPeripheral,
                                    error);
                        }
                    }
                }
            };

    /**
     * Each error carries a string resource id, which getMessage resolves through the application
     * context at call time. The message therefore follows the app's current locale and needs
     * BelnovelMobile to hold a context.
     */
    public enum BluetoothError
    {
        /** Peripheral/phone communication issue **/
        CommunicationFailure(R.string.CommunicationFailure),
        /** Peripheral connection failed **/
        ConnectionFailure(R.string.ConnectionFailure),
        /** Failed Peripheral/phone pairing **/
        PairingFailure(R.string.PairingFailure),
        /** Bluetooth not turned ON **/
        BluetoothTurnedOff(R.string.BluetoothTurnedOff),
        /** Missing permissions **/
        InvalidPermissions(R.string.InvalidPermissions),
        /** Absent user reading data **/
        NoReading(R.string.NoReading),
        /** No user information set **/
        NoUser(R.string.NoUser),
        /** Exceeded pairing/connection time **/
        ConnectionTimeout(R.string.ConnectionTimeout),
        /** Exceeded reading/measurement time **/
        ReadingTimeout(R.string.ReadingTimeout),
        /** Controller manually stopped during pairing and/or reading **/
        Cancelled(R.string.error_code_cancelled);

        int resId;

        BluetoothError(int id)
        {
            resId = id;
        }

        public String getMessage()
        {
            return BelnovelMobile.getApplicationContext().getString(resId);
        }
    }
}
