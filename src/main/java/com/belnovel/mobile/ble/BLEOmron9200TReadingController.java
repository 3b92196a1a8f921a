/*
 * Turns raw blood pressure bytes into a record for the given peripheral, or returns null when the
 * parsed measurement reports that it is invalid.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

class BLEOmron9200TReadingController extends BleOmronReadingController
{
    @Override
    Record createRecord(byte[] rawData, BluetoothPeripheral bluetoothPeripheral)
    {
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(rawData, measurement);
        if (measurement.isValid())
            return measurement.toRecord(bluetoothPeripheral);

        return null;
    }
}
