package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

/**
 * Generic implementation to read scales.
 * This controller is responsible for taking a series of bytes and parsing them
 * based on known properties of the servicing scale, and will return a Weight record.
 * This controller should be used to service advertised-scanned-record scales.
 */

class ScaleAdvertisedReadingController extends AdvertisedReadingController {

    BigDecimal weightKg = BigDecimal.ZERO;
    final ScaleConfig config;

    ScaleAdvertisedReadingController(final ScaleConfig config) {
        this.config = config;
    }

    /**
     * Given a series of bytes gleaned from a BT scan,
     * parse them into a valid weight record, if possible
     *
     * @param bytes The values from an advertised BT broadcast
     * @return a Weight record, or null if not possibly valid
     */
    @Override
    Record writeRecord(byte[] bytes) {
        CompatScanRecord scanRecord = CompatScanRecord.parseFromBytes(bytes);
        if (scanRecord == null || scanRecord.getManufacturerSpecificData() == null) {
            return null;
        }

        if (scanRecord.getManufacturerSpecificData().get(config.manufacturerId) == null ||
                scanRecord.getManufacturerSpecificData().get(config.manufacturerId).length < 9) {
            return null;
        }

        BigDecimal kg = weightKgReadingFromData(scanRecord.getManufacturerSpecificData().get(config.manufacturerId));
        if (kg.intValue() == 0)
            return null;

        Weight weight = new Weight(bluetoothPeripheral);
        weight.setWeight(kg);
        return weight;
    }

    /**
     * Parses actual weight, in kilograms, from a set of scan bytes
     */
    protected BigDecimal weightKgReadingFromData(byte[] rawBytes) {

        if (weightKg.equals(BigDecimal.ZERO)) {
            if ((rawBytes[6] & 1) == config.settledBitValue) {
                rawBytes[7] ^= config.xorValue;
                rawBytes[8] ^= config.xorValue;

                double thousands = ((((rawBytes[7] & 0xF0) >> 4) * 1000)) + ((rawBytes[7] & 0x0F) * 100);
                double tens = ((rawBytes[8] & 0x0F)) + (((rawBytes[8] & 0xF0) >> 4) * 10);

                int weightUnit = (rawBytes[6] & 6);
                if (weightUnit == config.kilogramsCase) {
                    weightKg = (new BigDecimal(thousands + tens)).movePointLeft(1);
                } else if (weightUnit == config.poundsCase) {
                    // Will be manually converted to kg
                    weightKg = (new BigDecimal(thousands + tens)).movePointLeft(1);
                    weightKg = Unit.Weight.Pounds.convert(weightKg, Unit.Weight.Kilograms);
                } else if (weightUnit == config.stonesCase) {
                    // Will be manually converted to kg
                    weightKg = new BigDecimal((thousands / 100) + (tens / 14));
                    weightKg = Unit.Weight.Stones.convert(weightKg, Unit.Weight.Kilograms);
                }

                if (weightKg != null) {
                    weightKg = weightKg.setScale(1, BigDecimal.ROUND_HALF_UP);
                } else {
                    weightKg = new BigDecimal(0);
                }

            } else {
                return weightKg;
            }
        }

        return weightKg;
    }


    // region class ScaleConfig
    public static class ScaleConfig {
        /**
         * During a BT scan, these are the values that are examined to divine the proper weight.
         * <pre>
         *     int manufacturerId = 'Manufacturer ID' (key of the manufacturer specific data);
         *     int xorValue = <XOR value to apply to 8th and 9th bytes>;
         *     int kilogramsCase = <The value that will equater to kilograms as the weight units>;
         *     int poundsCase = <The value that will equater to pounds as the weight units>;
         *     int stonesCase = <The value that will equater to stones as the weight units>;
         *     int settledBitValue = <The value the lowest bit of the 7th byte must have for a reading to be taken>;
         * </pre>
         *
         * @param kilogramsCase The value that will equater to kilograms as the weight units
         * @param poundsCase    The value that will equater to pounds as the weight units
         * @param stonesCase    The value that will equater to stones as the weight units
         */
        ScaleConfig(int manufacturerId,
                    int xorValue,
                    int kilogramsCase,
                    int poundsCase,
                    int stonesCase,
                    int settledBitValue) {
            this.manufacturerId = manufacturerId;
            this.xorValue = xorValue;
            this.kilogramsCase = kilogramsCase;
            this.poundsCase = poundsCase;
            this.stonesCase = stonesCase;
            this.settledBitValue = settledBitValue;
        }

        int manufacturerId = 0;
        int xorValue = 0;
        int kilogramsCase = 0;
        int poundsCase = 0;
        int stonesCase = 0;
        int settledBitValue = 0;
    }
    // endregion
}
