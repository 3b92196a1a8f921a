/*
 * Stand-in for the Bluetooth meters, scales, thermometers and oximeters of the device catalogue
 * (assets json/bluetooth.json), of which no machine here has one. One instance is one device: its
 * advertisement, its GATT services, and its side of the device's protocol, answering what the app
 * writes or subscribes to with the bytes the device's controller parses, made from the values a run
 * gives it (e.g. systolic 128, diastolic 82, pulse 70). A link (the Robolectric Bluetooth shadows in
 * the tests) carries its notifications and disconnects to the app.
 */
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class BleDeviceStandIn
{
    /** Carries what the device sends to the app. */
    public interface Link
    {
        void notify(BluetoothGattCharacteristic characteristic, byte[] value);

        void disconnect();
    }

    static final UUID CCC = uuid("2902");
    static final String FORA_SERVICE = "00001523-1212-EFDE-1523-785FEABCD123";
    static final String FORA_CHARACTERISTIC = "00001524-1212-EFDE-1523-785FEABCD123";
    static final String WA_COMMAND = "8A81", WA_PAIRING = "8A82";
    /**
     * With these properties, every characteristic built by the two-argument characteristic() can
     * notify, indicate and take writes, but none can be read. The Bluetooth SIG profiles give each
     * characteristic its own set instead: Heart Rate Measurement (2A37) only notifies, and Battery
     * Level (2A19) must be readable.
     */
    static final int PROPS = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE
            | BluetoothGattCharacteristic.PROPERTY_WRITE;

    public final int peripheralId;
    public final String address;
    public String name;
    /** Whether the operating system has this device paired */
    public boolean bonded;
    /** Whether the person refuses the operating system's request to pair with it ("refuse" among the values) */
    public final boolean refusesPairing;
    public final List<BluetoothGattService> services = new ArrayList<>();

    final Map<String, Number> values;
    final Date timestamp;
    final Date clock = new Date();
    public final byte[] password = {0x11, 0x22, 0x33, 0x44};
    final byte[] random = {0x55, 0x66, 0x77, (byte) 0x88};
    private final Set<String> seen = new HashSet<>();
    private final List<Map.Entry<List<String>, Runnable>> rules = new ArrayList<>();
    private final Map<String, byte[]> advertisedData = new TreeMap<>();
    private String advertisedService;
    private Link link;

    /**
     * @param peripheralId the catalogue ID of the device
     * @param values       the reading, by record field (systolic, diastolic, restingHeartrate, temperature, weight,
     *                     bloodGlucose, spo2, heartRate1..n); "timestamp" (ms) dates it, "length" cuts its packet,
     *                     "uint16" sends heart rates in the 16 bit format, "refuse" refuses pairing
     */
    public BleDeviceStandIn(int peripheralId, Map<String, Number> values)
    {
        this.peripheralId = peripheralId;
        this.values = values;
        this.address = String.format(Locale.US, "00:11:22:33:44:%02X", peripheralId);
        this.timestamp = values.containsKey("timestamp") ? new Date(values.get("timestamp").longValue()) : new Date();
        this.refusesPairing = values.containsKey("refuse");
        build();
    }

    public void attach(Link link)
    {
        this.link = link;
        synchronized (seen)
        {
            seen.clear();
            seen.add(bonded ? "reading" : "pairing");
        }
    }

    /** The raw advertisement: flags, the advertised service, the complete local name, manufacturer data */
    public byte[] advertisement()
    {
        // Builds the advertisement with no cap on its length, unlike a Bluetooth LE device, whose
        // legacy advertisement carries at most 31 bytes. For example, the flags take 3 bytes and
        // the 128 bit service UUID takes 18, so the 11 byte name entry for ACCU-CHEK brings the
        // total to 32.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x01, new byte[]{0x06});
        if (advertisedService != null)
        {
            UUID service = UUID.fromString(advertisedService);
            ByteArrayOutputStream uuid = new ByteArrayOutputStream();
            for (int i = 0; i < 8; i++)
                uuid.write((int) (service.getLeastSignificantBits() >> (8 * i)));
            for (int i = 0; i < 8; i++)
                uuid.write((int) (service.getMostSignificantBits() >> (8 * i)));
            write(out, 0x07, uuid.toByteArray());
        }
        write(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        for (byte[] data : advertisedData.values())
            write(out, 0xFF, data);
        return out.toByteArray();
    }

    /** The app enabled notifications or indications of a characteristic. */
    public void onSubscribed(BluetoothGattCharacteristic characteristic)
    {
        event("sub:" + code(characteristic));
    }

    /** The app wrote a value to a characteristic. */
    public void onWritten(BluetoothGattCharacteristic characteristic, byte[] value)
    {
        String code = code(characteristic);
        if (code.equals(FORA_CHARACTERISTIC))
            foraAnswer(characteristic, value);
        event("write:" + code + ":" + hex(value));
        event("write:" + code + (value.length > 0 ? ":" + hex(new byte[]{value[0]}) : ""));
        event("write:" + code);
    }

    private void event(String event)
    {
        List<Runnable> due = new ArrayList<>();
        synchronized (seen)
        {
            seen.add(event);
            for (int i = 0; i < rules.size(); i++)
            {
                if (seen.containsAll(rules.get(i).getKey()) && seen.add("fired:" + i))
                    due.add(rules.get(i).getValue());
            }
        }
        for (Runnable action : due)
            action.run();
    }

    // - The devices ----------------------------------------------------------

    private void build()
    {
        switch (peripheralId)
        {
            case 1:
            case 3:
                gatt(peripheralId == 1 ? "TEMP" : "RXTEMP", "1809", "2A1C");
                on(send("2A1C", temperature()), bye(), "sub:2A1C");
                break;
            case 2:
                gatt("FORA IR", "1809", "2A1C");
                service(FORA_SERVICE, FORA_CHARACTERISTIC);
                on(send("2A1C", temperature()), "sub:2A1C");
                break;
            case 4:
                gatt("FORA BP", "1810", "2A35");
                service(FORA_SERVICE, FORA_CHARACTERISTIC);
                on(send("2A35", bloodPressure()), "sub:2A35");
                break;
            case 5:
                gatt("FORA GD", "1808", "2A18");
                service(FORA_SERVICE, FORA_CHARACTERISTIC);
                break;
            case 6:
                omron("1810", "2A35", bloodPressure(), false);
                break;
            case 7:
                omron("181D", "2A9D", weightScale(), true);
                break;
            case 8:
            case 9:
                glucose(peripheralId == 8 ? "ACCU-CHEK" : "TRUEMETRIX");
                if (peripheralId == 9)
                {
                    service("00A215BD-9B02-4E5A-9A65-98F1095F4755", "448AF2D8-36A2-42A1-86B5-F51207C36760");
                    on(send("448AF2D8-36A2-42A1-86B5-F51207C36760", new byte[]{0x0b, 0x00}), "write:448AF2D8-36A2-42A1-86B5-F51207C36760:0B");
                    on(send("448AF2D8-36A2-42A1-86B5-F51207C36760", new byte[]{0x07, 0x00}), "write:448AF2D8-36A2-42A1-86B5-F51207C36760:07");
                }
                break;
            case 10:
            case 11:
                welchAllyn("WA-BP", "7809", "8A91");
                break;
            case 12:
                welchAllyn("WA-SC", "7802", "8A21");
                characteristic(services.get(0), "8A22");
                on(bye(), "sub:8A21", "write:" + WA_COMMAND + ":23", "reading");
                break;
            case 13:
                gatt("A&D", "181D", "2A9D");
                characteristic(service("1805", "2A08"), "2A2B");
                BluetoothGattService buffer = new BluetoothGattService(uuid("233BF000-5A34-1B6D-975C-000D5690ABE4"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                characteristic(buffer, "233BF001-5A34-1B6D-975C-000D5690ABE4", PROPS | BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{0x00});
                services.add(buffer);
                on(send("2A9D", bytes(0, u16(v("weight").movePointRight(1)), date(timestamp))), "sub:2A9D");
                on(bye(), "write:233BF001-5A34-1B6D-975C-000D5690ABE4:03");
                break;
            case 14:
                gatt("SCALE", "181D", "2A9D");
                on(send("2A9D", weightScale()), bye(), "sub:2A9D");
                break;
            case 15:
                gatt("BF-SCALE", "FFF0", "FFF4");
                int tenths = v("weight").movePointRight(1).intValue();
                on(send("FFF4", cut(new byte[]{(byte) 0xCF, 0, 0, 0, (byte) (tenths >> 8), (byte) tenths})), "sub:FFF4");
                break;
            case 16:
                name = "ADV-SCALE";
                advertisedService = uuid("FFB0").toString();
                String digits = String.format(Locale.US, "%04d", v("weight").movePointRight(1).intValue());
                advertisedData.put("FFFF", new byte[]{(byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0x01,
                        (byte) Integer.parseInt(digits.substring(0, 2), 16), (byte) Integer.parseInt(digits.substring(2), 16)});
                break;
            case 17:
                gatt("Nonin", "FFC0", "FFC1");
                on(send("FFC1", cut(bytes(0, 0x14, 0, 0, 0, 0, 0, v("spo2").intValue(), 0, v("restingHeartrate").intValue()))), "sub:FFC1");
                break;
            case 18:
                gatt("HRM", "180D", "2A37");
                List<byte[]> beats = new ArrayList<>();
                for (int i = 1; values.containsKey("heartRate" + i); i++)
                    beats.add(values.containsKey("uint16") ? bytes(1, u16(values.get("heartRate" + i)))
                            : new byte[]{0, (byte) values.get("heartRate" + i).intValue()});
                on(send("2A37", beats.toArray(new byte[0][])), "sub:2A37");
                break;
            case 19:
            case 20:
                gatt(peripheralId == 19 ? "MMED-SC" : "MMED-OX", "0000CD00-0000-1000-8000-00805F9B34FB", "CD01");
                for (String channel : new String[]{"CD02", "CD03", "CD04", "CD20"})
                    characteristic(services.get(0), channel);
                byte[] record = peripheralId == 19 ? bytes(0, 0, 0, 0, 0, u16(v("weight").movePointRight(1)))
                        : bytes(0, 0, 0, v("spo2").intValue(), v("restingHeartrate").intValue());
                on(sequence(send("CD01", new byte[]{(byte) 0xaa, 0x55, 0x04, (byte) 0xb1, 0x00}), send("CD04", cut(record))), "write:CD20");
                break;
            case 21:
                gatt("PYLE", "FFF0", "FFF1");
                on(send("FFF1", cut(bytes(0, be16(v("systolic")), be16(v("diastolic")), 0, 0, be16(v("restingHeartrate"))))), bye(), "sub:FFF1");
                break;
            case 22:
                gatt("BPM", "1810", "2A35");
                on(send("2A35", bloodPressure()), bye(), "sub:2A35");
                break;
            default:
                throw new IllegalArgumentException("No stand-in for peripheral " + peripheralId);
        }
    }

    private void omron(String service, String measurement, byte[] reading, boolean afterTimeWrite)
    {
        gatt(peripheralId == 6 ? "OMRON-BP" : "OMRON-SC", service, measurement);
        characteristic(service("1805", "2A2B"), "2A19");
        on(send("2A2B", date(clock)), "sub:" + measurement, "sub:2A19");
        on(send("2A19", new byte[]{100}), "sub:" + measurement, "sub:2A19");
        if (afterTimeWrite)
            on(send(measurement, reading), bye(), "sub:" + measurement, "write:2A2B");
        else
            on(send(measurement, reading), bye(), "sub:" + measurement, "sub:2A19");
    }

    private void glucose(String name)
    {
        gatt(name, "1808", "2A18");
        characteristic(services.get(0), "2A34");
        characteristic(services.get(0), "2A52");
        BluetoothGattService information = new BluetoothGattService(uuid("180A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(information, "2A25", BluetoothGattCharacteristic.PROPERTY_READ).setValue("SN0001".getBytes(StandardCharsets.US_ASCII));
        services.add(information);
        // one stored reading, sequence 1, with its meal context; each request sends it and then the response
        byte[] measurement = cut(bytes(0x1A, u16(1), date(timestamp), sfloat(v("bloodGlucose").movePointLeft(5)), 0x11));
        byte[] context = bytes(0x02, u16(1), v("meal").intValue());
        byte[] done = {0x06, 0x00, 0x01, 0x01};
        on(sequence(send("2A18", measurement), send("2A34", context), send("2A52", done)), "write:2A52:0106");
        on(sequence(send("2A18", measurement), send("2A34", context), send("2A52", done)), "write:2A52:0103010100");
    }

    private void welchAllyn(String name, String service, final String measurement)
    {
        gatt(name, service, measurement);
        characteristic(services.get(0), WA_COMMAND);
        characteristic(services.get(0), WA_PAIRING);
        this.name = (bonded ? "0" : "1") + name;
        // pairing: hand out the password, then the random number to verify against; 0x22 ends it
        on(send(WA_PAIRING, bytes(0xA0, password)), "sub:" + WA_PAIRING, "pairing");
        on(send(WA_PAIRING, bytes(0xA1, random)), "write:" + WA_COMMAND + ":21");
        on(sequence(new Runnable()
        {
            @Override
            public void run()
            {
                setPaired(true);
            }
        }, bye()), "write:" + WA_COMMAND + ":22");
        // reading: the random number once subscribed, the reading once the clock is set
        on(send(WA_PAIRING, bytes(0xA1, random)), "sub:" + WA_PAIRING, "reading");
        // the reading is stamped when it is taken, unless the run gave a time: the scale reads again when it is stale
        Runnable reading = new Runnable()
        {
            @Override
            public void run()
            {
                long time = values.containsKey("timestamp") ? seconds2010() : seconds2010() + (System.currentTimeMillis() - timestamp.getTime()) / 1000;
                send(measurement, cut(peripheralId == 12 ? bytes(0, float32(v("weight")), u32(time))
                        : bytes(0, u16(v("systolic")), u16(v("diastolic")), u16(0), u32(time), u16(v("restingHeartrate"))))).run();
            }
        };
        on(reading, peripheralId == 12 ? send(WA_PAIRING, new byte[]{0x22}) : bye(),
                "sub:" + measurement, "write:" + WA_COMMAND + ":23", "reading");
    }

    /** Switches a Welch Allyn device between its pairing mode (name "1...") and its reading mode ("0..."). */
    public void setPaired(boolean paired)
    {
        bonded = paired;
        if (peripheralId >= 10 && peripheralId <= 12)
            name = (paired ? "0" : "1") + name.substring(1);
    }

    private void foraAnswer(BluetoothGattCharacteristic characteristic, byte[] command)
    {
        byte[] data = new byte[4];
        switch (command[1])
        {
            case 0x23:
            case 0x33:
            case 0x50:
                data = clockBytes(clock);
                break;
            case 0x27:
            case 0x28:
                data = new byte[]{0x01, 0x02, 0x03, command[1]};
                break;
            case 0x2B:
                data = new byte[]{1, 0, 0, 0};
                break;
            case 0x25:
                data = clockBytes(timestamp);
                break;
            case 0x26:
                int mgdl = v("bloodGlucose").intValue();
                data = new byte[]{(byte) mgdl, (byte) (mgdl >> 8), 0, 0};
                break;
        }
        byte[] answer = bytes(0x51, command[1], data, 0xA5, 0);
        int sum = 0;
        for (byte b : answer)
            sum += b & 0xFF;
        answer[7] = (byte) sum;
        send(FORA_CHARACTERISTIC, answer).run();
    }

    // - Building blocks ------------------------------------------------------

    private void gatt(String name, String service, String characteristic)
    {
        this.name = name;
        advertisedService = uuid(service).toString();
        service(service, characteristic);
    }

    private BluetoothGattService service(String service, String characteristic)
    {
        BluetoothGattService gattService = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(gattService, characteristic);
        services.add(gattService);
        return gattService;
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String code)
    {
        return characteristic(service, code, PROPS);
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String code, int properties)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(code), properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Gives the Client Characteristic Configuration descriptor write permission only, whereas
        // the Bluetooth Core Specification makes this descriptor both readable and writable by the
        // client.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void on(Runnable action, String... conditions)
    {
        rules.add(new java.util.AbstractMap.SimpleEntry<>(Arrays.asList(conditions), action));
    }

    private void on(Runnable action, Runnable then, String... conditions)
    {
        on(sequence(action, then), conditions);
    }

    private Runnable send(final String code, final byte[]... packets)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                for (byte[] packet : packets)
                    link.notify(find(code), packet);
            }
        };
    }

    private Runnable bye()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                link.disconnect();
            }
        };
    }

    private static Runnable sequence(final Runnable... steps)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                for (Runnable step : steps)
                    step.run();
            }
        };
    }

    BluetoothGattCharacteristic find(String code)
    {
        for (BluetoothGattService service : services)
        {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(code));
            if (characteristic != null)
                return characteristic;
        }
        throw new IllegalArgumentException(code);
    }

    private BigDecimal v(String key)
    {
        Number value = values.get(key);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private byte[] cut(byte[] packet)
    {
        return values.containsKey("length") ? Arrays.copyOf(packet, values.get("length").intValue()) : packet;
    }

    private byte[] temperature()
    {
        return cut(bytes(0x06, float32(v("temperature")), date(timestamp), 0x02));
    }

    private byte[] bloodPressure()
    {
        BigDecimal map = v("diastolic").multiply(new BigDecimal(2)).add(v("systolic")).divide(new BigDecimal(3), 0, BigDecimal.ROUND_HALF_UP);
        return cut(bytes(0x06, sfloat(v("systolic")), sfloat(v("diastolic")), sfloat(map), date(timestamp), sfloat(v("restingHeartrate"))));
    }

    private byte[] weightScale()
    {
        return cut(bytes(0x02, u16(v("weight").multiply(new BigDecimal(200))), date(timestamp)));
    }

    private long seconds2010()
    {
        Calendar calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2010, Calendar.JANUARY, 1);
        return (timestamp.getTime() - calendar.getTimeInMillis()) / 1000;
    }

    static UUID uuid(String code)
    {
        return UUID.fromString(code.length() == 4 ? "0000" + code + "-0000-1000-8000-00805F9B34FB" : code);
    }

    static String code(BluetoothGattCharacteristic characteristic)
    {
        String uuid = characteristic.getUuid().toString().toUpperCase(Locale.US);
        return uuid.endsWith("-0000-1000-8000-00805F9B34FB") && uuid.startsWith("0000") && !uuid.startsWith("0000CD00")
                ? uuid.substring(4, 8) : uuid;
    }

    static String hex(byte[] value)
    {
        StringBuilder out = new StringBuilder();
        for (byte b : value)
            out.append(String.format("%02X", b));
        return out.toString();
    }

    private static void write(ByteArrayOutputStream out, int type, byte[] data)
    {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    /** Concatenates ints (one byte each) and byte arrays */
    static byte[] bytes(Object... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts)
        {
            if (part instanceof byte[])
                out.write((byte[]) part, 0, ((byte[]) part).length);
            else
                out.write(((Number) part).intValue());
        }
        return out.toByteArray();
    }

    static byte[] u16(Number value)
    {
        int v = value.intValue();
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    static byte[] be16(Number value)
    {
        int v = value.intValue();
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    static byte[] u32(long v)
    {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** IEEE 11073 16 bit float: 12 bit mantissa, 4 bit exponent */
    static byte[] sfloat(BigDecimal value)
    {
        BigDecimal stripped = value.stripTrailingZeros();
        int mantissa = stripped.unscaledValue().intValue();
        int exponent = -stripped.scale();
        return new byte[]{(byte) mantissa, (byte) (((mantissa >> 8) & 0x0F) | ((exponent & 0x0F) << 4))};
    }

    /** IEEE 11073 32 bit float: 24 bit mantissa, 8 bit exponent */
    static byte[] float32(BigDecimal value)
    {
        BigDecimal stripped = value.stripTrailingZeros();
        int mantissa = stripped.unscaledValue().intValue();
        return new byte[]{(byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16), (byte) -stripped.scale()};
    }

    /** Date time: year (uint16), month, day, hours, minutes, seconds */
    static byte[] date(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return bytes(u16(c.get(Calendar.YEAR)), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** The ForaCare clock: month and day, years since 2000, minutes, hours */
    static byte[] clockBytes(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int month = c.get(Calendar.MONTH) + 1;
        return new byte[]{(byte) (((month & 0x07) << 5) | c.get(Calendar.DAY_OF_MONTH)),
                (byte) (((c.get(Calendar.YEAR) - 2000) << 1) | ((month & 0x08) >> 3)),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.HOUR_OF_DAY)};
    }
}
