package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * Joins a {@link BleDeviceStandIn} to the app through Robolectric's Bluetooth shadows: the adapter is on,
 * the device's advertisement reaches every running scan, a GATT connection to it finds its services, and
 * what the app writes or subscribes to reaches the device, whose notifications come back on the device's
 * own thread, a little apart, as a radio would bring them. The operating system's part (pairing when the
 * app asks to bond) is played by {@link #runUntil}, which also runs the main looper while it waits.
 */
public class BleStandIn implements BleDeviceStandIn.Link
{
    private final BleDeviceStandIn device;
    private final BluetoothDevice bluetoothDevice;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final Set<ScanCallback> scanned = Collections.newSetFromMap(new IdentityHashMap<ScanCallback, Boolean>());
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    /** Off after it disconnected, until it advertises to a new scan (a person wakes it) */
    private volatile boolean awake = true;

    /**
     * Puts the device in reach. The library's Bluetooth client and application context are static and would still
     * hold an earlier test's application (and its adapter): they start again from this test's application.
     */
    public static BleStandIn install(BleDeviceStandIn device)
    {
        ReflectionHelpers.setStaticField(com.belnovel.mobile.BelnovelMobile.class, "applicationContext", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(BleStandIn.class.getClassLoader(), "com.belnovel.mobile.ble.BluetoothManager"), "instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new BleStandIn(device);
    }

    private BleStandIn(BleDeviceStandIn device)
    {
        this.device = device;
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address);
        shadowOf(bluetoothDevice).setName(device.name);
        setBonded(device.bonded);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this::onConnect);
    }

    private void onConnect(BluetoothGatt newGatt)
    {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        if (!awake)
        {
            // nobody answers: the attempt fails as it would after the radio gave up
            radio.submit(() -> shadow.getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        gatt = newGatt;
        app = shadow.getGattCallback();
        device.attach(this);
        for (BluetoothGattService service : device.services)
        {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.setGattCallback(new Radio(app));
        radio.submit(() -> shadow.notifyConnection(device.address));
    }

    @Override
    public void notify(BluetoothGattCharacteristic characteristic, byte[] value)
    {
        radio.submit(() -> {
            pause();
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        });
    }

    @Override
    public void disconnect()
    {
        // the device ends the connection it is on now, not one the app opens meanwhile, and sleeps until a new scan
        BluetoothGatt current = gatt;
        awake = false;
        radio.submit(() -> {
            pause();
            shadowOf(current).notifyDisconnection(device.address);
        });
    }

    /**
     * Runs the main looper (and its clock, 40 ms a turn of 10 ms) until the condition holds, delivering the
     * device's advertisement to new scans and completing the bonds the app asks for (ending them unbonded when
     * the person refuses).
     */
    public void runUntil(Callable<Boolean> done, long seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!done.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Bluetooth run did not finish in " + seconds + " s");
            advertise();
            bondIfAsked();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advertise() throws Exception
    {
        if (device.name == null)
            return;
        shadowOf(bluetoothDevice).setName(device.name);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, device.advertisement()));
        ScanResult result = new ScanResult(bluetoothDevice, record, -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
        {
            if (scanned.add(callback) && (awake = true))
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void bondIfAsked()
    {
        if (device.bonded)
            return;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
        {
            if (receiver.getIntentFilter().hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            {
                setBonded(!device.refusesPairing);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE));
                return;
            }
        }
    }

    private void setBonded(boolean bonded)
    {
        device.bonded = bonded;
        shadowOf(bluetoothDevice).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        Set<BluetoothDevice> paired = new HashSet<>();
        if (bonded)
            paired.add(bluetoothDevice);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
    }

    public void close() throws InterruptedException
    {
        radio.shutdownNow();
        radio.awaitTermination(1, TimeUnit.SECONDS);
    }

    private static void pause()
    {
        pause(100);
    }

    /** A GATT operation takes the radio a little while */
    private static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Hands the app's GATT calls on to the app's callback and tells the device what the app wrote */
    private class Radio extends BluetoothGattCallback
    {
        /** This connection's own callback in the app */
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app)
        {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state)
        {
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            pause(30);
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            pause(30);
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            byte[] value = characteristic.getValue().clone();
            pause(30);
            app.onCharacteristicWrite(g, characteristic, status);
            radio.submit(() -> device.onWritten(characteristic, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            boolean subscribed = descriptor.getValue() != null && descriptor.getValue().length > 0 && descriptor.getValue()[0] != 0;
            pause(30);
            app.onDescriptorWrite(g, descriptor, status);
            if (subscribed)
                radio.submit(() -> device.onSubscribed(descriptor.getCharacteristic()));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            app.onDescriptorRead(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status)
        {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
