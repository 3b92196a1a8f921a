package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.s;
import com.polidea.rxandroidble.y;
import com.polidea.rxandroidble.z;
import com.belnovel.mobile.record.Record;

import java.util.Arrays;
import java.util.UUID;

import rx.b.b_2;
import rx.b.g;
import rx.b.h;
import rx.e_2;

abstract class RxBleWelchAllynReadingController extends RxBleController {

    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ = "00008A82-0000-1000-8000-00805F9B34FB";
    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE = "00008A81-0000-1000-8000-00805F9B34FB";

    @Override
    e_2<Record> prepareRxConnection(final z device) {

        return connectRxGatt(device, false)
                .c(new g<y, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(final y connection) {

                        return e_2.a(
                                registerForMeasurement(device, connection),
                                doPairing(device, connection),
                                new h<e_2<byte[]>, byte[], e_2<byte[]>>() {

                                    @Override
                                    public e_2<byte[]> call(e_2<byte[]> observable, byte[] ignore) {
                                        return observable;
                                    }
                                })
                                .c(new g<e_2<byte[]>, e_2<byte[]>>() {

                                    @Override
                                    public e_2<byte[]> call(final e_2<byte[]> observable) {

                                        return writeTime(device, connection)
                                                .c(new g<byte[], e_2<byte[]>>() {

                                                    @Override
                                                    public e_2<byte[]> call(byte[] ignore) {

                                                        return observable;
                                                    }
                                                });
                                    }
                                });
                    }
                })
                .b(new g<byte[], Boolean>() {

                    @Override
                    public Boolean call(byte[] bytes) {

                        return isValidBytes(bytes);
                    }
                })
                .d(new g<byte[], Record>() {

                    @Override
                    public Record call(byte[] readingBytes) {

                        return parseRecord(readingBytes);
                    }
                })
                .b(new g<Record, Boolean>() {

                    @Override
                    public Boolean call(Record record) {

                        return isValidRecord(record);
                    }
                })
                .f(disconnectSubject);
    }

    @Override
    protected boolean isCorrectPeripheral(@NonNull z device, @NonNull byte[] scanResponse) {

        // additionally require the device identifier to start with "0"
        return super.isCorrectPeripheral(device, scanResponse) && device.b().startsWith("0");
    }

    private e_2<byte[]> doPairing(final z connectedDevice, final y conn) {

        return setupRxIndication(connectedDevice, conn, WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ)
                .c(new g<e_2<byte[]>, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(e_2<byte[]> observable) {

                        return sendVerification(connectedDevice, conn, observable);
                    }
                });
    }

    private e_2<byte[]> writeTime(final z connectedDevice, final y conn) {

        return writeRxCharacteristic(connectedDevice, conn, WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, BaseWelchAllynController.getTimeOffset());
    }

    private e_2<byte[]> sendVerification(final z connectedDevice, final y conn, e_2<byte[]> observable) {

        return e_2.a(
                getRandomNumber(observable),
                getPasswordFromSession(connectedDevice),
                new h<byte[], byte[], WelchAllynVerification>() {

                    @Override
                    public WelchAllynVerification call(byte[] randomNumber, byte[] password) {

                        return new WelchAllynVerification(randomNumber, password);
                    }
                })
                .c(new g<WelchAllynVerification, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(WelchAllynVerification verification) {

                        return writeRxCharacteristic(connectedDevice, conn, WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, verification.getVerificationData());
                    }
                });
    }

    private e_2<byte[]> getRandomNumber(e_2<byte[]> observable) {

        return observable.c(new g<byte[], e_2<byte[]>>() {

            @Override
            public e_2<byte[]> call(byte[] value) {

                return e_2.b(Arrays.copyOfRange(value, 1, value.length));
            }
        })
                .b(new b_2<byte[]>() {

                    @Override
                    public void call(byte[] value) {

                        Log.b("Got random number");
                        Log.b(value);
                    }
                });
    }

    @Override
    e_2<e_2<byte[]>> setupRxIndication(final z connectedDevice, final y conn, final String characteristicUUID) {

        return findRxCharacteristic(conn, UUID.fromString(characteristicUUID))
                .c(new g<BluetoothGattCharacteristic, e_2<e_2<byte[]>>>() {

                            @SuppressWarnings("unchecked")
                            @Override
                            public e_2<e_2<byte[]>> call(final BluetoothGattCharacteristic characteristic) {

                                return conn.a(characteristic, s.COMPAT)
                                        .d(new g<e_2<byte[]>, e_2<byte[]>>() {

                                            @Override
                                            public e_2<byte[]> call(final e_2<byte[]> observable) {

                                                final BluetoothGattDescriptor descriptor =
                                                        characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid());

                                                // set up notification listener then write descriptor to enable indications
                                                return e_2.a(
                                                        getNotificationFromObservable(connectedDevice, conn, characteristic, observable),
                                                        writeRxDescriptor(connectedDevice, conn, descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE),
                                                        new h<byte[], byte[], byte[]>() {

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

    private e_2<e_2<byte[]>> registerForMeasurement(z connectedDevice, y conn) {

        return setupRxIndication(connectedDevice, conn, bluetoothPeripheral.getCharacteristic().toString());
    }

    private e_2<byte[]> getPasswordFromSession(z connectedDevice) {

        return e_2.b(BaseWelchAllynController.getPasswordFromSessionData(bluetoothPeripheral, connectedDevice))
                .b(new b_2<byte[]>() {

                    @Override
                    public void call(byte[] password) {

                        Log.b("Password from session");
                        Log.b(password);
                    }
                });
    }

    private class WelchAllynVerification {

        private byte[] password;

        private byte[] randomNumber;

        WelchAllynVerification(byte[] password, byte[] randomNumber) {

            this.password = password;
            this.randomNumber = randomNumber;
        }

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

    @Override
    protected ControllerMode operation() {

       return ControllerMode.READ;
    }
}
