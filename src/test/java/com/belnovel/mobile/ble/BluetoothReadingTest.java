/*
 * Each parameter row names a catalogue peripheral id, an expected outcome and the device values as
 * "key=value" pairs; the outcome is "read", "pair" or the name of a BluetoothError. A run builds a
 * BleDeviceStandIn from the values, installs it, and drives a BluetoothPeripheralController
 * through one listener that keeps either the records or the error. Once one is set, the first
 * record's fields are read by reflection and compared with the given values.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ble.BleDeviceStandIn;
import standin.ble.BleStandIn;

/**
 * Each device of the catalogue read through BluetoothPeripheralController from its stand-in: the values the
 * stand-in was given come back from the device's controller. Then the parsers' checked error paths (a short packet,
 * a reading out of range, a reading older than the device's clock), and pairing with each pairing controller (and
 * a pairing the person refuses).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothReadingTest
{
    /**
     * Package-private because PassiveBluetoothTest builds its device from the same blood-pressure
     * values.
     */
    static final String BP = "systolic=128 diastolic=82 restingHeartrate=70";
    private static final String WEIGHT = "weight=80.5";
    private static final String GLUCOSE = "bloodGlucose=105 meal=2";

    /**
     * The name pattern puts id, outcome and values into each run's name, which tells the two id 18
     * rows apart.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} {1} {2}")
    public static Collection<Object[]> runs()
    {
        // In the NoReading rows the timestamp value is the current time minus 300,000 ms, five
        // minutes before the rows are built.
        return Arrays.asList(new Object[][]{
                {1, "read", "temperature=37.2"}, {2, "read", "temperature=36.8"}, {3, "read", "temperature=38.1"},
                {4, "read", BP}, {5, "read", "bloodGlucose=142"}, {6, "read", BP}, {7, "read", WEIGHT},
                {8, "read", GLUCOSE}, {9, "read", GLUCOSE}, {10, "read", BP}, {11, "read", BP},
                {12, "read", WEIGHT}, {13, "read", WEIGHT}, {14, "read", WEIGHT}, {15, "read", WEIGHT}, {16, "read", WEIGHT},
                {17, "read", "spo2=97 restingHeartrate=64"}, {18, "read", "heartRate1=72 heartRate2=68 heartRate3=70"},
                {18, "read", "heartRate1=72 heartRate2=68 heartRate3=70 uint16=1"},
                {19, "read", WEIGHT}, {20, "read", "spo2=95 restingHeartrate=81"}, {21, "read", BP}, {22, "read", BP},
                {22, "NoReading", BP + " length=4"}, {22, "NoReading", "systolic=300 diastolic=82 restingHeartrate=70"},
                {4, "NoReading", BP + " timestamp=" + (System.currentTimeMillis() - 5 * 60_000)},
                {1, "pair", ""}, {5, "pair", ""}, {6, "pair", ""}, {8, "pair", ""}, {9, "pair", ""}, {10, "pair", ""},
                {13, "pair", WEIGHT}, {13, "PairingFailure", "refuse=1"}});
    }

    private final int id;
    private final String expected;
    private final String given;
    private BleStandIn standIn;
    private List<Record> records;
    private BluetoothPeripheralController.BluetoothError error;
    private BluetoothPeripheralControllerListener listener;

    public BluetoothReadingTest(int id, String expected, String given)
    {
        this.id = id;
        this.expected = expected;
        this.given = given;
    }

    @Test
    public void run() throws Exception
    {
        BluetoothPeripheral peripheral = startLibrary(id);
        BleDeviceStandIn device = new BleDeviceStandIn(id, values(given));
        // Whenever device.refusesPairing is set, the run goes through pairPeripheral as well, so
        // the PairingFailure row is a pairing run.
        boolean pair = expected.equals("pair") || device.refusesPairing;
        // Reading runs start with the device paired and pairing runs with it unpaired.
        device.setPaired(!pair);
        ConcurrentHashMap<String, Object> credentials = new ConcurrentHashMap<>();
        credentials.put("password", device.password);
        // Reading runs put the device's password into the peripheral's session data under its
        // address, where a finished pairing leaves it; pairing runs must get it from the device.
        if (!pair)
            peripheral.setSessionData(device.address, credentials);
        standIn = BleStandIn.install(device);
        // the controller holds its listener weakly, as a screen's field
        listener = new SimpleBluetoothPeripheralControllerListener()
        {
            @Override
            public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> found)
            {
                records = found;
                return false;
            }

            @Override
            public void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError failure)
            {
                error = failure;
            }
        };
        if (pair)
            new BluetoothPeripheralController().pairPeripheral(peripheral, listener);
        else
            new BluetoothPeripheralController().readFromPeripheral(peripheral, listener);
        // Stops as soon as the listener has stored records or an error, with 60 as the limit given
        // to runUntil.
        standIn.runUntil(() -> records != null || error != null, 60);

        if (!expected.equals("read") && !expected.equals("pair"))
        {
            // valueOf throws IllegalArgumentException for an outcome that is not a BluetoothError
            // constant, so a misspelt row fails here.
            assertEquals(BluetoothPeripheralController.BluetoothError.valueOf(expected), error);
            return;
        }
        assertEquals(null, error);
        if (expected.equals("pair"))
        {
            // the Welch Allyn device hands out its password instead of bonding, the Omron one only takes the time
            if (id == 10)
                assertArrayEquals(device.password, (byte[]) peripheral.getSessionData(device.address).get("password"));
            else if (id != 6)
                assertEquals(peripheral.requiresPairing(), device.bonded);
            // Only the id 13 pair row has values, so it alone goes on to read.
            if (given.isEmpty())
                return;
            // then read, as the pairing screen hands on to the reading screen
            records = null;
            new BluetoothPeripheralController().readFromPeripheral(peripheral, listener);
            // records was cleared above, so this waits for the new reading instead of returning on
            // the records the pairing left.
            standIn.runUntil(() -> records != null || error != null, 60);
            assertEquals(null, error);
        }
        // For id 18 only restingHeartrate=68 is checked, the lowest of 72, 68 and 70, which also
        // keeps the heartRate and uint16 keys out of the comparison.
        Map<String, Number> values = values(id == 18 ? "restingHeartrate=68" : given);
        for (Map.Entry<String, Number> value : values.entrySet())
        {
            boolean meal = value.getKey().equals("meal");
            Object actual = field(records.get(0), meal ? "mealRelationship" : value.getKey());
            // Both sides become plain strings without trailing zeros, so a given 80.5 matches a
            // stored 80.50 and a given 128 matches an Integer 128; the meal key is checked against
            // mealRelationship, which must read "AFTER" whatever its value.
            assertEquals(value.getKey(), meal ? "AFTER" : new BigDecimal(value.getValue().toString()).stripTrailingZeros().toPlainString(),
                    actual instanceof BigDecimal ? ((BigDecimal) actual).stripTrailingZeros().toPlainString() : String.valueOf(actual));
        }
        assertTrue(records.get(0).getTimestamp() != null);
    }

    @After
    public void tearDown() throws InterruptedException
    {
        standIn.close();
    }

    /** Starts the device library in this test's application with a signed-in user */
    static BluetoothPeripheral startLibrary(int id)
    {
        // Each call initializes the library again and signs in user-1, whose records
        // PassiveBluetoothTest reads back from the server.
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        Session.getInstance().startSessionWithUser(new User("organization", "user-1", "token-1"));
        return BluetoothPeripheral.getPeripheralForID(id);
    }

    static Map<String, Number> values(String given)
    {
        Map<String, Number> values = new LinkedHashMap<>();
        // "temperature=37.2" becomes temperature mapped to 37.2, kept in insertion order; an empty
        // string splits into one empty piece, which is skipped, giving an empty map.
        for (String pair : given.split(" "))
        {
            if (!pair.isEmpty())
                values.put(pair.split("=")[0], new BigDecimal(pair.split("=")[1]));
        }
        return values;
    }

    private static Object field(Object record, String name) throws Exception
    {
        // Tries the record's class and then each superclass in turn; at a class with no superclass
        // the NoSuchFieldException is rethrown, so the loop ends only by returning or throwing.
        for (Class<?> type = record.getClass(); ; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(record);
            }
            catch (NoSuchFieldException e)
            {
                if (type.getSuperclass() == null)
                    throw e;
            }
        }
    }
}
