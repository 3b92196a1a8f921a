package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

/**
 * RxJava implementation of a BLE reading controller for Omron devices.
 */
class RxBleOmron290TReadingController extends RxBleOmronController {

    @Override
    Record parseRecord(byte[] apdu) {

        // parse record
        final BLEStandard.WeightService.Measurement bpm =
                BLEStandard.WeightService.Measurement.parse(apdu);

        // convert to record and return
        return bpm.toRecord(bluetoothPeripheral);
    }

    @Override
    protected ControllerMode operation() {

        return ControllerMode.READ;
    }
}
