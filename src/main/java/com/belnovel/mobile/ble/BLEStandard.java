/*
 * Decodes Bluetooth LE GATT payloads for blood pressure, weight scale and glucose readings, and
 * builds the byte arrays this app writes back: the current time and glucose record-access
 * commands. Each Measurement parser walks its payload from a flags byte, moving an offset past
 * each optional field the flags announce. Numbers are read through Util, and embedded timestamps
 * through DateTime.parse. Parsers fill a Measurement first; isValid, isComplete and toRecord then
 * read those fields to build Biometrics, Weight or Diabetes records. GlucoseReading pairs a
 * glucose Measurement with its MeasurementContext before conversion.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.util.DebugLog;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class BLEStandard {

    /**
     * Shared logger for the catch blocks below, which log malformed or short payloads instead of
     * rethrowing.
     */
    protected static final DebugLog Log = new DebugLog(true)
    ;

    /**
     * These codes have the same values as the Android BluetoothGattCharacteristic FORMAT_
     * constants. The low nibble is the field width in bytes, which getTypeLen reads: 0x12 means
     * two bytes and 0x34 means four.
     */
    private static final int FORMAT_UINT8 = 0x11;
    private static final int FORMAT_UINT16 = 0x12;
    private static final int FORMAT_UINT32 = 0x14;
    private static final int FORMAT_SINT8 = 0x21;
    private static final int FORMAT_SINT16 = 0x22;
    private static final int FORMAT_SINT32 = 0x24;
    private static final int FORMAT_SFLOAT = 0x32;
    private static final int FORMAT_FLOAT = 0x34;

    public static class Descriptors {

        public static class ClientCharacteristicConfiguration {

            /**
             * Short 16-bit assigned number kept as a hex string, like every UUID constant in this
             * class.
             */
            public final static String UUID = "2902";

        }

    }

    public static class DeviceInformationService {

        public final static String UUID = "180A";

        public static class Characteristics {

            public final static String SYSTEM_ID = "2A23";
            public final static String MODEL_NUMBER = "2A24";
            public final static String SERIAL_NUMBER = "2A25";
            public final static String FIRMWARE_REVISION = "2A26";
            public final static String HARDWARE_REVISION = "2A27";
            public final static String SOFTWARE_REVISION = "2A28";
            public final static String MANUFACTURER_NAME = "2A29";
            public final static String IEEE_REGULATORY_CERTIFICATION_DATA_LIST = "2A2A";
            public final static String PNP_ID = "2A50";

        }
    }

    public static class BatteryService {

        public final static String UUID = "180F";

        public static class Level {

            public final static String UUID = "2A19";

        }
    }

    public static class CurrentTimeService {

        public final static String UUID = "1805";

        public static class CurrentTime {

            public final static String UUID = "2A2B";

        }

        /**
         * Encodes the present moment through DateTime.get, giving seven bytes from year to seconds
         * with no day-of-week or fraction byte.
         */
        public static byte[] getCurrentTime() {

            return DateTime.get(new Date());

        }

        /**
         * Replaces the characteristic's stored value with the current time in the same seven-byte
         * layout; sending it to the device is left to the caller.
         */
        public static void setCurrentTime(BluetoothGattCharacteristic characteristic) {
            DateTime.set(new Date(), characteristic);
        }

    }

    public static class BloodPressureService {

        public final static String UUID = "1810";

        /**
         * One decoded blood pressure reading: parse fills the fields in place, isValid screens
         * them and toRecord copies them into a Biometrics record.
         */
        public static class Measurement {

            public final static String UUID = "2A35";

            BigDecimal systolic;
            BigDecimal diastolic;
            BigDecimal meanArterialPressure;
            Date timestamp;
            BigDecimal pulseRate;
            /**
             * parse only appends to this list, so parsing twice into the same Measurement leaves
             * entries from both payloads.
             */
            final List<Status> status = new ArrayList<>();

            public enum Status {
                NO_MOVEMENT,
                MOVEMENT,
                CUFF_FIT,
                CUFF_LOOSE,
                PULSE_REGULAR,
                PULSE_IRREGULAR,
                PULSE_IN_RANGE,
                PULSE_TOO_HIGH,
                PULSE_TOO_LOW,
                PROPER_POSITION,
                IMPROPER_POSITION
            }

            /**
             * Reads the characteristic's current value; a null value reaches the byte overload,
             * whose NullPointerException handler logs it and leaves measurement unchanged.
             */
            public static void parse(BluetoothGattCharacteristic characteristic, Measurement measurement) {
                parse(characteristic.getValue(), measurement);
            }

            /**
             * Fields are read in the order the flags announce them, and each optional group moves
             * offset forward. A null or short array is caught and logged, and fields set before
             * the failure keep their values.
             */
            public static void parse(byte[] data, Measurement measurement) {

                try {
                    byte flags = data[0];
                    // Bit 0 clear means mmHg, read as three SFLOATs at offsets 1, 3 and 5; bit 0
                    // set means kPa, and each value is scaled.
                    if ((flags & 0x01) == 0) {
                        measurement.systolic = Util.readBigDecimalFromCharacteristic(data, FORMAT_SFLOAT, 1);
                        measurement.diastolic = Util.readBigDecimalFromCharacteristic(data, FORMAT_SFLOAT, 3);
                        measurement.meanArterialPressure = Util.readBigDecimalFromCharacteristic(data, FORMAT_SFLOAT, 5);
                    } else {
                        // Units are in kPa, convert back to millimetres of mercury (mmHg)
                        BigDecimal conversion = new BigDecimal("7.500617");
                        // For example, a systolic of 16.0 kPa becomes 16.0 × 7.500617 =
                        // 120.0098720 mmHg, since the product keeps the scales of both factors.
                        measurement.systolic = Util.readBigDecimalFromCharacteristic(data, FORMAT_SFLOAT, 1).multiply(conversion);
                        measurement.diastolic = Util.readBigDecimalFromCharacteristic(data, FORMAT_SFLOAT, 3).multiply(conversion);
                        measurement.meanArterialPressure = Util.readBigDecimalFromCharacteristic(data, FORMAT_SFLOAT, 5).multiply(conversion);
                    }
                    // The fixed part is the flags byte plus three SFLOATs, 1 + 3 × 2 = 7 bytes, so
                    // optional fields start at 7.
                    int offset = 7;
                    if ((flags & 0x02) != 0) {
                        // Time stamp 7 bytes
                        measurement.timestamp = DateTime.parse(offset, data);
                        // The timestamp takes DateTime.BYTE_SIZE bytes, so the pulse rate, if
                        // present, starts at 14.
                        offset += 7;
                    } else {
                        // Without a device timestamp, the reading is dated at the moment of
                        // parsing.
                        measurement.timestamp = Calendar.getInstance(Locale.getDefault()).getTime();
                    }

                    if ((flags & 0x04) != 0) {
                        // Pulse Rate (SFLOAT)
                        measurement.pulseRate = Util.readBigDecimalFromCharacteristic(data, FORMAT_SFLOAT, offset);
                        // Increment offset because sfloat is 2 bytes
                        offset += 2;
                    }

                    // The user ID is stepped over but never stored; it only shifts where the
                    // status byte is read.
                    if ((flags & 0x08) != 0) {
                        // User ID (uint8)
                        // Increment offset because UInt is 1 byte
                        offset += 1;
                    }
                    if ((flags & 0x10) != 0) {
                        // Bits 0, 1, 2 and 5 each add one of two opposite entries, so a full
                        // status byte adds five entries when bits 3–4 name a pulse range, and four
                        // otherwise.
                        byte s = data[offset];
                        measurement.status.add((s & 0x01) == 0 ? Status.NO_MOVEMENT : Status.MOVEMENT);
                        measurement.status.add((s & 0x02) == 0 ? Status.CUFF_FIT : Status.CUFF_LOOSE);
                        measurement.status.add((s & 0x04) == 0 ? Status.PULSE_REGULAR : Status.PULSE_IRREGULAR);
                        // Pulse range detection is held in bits 3 and 4
                        switch ((s & 0x18) >> 3) {
                            // (s & 0x18) >> 3 gives 0 to 3. For example, s = 0x10 gives 2,
                            // PULSE_TOO_LOW, while 3 matches no case and adds no pulse-range
                            // entry.
                            case 0:
                                measurement.status.add(Status.PULSE_IN_RANGE);
                                break;
                            case 1:
                                measurement.status.add(Status.PULSE_TOO_HIGH);
                                break;
                            case 2:
                                measurement.status.add(Status.PULSE_TOO_LOW);
                                break;

                        }
                        measurement.status.add((s & 0x20) == 0 ? Status.PROPER_POSITION : Status.IMPROPER_POSITION);
                    }
                } catch (IndexOutOfBoundsException | NullPointerException e) {
                    Log.error(e);
                }
            }

            /**
             * Requires systolic, diastolic and pulse rate, with 0 < systolic < 300 and 0 <
             * diastolic < 250. Mean arterial pressure and timestamp are not checked. For kPa
             * payloads the bounds apply to the converted mmHg values.
             */
            public boolean isValid() {
                return systolic != null && diastolic != null &&
                        pulseRate != null && systolic.compareTo(new BigDecimal("300")) < 0 &&
                        systolic.compareTo(BigDecimal.ZERO) > 0 &&
                        diastolic.compareTo(BigDecimal.ZERO) > 0 &&
                        diastolic.compareTo(new BigDecimal("250")) < 0;
            }

            /**
             * Copies fields as they are, nulls included, into a Biometrics tied to the peripheral;
             * the pulse rate becomes the resting heart rate.
             */
            public Biometrics toRecord(BluetoothPeripheral peripheral) {

                Biometrics biometrics = new Biometrics(peripheral);
                biometrics.setDiastolic(diastolic);
                biometrics.setSystolic(systolic);
                biometrics.setMeanArterialPressure(meanArterialPressure);
                biometrics.setRestingHeartrate(pulseRate);
                biometrics.setTimestamp(timestamp);
                return biometrics;

            }

        }
    }

    static class WeightService {

        public static String UUID = "181D";

        /**
         * One weight reading: parse builds a new instance from raw bytes, and toRecord scales the
         * raw mass into units before building a Weight record.
         */
        public static class Measurement {

            public static String UUID = "2A9D";

            BigDecimal weight;
            Unit.Weight unit;
            Date date;
            BigDecimal userId;
            BigDecimal bmi;
            BigDecimal height;
            /**
             * These mirror flag bits 1 to 3, so toRecord knows which optional fields the device
             * actually sent.
             */
            boolean hasHeight = false, hasUserId = false, hasDate = false;

            /**
             * Has no handler of its own, so an empty or null array throws from the flags read. A
             * uint field past the end comes back from Util as null instead of throwing.
             */
            public static Measurement parse(byte[] data) {

                Measurement measurement = new Measurement();

                byte flags = data[0];

                // Determine mass units used
                if ((flags & 0x01) == 0) {
                    measurement.unit = Unit.Weight.Kilograms;
                } else {
                    measurement.unit = Unit.Weight.Pounds;
                }

                // Determine time stamp present
                if (((flags >> 1) & 0x01) == 1) {
                    // Testing (flags >> 1) & 0x01 isolates bit 1; the shift sign-extends the byte,
                    // but the mask keeps only one bit.
                    measurement.hasDate = true;
                }

                // Determine user id present
                if (((flags >> 2) & 0x01) == 1) {
                    measurement.hasUserId = true;
                }

                // Determine BMI and height present
                if (((flags >> 3) & 0x01) == 1) {
                    measurement.hasHeight = true;
                }

                // Mass (uint16)
                int offset = 3;
                // Mass occupies bytes 1–2 right after the flags, and weight holds that raw
                // integer, still unscaled.
                measurement.weight = Util.readBigDecimalFromCharacteristic(data, FORMAT_UINT16, 1);

                // Optional time stamp
                if (measurement.hasDate) {
                    measurement.date = DateTime.parse(offset, data);
                    offset += 7;
                }
                // Optional User ID
                if (measurement.hasUserId) {
                    measurement.userId = Util.readBigDecimalFromCharacteristic(data, FORMAT_UINT8, offset);
                    offset += 1;
                }
                // Optional BMI and height
                if (measurement.hasHeight) {
                    // BMI and height stay as raw integers; neither this method nor toRecord
                    // applies a resolution to them.
                    measurement.bmi = Util.readBigDecimalFromCharacteristic(data, FORMAT_UINT16, offset);
                    offset += 2;
                    measurement.height = Util.readBigDecimalFromCharacteristic(data, FORMAT_UINT16, offset);
                }

                return measurement;

            }

            /**
             * Overwrites the raw weight field with the scaled value before building the record.
             * Kilograms use steps of 0.005, so raw 14000 becomes 14000 × 5 = 70000, moved three
             * places to 70.000 and stripped to 70. Pounds use 0.01, so raw 15432 becomes 154.32.
             */
            Weight toRecord(BluetoothPeripheral peripheral) {
                Weight w = new Weight(peripheral);
                if (unit == Unit.Weight.Kilograms) {
                    weight = weight.multiply(new BigDecimal("5")).movePointLeft(3).stripTrailingZeros();
                } else {
                    weight = weight.movePointLeft(2).stripTrailingZeros();
                }
                w.setWeightWithUnit(weight, unit);
                // setTimestamp is called only for a device-sent time that parsed to a non-null
                // date.
                if (hasDate) {
                    if (date != null) {
                        w.setTimestamp(date);
                    }
                }
                if (hasHeight) {
                    w.setHeight(height);
                    w.setBmi(bmi);
                }
                return w;
            }

        }

    }

    public static class Glucose {

        public static class Measurement {

            public static final String UUID = "2A18";

            Date date;
            Unit.Glucose unit;
            BigDecimal glucose;
            Diabetes.OutOfRange outOfRange;
            public boolean skipContext;
            /**
             * Device record number; the RecordAccessControlPoint commands filter on this same
             * 16-bit value.
             */
            int sequenceNumber;

            /**
             * Reads only the uint16 at bytes 1–2. A short or null array makes Util return null,
             * whose intValue throws, and the catch maps that to -1.
             */
            public static int parseSequenceNumber(byte[] data) {
                try {
                    return Util.readBigDecimalFromCharacteristic(data, FORMAT_UINT16, 1).intValue();
                } catch (Exception e) {
                    Log.error(e);
                    return -1;
                }
            }

            public static void parse(BluetoothGattCharacteristic characteristic, Measurement measurement) {
                parse(characteristic.getValue(), measurement);
            }

            /**
             * Layout: flags, a uint16 sequence number at 1, and a seven-byte base time at 3, so
             * optional fields begin at 10. Errors are logged, and fields already set are kept.
             */
            public static void parse(byte[] data, Measurement measurement) {
                try {
                    byte flags = data[0];
                    measurement.sequenceNumber = Util.readBigDecimalFromCharacteristic(data, FORMAT_UINT16, 1).intValue();

                    measurement.date = DateTime.parse(3, data);

                    int offset = 10;
                    if ((flags & 0x01) != 0) {
                        BigDecimal bd = Util.readBigDecimalFromCharacteristic(data, FORMAT_SINT16, 10);
                        // The sint16 offset counts minutes. For example, 0xFFFE decodes to -2 and
                        // moves the base time back 120000 ms.
                        long timeSinceBoot = bd.multiply(new BigDecimal(60000)).longValue();
                        measurement.date.setTime(measurement.date.getTime() + timeSinceBoot);
                        offset = 12;
                    }
                    if ((flags & 0x02) != 0) {
                        // Bit 2 chooses the concentration unit, and it is only read when bit 1
                        // says a concentration is present.
                        if ((flags & 0x04) == 0) {
                            measurement.unit = Unit.Glucose.KGL;
                        } else {
                            measurement.unit = Unit.Glucose.MOLL;
                        }
                        measurement.glucose = Util.readBigDecimalFromCharacteristic(data, FORMAT_SFLOAT, offset);
                        offset += 2;
                        offset += 1; // skip type and location
                    }

                    if ((flags & 0x08) != 0) {
                        // Reads one byte at the current offset, which lies after the concentration
                        // group when bit 1 is set. Bit 5 of that byte is checked before bit 6, so
                        // HIGH wins when both are set.
                        byte contextFlags = data[offset];
                        if ((contextFlags & 0x20) != 0) {
                            measurement.outOfRange = Diabetes.OutOfRange.HIGH;
                        } else if ((contextFlags & 0x40) != 0) {
                            measurement.outOfRange = Diabetes.OutOfRange.LOW;
                        } else {
                            measurement.outOfRange = Diabetes.OutOfRange.IN_RANGE;
                        }
                    }
                    // A clear 0x10 bit marks a reading with no accompanying context, which lets
                    // GlucoseReading.isComplete succeed without one.
                    measurement.skipContext = (flags & 0x10) == 0;

                } catch (IndexOutOfBoundsException | NullPointerException e) {
                    Log.error(e);
                }
            }

        }

        /**
         * Context record for a glucose measurement, matched to it by the same sequence number
         * field. Fields start at NONE or IN_RANGE, and parse overwrites only what its flags
         * select.
         */
        public static final class MeasurementContext {

            public final static String UUID = "2A34";

            int sequenceNumber;
            Diabetes.MealRelationship mealRelationship = Diabetes.MealRelationship.NONE;
            Diabetes.Event event = Diabetes.Event.NONE;
            Diabetes.OutOfRange outOfRange = Diabetes.OutOfRange.IN_RANGE;

            /**
             * Same uint16 read at bytes 1–2 as Measurement.parseSequenceNumber, with -1 on any
             * failure.
             */
            public static int parseSequenceNumber(byte[] data) {
                try {
                    return Util.readBigDecimalFromCharacteristic(data, FORMAT_UINT16, 1).intValue();
                } catch (Exception e) {
                    Log.error(e);
                    return -1;
                }
            }

            public static void parse(BluetoothGattCharacteristic characteristic, MeasurementContext measurementContext) {
                parse(characteristic.getValue(), measurementContext);
            }

            /**
             * Starts after the flags and sequence number at offset 3, then steps over optional
             * groups to reach the meal byte. Short or null arrays are caught and logged.
             */
            public static void parse(byte[] data, MeasurementContext measurementContext) {

                try {
                    byte flags = data[0];
                    measurementContext.sequenceNumber = Util.readBigDecimalFromCharacteristic(data, FORMAT_UINT16, 1).intValue();

                    int offset = 3;

                    // Bit 7 marks an extended-flags byte after the sequence number; it is skipped,
                    // not decoded.
                    if ((flags & 0x80) != 0) {
                        offset += 1; // add one for extended flags
                    }
                    // Bit 0 covers three bytes, so the meal byte is read from 6, or from 7 when
                    // extended flags are present.
                    if ((flags & 0x01) != 0) {
                        offset += 2; // two bytes
                        offset += 1; // make room for the step after this.
                    }

                    if ((flags & 0x02) != 0) {
                        byte meal = data[offset];
                        // Codes 1 to 4 map to meal relationships, and any other value, including
                        // 0, resets to NONE.
                        switch (meal) {
                            case 1:
                                measurementContext.mealRelationship = Diabetes.MealRelationship.BEFORE;
                                break;
                            case 2:
                                measurementContext.mealRelationship = Diabetes.MealRelationship.AFTER;
                                break;
                            case 3:
                                measurementContext.mealRelationship = Diabetes.MealRelationship.FASTING;
                                break;
                            case 4:
                                measurementContext.mealRelationship = Diabetes.MealRelationship.RANDOM;
                                break;
                            default:
                                measurementContext.mealRelationship = Diabetes.MealRelationship.NONE;
                                break;
                        }
                    }

                    if ((flags & 0x04) != 0) {
                    }

                    // Exercise and medication both write event; when bits 3 and 4 are both set,
                    // the later medication check wins.
                    if ((flags & 0x08) != 0) {
                        measurementContext.event = Diabetes.Event.EXERCISE;
                    }

                    if ((flags & 0x10) != 0) {
                        measurementContext.event = Diabetes.Event.MEDICATION;
                        if ((flags & 0x20) != 0) {
                        }
                    }

                    if ((flags & 0x40) != 0) {
                    }

                } catch (IndexOutOfBoundsException | NullPointerException e) {
                    Log.error(e);
                }

            }

        }

        /**
         * Joins a glucose Measurement with its optional MeasurementContext; toRecord should only
         * run once isComplete is true.
         */
        public static class GlucoseReading {

            Measurement measurement;
            MeasurementContext context;
            public Diabetes.MealRelationship mealRelationship;
            public int sequenceNumber;

            protected GlucoseReading() {
            }

            public GlucoseReading(Measurement measurement, MeasurementContext measurementContext) {
                this.measurement = measurement;
                this.context = measurementContext;
            }

            /**
             * Complete once a measurement exists and either the measurement says no context
             * follows or a context has been attached.
             */
            public boolean isComplete() {
                return measurement != null && (measurement.skipContext || context != null);
            }

            /**
             * Dereferences context whenever skipContext is false, so a reading without a context
             * must pass isComplete first or this throws NullPointerException.
             */
            public Diabetes toRecord(BluetoothPeripheral peripheral) {
                Diabetes diabetes = new Diabetes(peripheral);

                diabetes.setBloodGlucoseWithUnit(measurement.glucose, measurement.unit);
                diabetes.setTimestamp(measurement.date);

                // Only non-default context values are copied; NONE and IN_RANGE leave their
                // setters uncalled.
                if (!measurement.skipContext) {
                    if (context.event != Diabetes.Event.NONE) {
                        diabetes.setEvent(context.event);
                    }
                    if (context.mealRelationship != Diabetes.MealRelationship.NONE) {
                        diabetes.setMealRelationship(context.mealRelationship);
                    }
                    if (context.outOfRange != Diabetes.OutOfRange.IN_RANGE) {
                        diabetes.setOutOfRange(context.outOfRange);
                    }
                }


                return diabetes;
            }

        }

        /**
         * Builds Record Access Control Point requests as opcode, operator, then an operand type
         * and values.
         */
        public static class RecordAccessControlPoint {

            public final static String UUID = "2A52";

            public static final class Operator {

                public final static byte NULL = 0x00;
                public final static byte ALL_RECORDS = 0x01;
                public final static byte LESS_THAN_OR_EQUAL_TO = 0x02;
                public final static byte GREATER_THAN_OR_EQUAL_TO = 0x03;
                public final static byte INCLUSIVE_RANGE = 0x04;
                public final static byte FIRST_RECORD = 0x05;
                public final static byte LAST_RECORD = 0x06;


            }

            public static final class Operand {

                public final static byte NA = 0x00;
                public final static byte FILTER_PARAMETERS_1 = 0x01;
                public final static byte FILTER_PARAMETERS_2 = 0x02;
                public final static byte NOT_INCLUDED = 0x03;
                public final static byte FILTER_PARAMETERS_3 = 0x04;
                public final static byte NUMBER_OF_RECORDS = 0x05;
                public final static byte REQUEST_OP_CODE = 0x06;

            }

            public static final class OpCode {

                public final static byte REPORT_STORED_RECORDS = 0x01;
                public final static byte DELETE_STORED_RECORDS = 0x02;
                public final static byte ABORT_OPERATION = 0x03;
                public final static byte REPORT_NUMBER_OF_STORED_RECORDS = 0x04;
                public final static byte NUMBER_OF_STORED_RECORDS_RESPONSE = 0x05;
                public final static byte RESPONSE_CODE = 0x06;

            }

            /**
             * Sequence numbers go low byte first. For example, start 300 (0x012C) is sent as 0x2C,
             * 0x01. Bits above 16 are dropped by the byte casts.
             */
            public static byte[] getRecordsInRangeCommand(int start, int end) {
                //Executing bytes 0x01, 0x04, 0x01, 0x01, 0x00, 0x05, 0x00
                return new byte[]{OpCode.REPORT_STORED_RECORDS, Operator.INCLUSIVE_RANGE, Operand.FILTER_PARAMETERS_1, (byte) (start & 0xFF), (byte) (start >> 8), (byte) (end & 0xFF), (byte) (end >> 8)};
            }

            /**
             * Same layout as the range command, with one bound instead of two.
             */
            public static byte[] getRecordsLessThanOrEqualCommand(int end) {
                return new byte[]{OpCode.REPORT_STORED_RECORDS, Operator.LESS_THAN_OR_EQUAL_TO, Operand.FILTER_PARAMETERS_1, (byte) (end & 0xFF), (byte) (end >> 8)};
            }

            /**
             * Uses operator 0x03, so the parameter, though named end, is the lowest sequence
             * number requested.
             */
            public static byte[] getRecordsGreaterThanOrEqualCommand(int end) {
                return new byte[]{OpCode.REPORT_STORED_RECORDS, Operator.GREATER_THAN_OR_EQUAL_TO, Operand.FILTER_PARAMETERS_1, (byte) (end & 0xFF), (byte) (end >> 8)};
            }

            /**
             * Asks only for the newest stored record; no operand bytes follow the operator.
             */
            public static byte[] getLatestRecordCommand() {
                return new byte[]{OpCode.REPORT_STORED_RECORDS, Operator.LAST_RECORD};
            }
        }

    }

    /**
     * Converts between java.util.Date and the seven-byte year-to-seconds field used by the time,
     * weight, blood pressure and glucose payloads.
     */
    public static final class DateTime {

        public final static String UUID = "2A08";

        /**
         * Field length in bytes; the parsers step their offsets by this same 7.
         */
        public static final int BYTE_SIZE = 7;

        public static void set(Date date, BluetoothGattCharacteristic characteristic) {
            byte[] value = get(date);
            if (value != null) {
                characteristic.setValue(value);
            }
        }

        /**
         * A null date encodes the current time, since the calendar starts at now. Calendar months
         * run 0–11, so one is added, and the year is split low byte first.
         */
        public static byte[] get(Date date) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());

            if (date != null) {
                calendar.setTime(date);
            }

            // [timestamp (uint16 year, uint8 months, uint8 days, uint8 hours, uint8 minutes, uint8 seconds)]
            return new byte[]{
                    (byte) (calendar.get(Calendar.YEAR) & 0xFF),
                    (byte) ((calendar.get(Calendar.YEAR) & 0xFF00) >> 8),
                    (byte) (calendar.get(Calendar.MONTH) + 1),
                    (byte) calendar.get(Calendar.DAY_OF_MONTH),
                    (byte) calendar.get(Calendar.HOUR_OF_DAY),
                    (byte) calendar.get(Calendar.MINUTE),
                    (byte) calendar.get(Calendar.SECOND)
            };
        }

        public static Date parse(final int offset, BluetoothGattCharacteristic characteristic) {
            byte data[] = characteristic.getValue();
            return parse(offset, data);
        }

        /**
         * Decodes seven bytes at offset in the default time zone. An all-zero or unreadable field
         * yields the current time rather than null.
         */
        public static Date parse(final int offset, byte[] data) {
            try {
                boolean hasData = false;
                int index = 0;
                // Stops at the first nonzero byte; only when all seven are zero does hasData stay
                // false.
                while (!hasData && (index < 7)) {
                    hasData = (data[index + offset] != 0);
                    ++index;
                }

                if (hasData) {
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    // The year is rebuilt as low + high × 256. The month moves to Calendar's
                    // 0-based scale and is clamped at 0, so a month byte of 0 gives January
                    // instead of -1.
                    calendar.set(
                            (data[offset] & 0xFF) + (data[offset + 1] & 0xFF) * 256,
                            Math.max(0, (data[offset + 2] & 0xFF) - 1),
                            data[offset + 3] & 0xFF,
                            data[offset + 4] & 0xFF,
                            data[offset + 5] & 0xFF,
                            data[offset + 6] & 0xFF
                    );
                    // getInstance starts from the current instant, so without this the present
                    // millisecond would leak into every parsed time.
                    calendar.set(Calendar.MILLISECOND, 0);
                    return calendar.getTime();
                }

            } catch (IndexOutOfBoundsException | NullPointerException e) {
                Log.error(e);
            }
            // Reached for an all-zero field or after a caught exception; the result is the time of
            // parsing.
            return Calendar.getInstance(Locale.getDefault()).getTime();
        }

    }

    /**
     * Little-endian readers turning GATT fields into BigDecimal values for the parsers above.
     */
    public static class Util {

        /**
         * Integer formats go through getIntValue, which returns null when the field runs past the
         * array. Unboxing that null throws NullPointerException, which is caught here to return
         * null. Float formats skip the length check, so a short array throws
         * ArrayIndexOutOfBoundsException to the caller. Unknown codes give zero.
         */
        public static BigDecimal readBigDecimalFromCharacteristic(byte[] data, int formatType, int offset) {
            try {
                switch (formatType) {
                    case FORMAT_UINT8:
                    case FORMAT_SINT8:
                    case FORMAT_UINT16:
                    case FORMAT_SINT16:
                    case FORMAT_UINT32:
                    case FORMAT_SINT32:
                        int intValue = getIntValue(formatType, offset, data);
                        return new BigDecimal(intValue).stripTrailingZeros();

                    case FORMAT_SFLOAT:
                    case FORMAT_FLOAT:
                        return getBigDecimalValue(formatType, offset, data);
                    default:
                        return new BigDecimal("0").stripTrailingZeros();
                }
            } catch (NullPointerException e) {
                Log.error(e);
                return null;
            }
        }

        public static BigDecimal readBigDecimalFromCharacteristic(BluetoothGattCharacteristic characteristic, int formatType, int offset) {
            return readBigDecimalFromCharacteristic(characteristic, formatType, offset, false);
        }

        public static BigDecimal readBigDecimalFromCharacteristic(BluetoothGattCharacteristic characteristic, int formatType, int offset, boolean reverseBytes) {
            byte[] data = characteristic.getValue();
            return readBigDecimalFromCharacteristic(data, formatType, offset, reverseBytes);
        }

        /**
         * Swaps bytes inside data itself, so the caller's array stays reordered afterwards, and
         * reading the same field again with reverseBytes flips it back. Unknown formats are not
         * reordered.
         */
        public static BigDecimal readBigDecimalFromCharacteristic(byte[] data, int formatType, int offset, boolean reverseBytes) {
            try {
                if (reverseBytes) {
                    switch (formatType) {
                        case FORMAT_UINT16:
                        case FORMAT_SINT16:
                        case FORMAT_SFLOAT: {
                            byte temp = data[offset];
                            data[offset] = data[offset + 1];
                            data[offset + 1] = temp;
                            break;
                        }
                        case FORMAT_UINT32:
                        case FORMAT_SINT32:
                        case FORMAT_FLOAT: {
                            byte temp = data[offset];
                            data[offset] = data[offset + 3];
                            data[offset + 3] = temp;
                            temp = data[offset + 1];
                            data[offset + 1] = data[offset + 2];
                            data[offset + 2] = temp;
                            break;
                        }
                    }
                }
                return readBigDecimalFromCharacteristic(data, formatType, offset);
            } catch (NullPointerException e) {
                Log.error(e);
                return null;
            }
        }

        // bitwise methods for bluetooth
        private static Integer getIntValue(final int formatType, final int offset, final byte[] data) {
            // Length check: for example, UINT32 at offset 3 needs 4 + 3 = 7 bytes, and a six-byte
            // array returns null.
            Integer retval = null;
            if (getTypeLen(formatType) + offset > data.length) {
                return null;
            }
            switch (formatType) {
                case FORMAT_UINT8:
                    retval = unsignedByteToInt(data[offset]);
                    break;

                case FORMAT_UINT16:
                    retval = unsignedBytesToInt(data[offset], data[offset + 1]);
                    break;

                case FORMAT_UINT32:
                    retval = unsignedBytesToInt(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
                    break;

                case FORMAT_SINT8:
                    retval = unsignedToSigned(unsignedByteToInt(data[offset]), 8);
                    break;

                case FORMAT_SINT16:
                    retval = unsignedToSigned(unsignedBytesToInt(data[offset], data[offset + 1]), 16);
                    break;

                case FORMAT_SINT32:
                    retval = unsignedToSigned(unsignedBytesToInt(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]), 32);
                    break;
            }

            return retval;
        }

        /**
         * Returns null for any format other than the two float codes; the caller only passes
         * those.
         */
        private static BigDecimal getBigDecimalValue(final int formatType, final int offset, final byte[] data) {
            BigDecimal retval = null;

            switch (formatType) {

                case FORMAT_SFLOAT:
                    retval = bytesToBigDecimal(data[offset], data[offset + 1]);
                    break;

                case FORMAT_FLOAT:
                    retval = bytesToBigDecimal(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
                    break;

            }

            return retval;
        }

        /**
         * Convert 2 bytes to a SFLOAT big decimal
         */
        private static BigDecimal bytesToBigDecimal(byte mFlt, byte mSflt) {
            // 12-bit signed mantissa from the first byte plus the low nibble of the second. For
            // example, bytes 0x72, 0xF4 give mantissa 0x472 = 1138 and exponent 0xF = -1, so
            // 113.8.
            int mantissa = unsignedToSigned(unsignedByteToInt(mFlt) + ((unsignedByteToInt(mSflt) & 0x0F) << 8), 12);
            int exponent = unsignedToSigned(unsignedByteToInt(mSflt) >> 4, 4);
            return new BigDecimal(mantissa).movePointRight(exponent);
        }

        /**
         * Convert 4 bytes to a FLOAT big decimal
         */
        private static BigDecimal bytesToBigDecimal(byte mFlt, byte mSflt, byte mSflt2, byte mSflt3) {
            // 24-bit signed mantissa from three bytes. The fourth byte is a signed Java byte used
            // directly as a base-10 exponent, so 0x64, 0x00, 0x00, 0xFE give 100 × 10^-2 = 1.00.
            int mantissa = unsignedToSigned(unsignedByteToInt(mFlt) + (unsignedByteToInt(mSflt) << 8) + (unsignedByteToInt(mSflt2) << 16), 24);
            return new BigDecimal(mantissa).movePointRight(mSflt3);
        }

        private static int unsignedBytesToInt(byte b1, byte b2) {
            // Low byte first; for example, 0x2C, 0x01 give 44 + 256 = 300.
            return unsignedByteToInt(b1) + (unsignedByteToInt(b2) << 8);
        }

        private static int unsignedBytesToInt(byte b1, byte b2, byte b3, byte b4) {
            return unsignedByteToInt(b1) + (unsignedByteToInt(b2) << 8) +
                    (unsignedByteToInt(b3) << 16) + (unsignedByteToInt(b4) << 24);
        }

        /**
         * Reads the byte width from the low nibble: 0x11 gives 1, 0x22 gives 2 and 0x14 gives 4.
         */
        private static int getTypeLen(int formatType) {
            return formatType & 0xF;
        }

        private static int unsignedByteToInt(byte b) {
            return b & 0xFF;
        }

        /**
         * Two's-complement sign extension for a bitLength-bit value. For example, 0xFFFE at 16
         * bits has bit 0x8000 set, giving -(0x8000 - 0x7FFE) = -2, while values without the top
         * bit pass through unchanged.
         */
        private static int unsignedToSigned(int unsignedInt, int bitLength) {
            int signedInt;
            int bit = 1 << (bitLength - 1);
            if ((unsignedInt & bit) != 0) {
                signedInt = -1 * (bit - (unsignedInt & (bit - 1)));
            } else {
                signedInt = unsignedInt;
            }
            return signedInt;
        }
    }


}
