/*
 * Pairs with a Welch Allyn device over GATT, then writes a time offset and a disconnect command,
 * emitting no records. After connecting, indications are enabled on the pairing characteristic and
 * on the peripheral's configured characteristic. The pairing notifications supply a password
 * (prefix 0xA0) and a random number (prefix 0xA1). These are combined into a verification code
 * that is written back before the time and disconnect writes. The password is also stored as
 * session data under the device's MAC address. The chain stops when disconnectSubject emits or the
 * reading timeout passes.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

class RxBleWelchAllynScanningController extends RxBleScanningController{

    /**
     * A name is accepted only if the superclass accepts it and it begins with "1"; because of the
     * short-circuit, startsWith runs only on names the superclass already accepted.
     */
    @Override
    protected boolean isCorrectName(String name) {
        return super.isCorrectName(name) && name.startsWith("1");
    }

    /**
     * Each flatMap starts the next step only after the previous one emits, so the order is
     * pairing, time write, disconnect write. The last flatMap maps to an empty Observable, so no
     * Record is ever emitted.
     */
    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMap(new Func1<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> call(final RxBleConnection connection) {
                return doPairing(device, connection)
                        .flatMap(new Func1<byte[], Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(byte[] bytes) {
                                return writeTime(device, connection);
                            }
                        })
                        .flatMap(new Func1<byte[], Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(byte[] bytes) {
                                return writeDisconnect(device, connection);
                            }
                        })
                        .flatMap(new Func1<byte[], Observable<Record>>() {
                            @Override
                            public Observable<Record> call(byte[] bytes) {
                                return Observable.empty();
                            }
                        })
                        .takeUntil(disconnectSubject)
                        .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
            }
        });
    }

    /**
     * Waits for both indication setups, derives the verification code from the pairing
     * notifications, and writes it to the pairing write characteristic; the emitted value is that
     * write's result.
     */
    private Observable<byte[]> doPairing(final RxBleDevice device, final RxBleConnection connection) {
        return setupIndications(device, connection)
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> call(Observable<byte[]> pairing) {
                return getVerificationCode(device, connection, pairing)
                        .flatMap(new Func1<byte[], Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(byte[] code) {
                                return writeRxCharacteristic(device, connection, RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, code);
                            }
                        });
            }
        });
    }

    /**
     * The zip emits only after both setups have emitted, and passes on the pairing stream; the
     * stream from the configured characteristic is set up but dropped.
     */
    Observable<Observable<byte[]>> setupIndications(final RxBleDevice device, final RxBleConnection connection) {
        return Observable.zip(setupPairIndication(device, connection),
                setupRxIndication(device, connection,
                        bluetoothPeripheral.getCharacteristic().toString() ),
                new Func2<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> pair, Observable<byte[]> ignore ) {
                        return pair;
                    }
                });

    }


    /**
     * Notifications are set up in COMPAT mode, in which RxAndroidBle does not write the Client
     * Characteristic Configuration descriptor (UUID 0x2902) itself, so the map below writes
     * ENABLE_INDICATION_VALUE to it explicitly.
     */
    Observable<Observable<byte[]>> setupPairIndication(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, UUID.fromString(RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic characteristic) {
                        return connection.setupNotification(characteristic, NotificationSetupMode.COMPAT)
                                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> notificationObservable) {
                                        BluetoothGattDescriptor clientCharacteristicConfig = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid());
                                        // Zipping ties the descriptor write to subscription of the
                                        // returned stream; only the notification value passes on
                                        // and the write result is discarded.
                                        return Observable.zip(getNotificationFromObservable(device, connection, characteristic, notificationObservable),
                                                writeRxDescriptor(device, connection, clientCharacteristicConfig, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE),
                                                new Func2<byte[], byte[], byte[]>() {
                                                    @Override
                                                    public byte[] call(byte[] pairingNotification, byte[] ignore) {
                                                        return pairingNotification;
                                                    }
                                                });

                                    }
                                });

                    }
                });
    }

    // region pairing
    private Observable<byte[]> getVerificationCode(final RxBleDevice device, final RxBleConnection connection, final Observable<byte[]> pairing) {
        // For each password, the next random-number notification is zipped with the account-ID
        // write, so the code is built only after both have emitted, using the password captured
        // here.
        return getPassword(pairing)
                .flatMap(new Func1<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(final byte[] password) {
                        return Observable.zip(getRandomNumber(pairing), writeAccountID(device, connection), new Func2<byte[], byte[], byte[]>() {
                            @Override
                            public byte[] call(byte[] random, byte[] ignore) {
                                return createVerificationCode(password, random);
                            }
                        });
                    }
                });
    }

    private Observable<byte[]> getPassword(final Observable<byte[]> notifications) {
        return notifications
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] notification) {
                        // Keeps notifications whose first byte is 0xA0; each notification needs at
                        // least one byte, or notification[0] throws.
                        return (byte) 0xA0 == notification[0];
                    }
                })
                .map(new Func1<byte[], byte[]>() {
                    @Override
                    public byte[] call(byte[] notification) {
                        // Strips the prefix byte, e.g. A0 11 22 33 44 becomes 11 22 33 44.
                        return Arrays.copyOfRange(notification, 1, notification.length);
                    }
                })
                .doOnNext(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] notification) {
                        ConcurrentHashMap<String, Object> credentials = new ConcurrentHashMap<>();
                        credentials.put("password", notification);
                        // The password is put in a new map under "password" and handed to the
                        // peripheral keyed by the device's MAC address.
                        getBluetoothPeripheral().setSessionData(bluetoothDevice.getMacAddress(), credentials);
                    }
                });
    }

    private Observable<byte[]> getRandomNumber(final Observable<byte[]> notifications) {
        return notifications
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] notification) {
                        // Same filtering as getPassword but for prefix 0xA1; this value is not
                        // stored.
                        return (byte) 0xA1 == notification[0];
                    }
                })
                .map(new Func1<byte[], byte[]>() {
                    @Override
                    public byte[] call(byte[] notification) {
                        return Arrays.copyOfRange(notification, 1, notification.length);
                    }
                });
    }

    private Observable<byte[]> writeAccountID(final RxBleDevice device, final RxBleConnection connection) {
        // Writes a fixed five-byte account ID to the pairing write characteristic while
        // getVerificationCode waits for the random number.
        return writeRxCharacteristic(device, connection, RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, new byte[] { (byte) 0x21, (byte) 0xBA, (byte) 0x43, (byte) 0xDC, (byte) 0x65 });
    }

    /**
     * Builds a five-byte code: 0x20, then the first four bytes of random XORed with the first four
     * of password, e.g. 0x0F ^ 0xF0 gives 0xFF. Both arrays need at least four bytes; extra bytes
     * are ignored.
     */
    private byte[] createVerificationCode(byte[] password, byte[] random) {
        byte[] code = new byte[5];
        code[0] = (byte) 0x20;
        code[1] = (byte) (random[0] ^ password[0]);
        code[2] = (byte) (random[1] ^ password[1]);
        code[3] = (byte) (random[2] ^ password[2]);
        code[4] = (byte) (random[3] ^ password[3]);

        return code;
    }

    private Observable<byte[]> writeTime(final RxBleDevice device, final RxBleConnection connection) {
        // Runs only after the verification code write has emitted, and sends getTimeOffset() to
        // the same pairing write characteristic.
        return writeRxCharacteristic(device,
                connection,
                RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE,
                BaseWelchAllynController.getTimeOffset());
    }

    private Observable<byte[]> writeDisconnect(final RxBleDevice device, final RxBleConnection connection) {
        // Writes the single byte 0x22; takeUntil lets disconnectSubject end this write early too.
        return writeRxCharacteristic(device, connection, RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, new byte[]{ (byte) 0x22 })
                .takeUntil(disconnectSubject);
    }

    //endregion

    @Override
    Record parseRecord(byte[] value) {
        return null;
    }
}
