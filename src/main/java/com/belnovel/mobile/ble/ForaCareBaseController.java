/*
 * Holds the protocol pieces shared by these device controllers: custom service and characteristic
 * UUIDs, 8-byte command frames, payload offsets and the step names the reading controllers log.
 * Static helpers pack the current local time into a clock-write frame and decode a clock response
 * or a reading's time stamp into epoch milliseconds. Another helper fills in a frame's checksum
 * byte. Clock packing and clock decoding share one bit layout over bytes 2 to 5, so any change to
 * one must be matched in the other.
 */
package com.belnovel.mobile.ble;

import com.belnovel.util.ByteUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

class ForaCareBaseController {
    /**
     * These are the positions of the four payload bytes, and the clock helpers below use the same
     * indices as literals.
     */
    static final int DATA_BYTE0_INDEX = 2;
    static final int DATA_BYTE1_INDEX = 3;
    static final int DATA_BYTE2_INDEX = 4;
    static final int DATA_BYTE3_INDEX = 5;
    static final int CHECKSUM_INDEX = 7;
    static final String FORACARE_CUSTOM_SERVICE = "00001523-1212-EFDE-1523-785FEABCD123";
    static final String FORACARE_CUSTOM_CHARACTERISTIC = "00001524-1212-EFDE-1523-785FEABCD123";
    /**
     * Largest gap allowed between the reading time and the device clock, which is one minute.
     */
    static final int MAX_AGE_FOR_GOOD_READING_MS = 60 * 1000;
    static final int CLOCK_BASE_YEAR = 2000;
    static final int BLOOD_PRESSURE_DATE_OFFSET = 7;
    static final int TEMPERATURE_DATETIME_OFFSET = 5;
    /**
     * This is the exact frame length, and clock responses of any other length are not decoded.
     */
    static final int CUSTOM_CONFIGURATION_DATA_LENGTH = 8;
    static final byte[] READ_CLOCK_TIME = {(byte) 0x51, (byte) 0x23, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xA3, (byte) 0x17};
    static final byte[] WRITE_CLOCK_TIME = {(byte) 0x51, (byte) 0x33, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xA3, (byte) 0x00};
    static final byte[] SHUTOFF_PERIPHERAL = {(byte) 0x51, (byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xA3, (byte) 0x44};
    static final byte[] READ_MEASUREMENT_DATE_TIME = {(byte) 0x51, (byte) 0x25, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xA3, (byte) 0x00};
    static final byte[] READ_MEASUREMENT_GLUCOSE = {(byte) 0x51, (byte) 0x26, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xA3, (byte) 0x00};
    static final byte[] READ_NUMBER_OF_MEASUREMENTS = {(byte) 0x51, (byte) 0x2B, 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xA3, (byte) 0x1F};
    static final byte[] READ_SERIAL_NUMBER0 = {(byte) 0x51, (byte) 0x28, 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xA3, (byte) 0x1C};
    static final byte[] READ_SERIAL_NUMBER1 = {(byte) 0x51, (byte) 0x27, 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xA3, (byte) 0x1B};

    static byte[] setWriteClockData(byte[] dataBytes) {
        Calendar cal = new GregorianCalendar();
        // Byte 2 holds the low three bits of the 1-based month in bits 7-5 and the day in bits
        // 4-0, so month 10 (binary 1010) and day 14 give (2 << 5) + 14 = 78.
        dataBytes[2] = (byte) ((((cal.get(Calendar.MONTH) + 1) & 0x07) << 5) +
                (cal.get(Calendar.DAY_OF_MONTH) & 0x1F));
        // Byte 3 holds the years since 2000 shifted left one, plus month bit 3 in bit 0, which is
        // 1 for month 10.
        dataBytes[3] = (byte) (((cal.get(Calendar.YEAR) - CLOCK_BASE_YEAR) << 1) +
                (((cal.get(Calendar.MONTH) + 1) & 0x08) >> 3));
        dataBytes[4] = (byte) (cal.get(Calendar.MINUTE));
        // HOUR runs from 0 to 11, so adding 12 in the afternoon gives a 24-hour value, turning 3
        // PM into 15.
        dataBytes[5] = (byte) ((cal.get(Calendar.AM_PM) == 1 ? 12 : 0) + cal.get(Calendar.HOUR));
        return dataBytes;
    }

    static long calculateReadingTimeMs(byte[] data, int startIndex) {
        Calendar readingTime = new GregorianCalendar();
        readingTime.clear();
        // The year is little-endian in the first two bytes (0xD0, 0x07 gives 7 * 256 + 208 =
        // 2000), followed by the 1-based month made 0-based, then the day, hour and minute, with
        // seconds set to zero.
        readingTime.set(ByteUtils.toUnsignedInt(data[startIndex + 1]) * 0x0100 + ByteUtils.toUnsignedInt(data[startIndex]),
                ByteUtils.toUnsignedInt(data[startIndex + 2]) - 1,
                ByteUtils.toUnsignedInt(data[startIndex + 3]),
                ByteUtils.toUnsignedInt(data[startIndex + 4]),
                ByteUtils.toUnsignedInt(data[startIndex + 5]),
                0);
        return readingTime.getTimeInMillis();
    }

    static long calculateClockTimeMs(byte[] data) {
        Calendar calendar = createClockCalendar(data);
        return calendar.getTimeInMillis();
    }

    static Calendar createClockCalendar(byte[] data) {
        Calendar clock = new GregorianCalendar();
        clock.clear();
        // Any other length leaves the calendar cleared, so the result is the epoch origin in the
        // default time zone.
        if (data.length == ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
            // This reverses setWriteClockData: byte 2 = 78 with the low bit of byte 3 set gives
            // month 8 + 2 = 10, stored 0-based as 9, and day 78 & 0x1F = 14, while hour and minute
            // are masked to five and six bits.
            clock.set(CLOCK_BASE_YEAR + (ByteUtils.toUnsignedInt(data[3]) >> 1),
                    ((ByteUtils.toUnsignedInt(data[3]) & 1) << 3) + (ByteUtils.toUnsignedInt(data[2]) >> 5) - 1,
                    ByteUtils.toUnsignedInt(data[2]) & 0x1F,
                    ByteUtils.toUnsignedInt(data[5]) & 0x1F,
                    ByteUtils.toUnsignedInt(data[4]) & 0x3F,
                    0);
        }
        return clock;
    }

    static byte[] setCheckSum(byte[] data) {
        // Arrays shorter than two bytes come back unchanged.
        if (data.length < 2) return data;
        // The last byte is zeroed first so that an old checksum stays out of the sum.
        data[data.length - 1] = 0;
        int checkSum = 0;
        for (byte databyte : data) {
            checkSum += databyte & 0xff;
        }
        // The array is changed in place, and only the low 8 bits of the unsigned sum are stored,
        // so a sum of 300 becomes 44.
        data[CHECKSUM_INDEX] = (byte) (checkSum);
        return data;
    }

    /**
     * Steps of the reading controllers, where each text equals its constant name and is the value
     * that gets logged.
     */
    protected enum BelnovelBluetoothForaCareReadingControllerStates {
        LISTEN_FOR_READING_NOTIFICATION_RECEIVED("LISTEN_FOR_READING_NOTIFICATION_RECEIVED"),
        LISTEN_FOR_READING("LISTEN_FOR_READING"),
        SEND_CUSTOM_INDICATION_COMMAND("SEND_CUSTOM_INDICATION_COMMAND"),
        SEND_WRITE_CLOCK_TIME_REQUEST("SEND_WRITE_CLOCK_TIME_REQUEST"),
        SEND_READ_CLOCK_TIME_REQUEST("SEND_READ_CLOCK_TIME_REQUEST"),
        LISTEN_FOR_CLOCK_TIME("LISTEN_FOR_CLOCK_TIME"),
        SEND_SERIAL_NUMBER0_REQUEST("SEND_SERIAL_NUMBER0_REQUEST"),
        LISTEN_FOR_SERIAL_NUMBER0("LISTEN_FOR_SERIAL_NUMBER0"),
        SEND_SERIAL_NUMBER1_REQUEST("SEND_SERIAL_NUMBER1_REQUEST"),
        LISTEN_FOR_SERIAL_NUMBER1("LISTEN_FOR_SERIAL_NUMBER1"),
        SEND_NUMBER_OF_MEASUREMENTS_REQUEST("SEND_NUMBER_OF_MEASUREMENTS_REQUEST"),
        LISTEN_FOR_NUMBER_OF_MEASUREMENTS("LISTEN_FOR_NUMBER_OF_MEASUREMENTS"),
        SEND_READ_MEASUREMENT_DATE_TIME("SEND_READ_MEASUREMENT_DATE_TIME"),
        LISTEN_FOR_MEASUREMENT_DATE_TIME("LISTEN_FOR_MEASUREMENT_DATE_TIME"),
        SEND_READ_MEASUREMENT_RESULT("SEND_READ_MEASUREMENT_RESULT"),
        LISTEN_FOR_MEASUREMENT_RESULT("LISTEN_FOR_MEASUREMENT_RESULT"),
        SEND_SHUTOFF_PERIPHERAL_REQUEST("SEND_SHUTOFF_PERIPHERAL_REQUEST"),
        LISTEN_FOR_SHUTOFF_PERIPHERAL_REQUEST("LISTEN_FOR_SHUTOFF_PERIPHERAL_REQUEST"),
        DONE("DONE");
        String text;

        BelnovelBluetoothForaCareReadingControllerStates(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }
    }
}
