/*
 * Turns GATT callbacks for a Bluetooth LE device into named string events and posts them to a
 * state machine that subclasses define. Each callback first stores the device, the connection and,
 * where given, the characteristic or descriptor, then posts a success or failure event chosen by
 * the GATT status. State handlers therefore read the latest objects from these fields when they
 * run. On connection, setupFSM configures the machine and reset clears subclass state before
 * service discovery starts, and mapRawEventToActualEvent lets subclasses rename any event before
 * it is posted.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

abstract class BLEController extends BluetoothController
{
    /**
     * These are the event names posted to mFSM. A read, write or descriptor callback posts the
     * SUCCESS name only for GATT_SUCCESS and the FAIL name for any other status.
     */
    protected static final String FSM_EVENT_GATT_DISCONNECT = "eventGattDisconnect";
    protected static final String FSM_EVENT_CHARACTERISTIC_READ_FAIL = "eventCharacteristicReadFail";
    protected static final String FSM_EVENT_CHARACTERISTIC_READ_SUCCESS = "eventCharacteristicReadSuccess";
    protected static final String FSM_EVENT_DESCRIPTOR_READ_FAIL = "eventDescriptorReadFail";
    protected static final String FSM_EVENT_DESCRIPTOR_READ_SUCCESS = "eventDescriptorReadSuccess";
    protected static final String FSM_EVENT_CHARACTERISTIC_WRITE_FAIL = "eventCharacteristicWriteFail";
    protected static final String FSM_EVENT_CHARACTERISTIC_WRITE_SUCCESS = "eventCharacteristicWriteSuccess";
    protected static final String FSM_EVENT_DESCRIPTOR_WRITE_FAIL = "eventDescriptorWriteFail";
    protected static final String FSM_EVENT_DESCRIPTOR_WRITE_SUCCESS = "eventDescriptorWriteSuccess";
    static final String FSM_EVENT_IGNORE = "eventIgnore";
    /**
     * Configured by setupFSM on each GATT connection, and again on a disconnect when isReady()
     * reports false.
     */
    protected BelnovelFSM mFSM = new BelnovelFSM();
    /**
     * Holds the RxBleConnection passed to the most recent callback.
     */
    protected RxBleConnection bluetoothGatt;
    /**
     * The last characteristic delivered by a read, write or change callback; null until one
     * arrives.
     */
    protected BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
    /**
     * The last descriptor delivered by a descriptor read or write; null until one arrives.
     */
    protected BluetoothGattDescriptor bluetoothGattDescriptor = null;
    protected static final String FSM_EVENT_SERVICES_DISCOVERED = "eventServicesDiscovered";
    protected static final String FSM_EVENT_CHARACTERISTIC_CHANGED = "eventCharacteristicChanged";
    protected static final String FSM_EVENT_PAIR_SUCCESS = "eventPairSuccess";
    protected static final String FSM_EVENT_PAIR_FAIL = "eventPairFail";

    @Override
    protected void onGattConnected(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, int status)
    {
        // Stored before setupFSM and discovery run, so both see the new connection and device.
        this.bluetoothGatt = bluetoothGatt;
        this.bluetoothDevice = bluetoothDevice;
        Log.info("BLEController -- Gatt connected " + getClass().getName() + " controller");

        // The machine must be configured and subclass state cleared before discoverServices,
        // because the resulting onServicesDiscovered callback posts its event into mFSM.
        setupFSM();
        reset();

        discoverServices(bluetoothDevice, bluetoothGatt);
    }

    @Override
    protected void onGattDisconnected(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, int status)
    {
        Log.info("BLEController -- Gatt disconnected for " + getClass().getName() + " controller");
        // The new connection is stored only if one was stored before, so a disconnect that arrives
        // before any connection leaves the field null.
        if (this.bluetoothGatt != null)
        {
            this.bluetoothGatt = bluetoothGatt;
        }
        // A disconnect may arrive before the machine is ready; building it here gives the
        // disconnect event a configured machine to be handled by.
        if (!mFSM.isReady())
        {
            setupFSM();
        }
        mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_GATT_DISCONNECT));
    }

    @Override
    void onServicesDiscovered(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, int status)
    {
        Log.info("BLEController -- onServicesDiscovered");
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothGatt = bluetoothGatt;
        mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_SERVICES_DISCOVERED));
    }

    @Override
    void onCharacteristicRead(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, BluetoothGattCharacteristic characteristic, int status)
    {
        Log.info("BLEController -- onCharacteristicRead " + characteristic.getUuid()
                                                                          .toString()
                                                                          .toUpperCase());
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothGatt = bluetoothGatt;
        this.bluetoothGattCharacteristic = characteristic;
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_CHARACTERISTIC_READ_SUCCESS));
        }
        else
        {
            mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_CHARACTERISTIC_READ_FAIL));
        }
    }

    @Override
    void onCharacteristicWrite(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, BluetoothGattCharacteristic characteristic, int status)
    {
        Log.info("BLEController -- onCharacteristicWrite " + characteristic.getUuid()
                                                                           .toString()
                                                                           .toUpperCase());
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothGatt = bluetoothGatt;
        this.bluetoothGattCharacteristic = characteristic;
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_CHARACTERISTIC_WRITE_SUCCESS));
        }
        else
        {
            mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_CHARACTERISTIC_WRITE_FAIL));
        }
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, BluetoothGattCharacteristic characteristic)
    {
        // The controller is marked as reading before the event is posted, so handlers run with the
        // READING state already set.
        setState(ControllerState.READING);

        Log.info("BLEController -- onCharacteristicChanged " + characteristic.getUuid()
                                                                            .toString()
                                                                            .toUpperCase());
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothGatt = bluetoothGatt;
        this.bluetoothGattCharacteristic = characteristic;

        mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_CHARACTERISTIC_CHANGED));
    }

    @Override
    void onDescriptorRead(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status)
    {
        Log.info("BLEController -- onCharacteristicRead " + bluetoothGattDescriptor.getUuid()
                                                                                   .toString()
                                                                                   .toUpperCase());
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothGatt = bluetoothGatt;
        this.bluetoothGattDescriptor = bluetoothGattDescriptor;
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_DESCRIPTOR_READ_SUCCESS));
        }
        else
        {
            mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_DESCRIPTOR_READ_FAIL));
        }
    }

    @Override
    void onDescriptorWrite(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status)
    {
        Log.info("BLEController -- onDescriptorWrite " + bluetoothGattDescriptor.getUuid()
                                                                               .toString()
                                                                               .toUpperCase());
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothGatt = bluetoothGatt;
        this.bluetoothGattDescriptor = bluetoothGattDescriptor;
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_DESCRIPTOR_WRITE_SUCCESS));
        }
        else
        {
            mFSM.postEvent(mapRawEventToActualEvent(FSM_EVENT_DESCRIPTOR_WRITE_FAIL));
        }
    }

    protected abstract void setupFSM();

    protected abstract void reset();

    /**
     * By default each event name is returned unchanged. A subclass can override this to send a raw
     * GATT event to a different name in its own machine.
     */
    protected String mapRawEventToActualEvent(String event)
    {
        return event;
    }

    /**
     * Reports every failure raised through this method as CommunicationFailure by way of
     * handleError.
     */
    protected void fail()
    {
        handleError(BluetoothPeripheralController.BluetoothError.CommunicationFailure);
    }
}
