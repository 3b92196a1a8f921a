/*
 * Reads measurements from a peripheral that must first be verified through a challenge on a pair
 * of custom characteristics. On connection it sets up indications on the measurement
 * characteristic and, in parallel, on the pairing read characteristic. The first indication from
 * the pairing characteristic supplies random bytes, which are XORed with a password derived from
 * session data and written back. Once both are ready, a time offset is written and the measurement
 * indications pass through the shared filter, parse and filter steps. Indications are enabled
 * through this class's own setupRxIndication, which writes the descriptor itself.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.Arrays;
import java.util.UUID;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;

abstract class RxBleWelchAllynReadingController extends RxBleController {

    /**
     * Characteristic whose indications carry the challenge; the first byte of each value is
     * stripped before use.
     */
    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ = "00008A82-0000-1000-8000-00805F9B34FB";
    /**
     * Both the verification bytes and the time offset are written to this characteristic.
     */
    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE = "00008A81-0000-1000-8000-00805F9B34FB";

    /**
     * zip waits until the measurement indication stream exists and the verification write has
     * emitted, then drops the write result. The time offset is written next. Only after that write
     * emits is the measurement stream subscribed and fed to the filters and parseRecord. No
     * reading timeout is applied here; the stream ends on error, on completion or when
     * disconnectSubject emits.
     */
    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {

        return connectRxGatt(device, false)
                .flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(final RxBleConnection connection) {

                        return Observable.zip(
                                registerForMeasurement(device, connection),
                                doPairing(device, connection),
                                new Func2<Observable<byte[]>, byte[], Observable<byte[]>>() {

                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> observable, byte[] ignore) {
                                        return observable;
                                    }
                                })
                                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {

                                    @Override
                                    public Observable<byte[]> call(final Observable<byte[]> observable) {

                                        return writeTime(device, connection)
                                                .flatMap(new Func1<byte[], Observable<byte[]>>() {

                                                    @Override
                                                    public Observable<byte[]> call(byte[] ignore) {

                                                        return observable;
                                                    }
                                                });
                                    }
                                });
                    }
                })
                .filter(new Func1<byte[], Boolean>() {

                    @Override
                    public Boolean call(byte[] bytes) {

                        return isValidBytes(bytes);
                    }
                })
                .map(new Func1<byte[], Record>() {

                    @Override
                    public Record call(byte[] readingBytes) {

                        return parseRecord(readingBytes);
                    }
                })
                .filter(new Func1<Record, Boolean>() {

                    @Override
                    public Boolean call(Record record) {

                        return isValidRecord(record);
                    }
                })
                .takeUntil(disconnectSubject);
    }

    /**
     * Both checks must pass, and the name check runs only when the inherited check succeeds.
     */
    @Override
    protected boolean isCorrectPeripheral(@NonNull RxBleDevice device, @NonNull byte[] scanResponse) {

        // additionally require the device identifier to start with "0"
        return super.isCorrectPeripheral(device, scanResponse) && device.getName().startsWith("0");
    }

    /**
     * Enables indications on the pairing read characteristic, then answers the challenge carried
     * by their values; emits the result of the verification write.
     */
    private Observable<byte[]> doPairing(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return setupRxIndication(connectedDevice, conn, WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ)
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {

                        return sendVerification(connectedDevice, conn, observable);
                    }
                });
    }

    /**
     * Writes the time offset to the pairing write characteristic through the UUID-string overload
     * of writeRxCharacteristic.
     */
    private Observable<byte[]> writeTime(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return writeRxCharacteristic(connectedDevice, conn, WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, BaseWelchAllynController.getTimeOffset());
    }

    /**
     * The password side is a single Observable.just value, so zip yields at most one verification,
     * built from the first challenge. That verification is written to the pairing write
     * characteristic.
     */
    private Observable<byte[]> sendVerification(final RxBleDevice connectedDevice, final RxBleConnection conn, Observable<byte[]> observable) {

        return Observable.zip(
                getRandomNumber(observable),
                getPasswordFromSession(connectedDevice),
                new Func2<byte[], byte[], WelchAllynVerification>() {

                    @Override
                    public WelchAllynVerification call(byte[] randomNumber, byte[] password) {

                        return new WelchAllynVerification(randomNumber, password);
                    }
                })
                .flatMap(new Func1<WelchAllynVerification, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(WelchAllynVerification verification) {

                        return writeRxCharacteristic(connectedDevice, conn, WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, verification.getVerificationData());
                    }
                });
    }

    /**
     * Drops the first byte of each indicated value, so a 5-byte value yields 4 bytes. An empty
     * value makes copyOfRange throw, because its start index 1 exceeds the end index 0, and that
     * error travels down the pairing chain.
     */
    private Observable<byte[]> getRandomNumber(Observable<byte[]> observable) {

        return observable.flatMap(new Func1<byte[], Observable<byte[]>>() {

            @Override
            public Observable<byte[]> call(byte[] value) {

                return Observable.just(Arrays.copyOfRange(value, 1, value.length));
            }
        })
                .doOnNext(new Action1<byte[]>() {

                    @Override
                    public void call(byte[] value) {

                        Log.info("Got random number");
                        Log.info(value);
                    }
                });
    }

    /**
     * In COMPAT mode RxAndroidBle does not write the client configuration descriptor itself. This
     * inner stream therefore writes ENABLE_INDICATION_VALUE to the descriptor with 16-bit code
     * 2902. zip pairs notification values with the descriptor-write result by position, passing on
     * the notification bytes and dropping the write result. characteristicUUID must be a full UUID
     * string that UUID.fromString accepts.
     */
    @Override
    Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice connectedDevice, final RxBleConnection conn, final String characteristicUUID) {

        return findRxCharacteristic(conn, UUID.fromString(characteristicUUID))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {

                            @SuppressWarnings("unchecked")
                            @Override
                            public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic characteristic) {

                                return conn.setupNotification(characteristic, NotificationSetupMode.COMPAT)
                                        .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {

                                            @Override
                                            public Observable<byte[]> call(final Observable<byte[]> observable) {

                                                final BluetoothGattDescriptor descriptor =
                                                        characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid());

                                                // set up notification listener then write descriptor to enable indications
                                                return Observable.zip(
                                                        getNotificationFromObservable(connectedDevice, conn, characteristic, observable),
                                                        writeRxDescriptor(connectedDevice, conn, descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE),
                                                        new Func2<byte[], byte[], byte[]>() {

                                                            @Override
                                                            public byte[] call(byte[] bytes, byte[] ignore) {

                                                                return bytes;
                                                            }
                                                        });
                                            }
                                        });
                            }
                        }
                );
    }

    /**
     * Passes the peripheral's characteristic as a string from toString, which setupRxIndication
     * parses back with UUID.fromString.
     */
    private Observable<Observable<byte[]>> registerForMeasurement(RxBleDevice connectedDevice, RxBleConnection conn) {

        return setupRxIndication(connectedDevice, conn, bluetoothPeripheral.getCharacteristic().toString());
    }

    /**
     * Observable.just takes an already computed value, so getPasswordFromSessionData runs when
     * this method is called, not when the observable is subscribed.
     */
    private Observable<byte[]> getPasswordFromSession(RxBleDevice connectedDevice) {

        return Observable.just(BaseWelchAllynController.getPasswordFromSessionData(bluetoothPeripheral, connectedDevice))
                .doOnNext(new Action1<byte[]>() {

                    @Override
                    public void call(byte[] password) {

                        Log.info("Password from session");
                        Log.info(password);
                    }
                });
    }

    /**
     * Holds one challenge and password pair. Both arrays need at least four bytes, or
     * getVerificationData throws ArrayIndexOutOfBoundsException.
     */
    private class WelchAllynVerification {

        private byte[] password;

        private byte[] randomNumber;

        WelchAllynVerification(byte[] randomNumber, byte[] password) {

            this.password = password;
            this.randomNumber = randomNumber;
        }

        /**
         * Builds a 5-byte answer: a fixed 0x20 lead byte followed by the first four challenge
         * bytes XORed pairwise with the password. For example, challenge 12 34 56 78 and password
         * 0F 0F 0F 0F give 20 1D 3B 59 77. Bytes beyond the fourth are ignored.
         */
        byte[] getVerificationData() {

            final byte[] verificationBytes = new byte[5];

            verificationBytes[0] = 0x20;
            verificationBytes[1] = (byte) (randomNumber[0] ^ password[0]);
            verificationBytes[2] = (byte) (randomNumber[1] ^ password[1]);
            verificationBytes[3] = (byte) (randomNumber[2] ^ password[2]);
            verificationBytes[4] = (byte) (randomNumber[3] ^ password[3]);

            return verificationBytes;
        }
    }

    /**
     * Marks this controller, and the blood-pressure subclass that extends it, as a reading one.
     */
    @Override
    protected ControllerMode operation() {

       return ControllerMode.READ;
    }
}
