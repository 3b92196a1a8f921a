/*
 * Maps a peripheral's numeric ID to the controller that scans for it or reads from it, with one
 * switch for each operation. Both switches key on the same ID, and every ID in the scanning switch
 * (5 to 13) also has a case in the reading switch. Each call builds a new controller instance.
 */
package com.belnovel.mobile.ble;

/**
 * Makes the controller that pairs with or reads from a peripheral of the catalogue
 * (json/bluetooth.json), chosen by the peripheral's ID.
 */
class BluetoothControllerFactory
{
    /** Manufacturer data of the advertising scale: ID 0xFFFF, no XOR, unit bits 0/2/4 for kg/lb/st, settled bit 1 */
    static final ScaleAdvertisedReadingController.ScaleConfig ADVERTISING_SCALE_CONFIG =
            new ScaleAdvertisedReadingController.ScaleConfig(0xFFFF, 0x00, 0, 2, 4, 1);

    /**
     * A scanning controller is always returned: IDs without a case get the generic
     * BluetoothScanningController, and 6 and 7, like 10, 11 and 12, share a controller class.
     */
    static BluetoothController makeScanningController(BluetoothPeripheral peripheral)
    {
        switch (peripheral.getPeripheralID())
        {
            case 5:
                return new ForaCareGlucoseScanningController();
            case 6:
            case 7:
                return new BLEOmronScanningController();
            case 8:
                return new RocheAccuChekScanningController();
            case 9:
                return new TrueMetrixGlucoseScanningController();
            case 10:
            case 11:
            case 12:
                return new RxBleWelchAllynScanningController();
            case 13:
                return new RxADScanningController();
            default:
                return new BluetoothScanningController();
        }
    }

    /**
     * Unknown IDs return null, so callers must handle a peripheral that has no reading controller.
     */
    static BluetoothController makeReadingController(BluetoothPeripheral peripheral)
    {
        switch (peripheral.getPeripheralID())
        {
            case 1:
                return new ThermometerReadingController();
            case 2:
                return new ThermometerForaCareReadingController();
            case 3:
                return new RxThermometerReadingController();
            case 4:
                return new ForaCareBPReadingController();
            case 5:
                return new ForaCareGlucoseReadingController();
            case 6:
                return new BLEOmron9200TReadingController();
            case 7:
                return new RxBleOmron290TReadingController();
            case 8:
                return new RocheAccuChekReadingController();
            case 9:
                return new BLEGlucoseReadingController();
            case 10:
                return new WelchAllynBPReadingController();
            case 11:
                return new RxBleWelchAllynBPReadingController();
            case 12:
                return new WelchAllynScaleReadingController();
            case 13:
                return new RxADScaleReadingController();
            case 14:
                return new WeightScaleController();
            case 15:
                return new ScaleReadingController();
            case 16:
                // The only controller built with a configuration; every call passes the same
                // shared ADVERTISING_SCALE_CONFIG.
                return new ScaleAdvertisedReadingController(ADVERTISING_SCALE_CONFIG);
            case 17:
                return new NoninReadingController();
            case 18:
                return new HeartRateReadingController();
            case 19:
                return new ChoiceMMedScaleReadingController();
            case 20:
                return new ChoiceMmedSPO2ReadingController();
            case 21:
                return new PyleRxBPReadingController();
            case 22:
                return new RxBloodPressureReadingController();
            default:
                return null;
        }
    }
}
