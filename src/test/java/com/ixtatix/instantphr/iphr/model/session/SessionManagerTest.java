package com.ixtatix.instantphr.iphr.model.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.ocr.OCRPeripheral;
import com.belnovel.mobile.record.Unit;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    @Test
    public void recentDevicesAndUnitsAreKeptBetweenRuns() throws Exception {
        SessionManager manager = SessionManager.getInstance();
        OCRPeripheral monitor = OCRPeripheral.getPeripheralForID(1);
        manager.addPeripheral(monitor, false);
        manager.setWeightUnit(Unit.Weight.Pounds);

        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SessionManager restored = SessionManager.getInstance();

        assertNotSame(manager, restored);
        Peripheral device = restored.getPeripherals(false).get(0);
        assertEquals(monitor.getName(), device.getName());
        assertEquals(Peripheral.PeripheralType.BloodPressure, device.getType());
        assertEquals(Unit.Weight.Pounds, restored.getWeightUnit());
    }
}
