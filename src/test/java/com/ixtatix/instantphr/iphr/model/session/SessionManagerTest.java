/*
 * Checks that SessionManager persists recent peripherals and the weight unit: after its singleton
 * field is cleared by reflection, a new instance reads back the saved device and unit. It then
 * writes unreadable bytes into "userdata" and checks that, after the next save, those bytes still
 * exist in some file of the files directory.
 */
package com.ixtatix.instantphr.iphr.model.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.ocr.OCRPeripheral;
import com.belnovel.mobile.record.Unit;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    @Test
    public void recentDevicesAndUnitsAreKeptBetweenRuns() throws Exception {
        SessionManager manager = SessionManager.getInstance();
        OCRPeripheral monitor = OCRPeripheral.getPeripheralForID(1);
        manager.addPeripheral(monitor, false);
        manager.setWeightUnit(Unit.Weight.Pounds);

        // Clearing the static instance field makes getInstance build a new manager from what was
        // saved.
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SessionManager restored = SessionManager.getInstance();

        assertNotSame(manager, restored);
        // The same false flag is passed here as to addPeripheral.
        Peripheral device = restored.getPeripherals(false).get(0);
        assertEquals(monitor.getName(), device.getName());
        assertEquals(Peripheral.PeripheralType.BloodPressure, device.getType());
        assertEquals(Unit.Weight.Pounds, restored.getWeightUnit());

        // A saved file that cannot be read is not written over by the next save.
        byte[] unreadable = "not a saved session".getBytes();
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("userdata", 0)) {
            out.write(unreadable);
        }
        instance.set(null, null);
        SessionManager.getInstance().setWeightUnit(Unit.Weight.Kilograms);
        boolean kept = false;
        // Every file in the files directory is checked, so the test holds whether the bytes stay
        // in "userdata" or end up under another name.
        for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
            kept |= Arrays.equals(unreadable, Files.readAllBytes(file.toPath()));
        }
        assertTrue(kept);
    }
}
