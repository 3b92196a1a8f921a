package com.belnovel.mobile.ble;

public final class R {
    public static final class string {
        public static final int error_code_cancelled = 0x7f0c0064;
        public static final int BluetoothTurnedOff = 0x7f0c0006;
        public static final int CommunicationFailure = 0x7f0c0007;
        public static final int ConnectionFailure = 0x7f0c0008;
        public static final int ConnectionTimeout = 0x7f0c0009;
        public static final int Duplicate = 0x7f0c000a;
        public static final int InvalidPermissions = 0x7f0c000b;
        public static final int NoReading = 0x7f0c000c;
        public static final int NoUser = 0x7f0c000d;
        public static final int PairingFailure = 0x7f0c000e;
        public static final int ReadingTimeout = 0x7f0c000f;
        public static final int BelnovelErrorInvalidPin = 0x7f0c0010;
        public static final int BelnovelErrorNone = 0x7f0c0011;
        public static final int BelnovelErrorUnknown = 0x7f0c0012;
        public static final int app_name = 0x7f0c0035;
        public static final int AuthorizationNewUserUrl = 0x7f0c0005;
        public static final int APIErrorCodeInvalidRecordType = 0x7f0c0000;
        public static final int APIErrorCodeInvalidRecords = 0x7f0c0001;
        public static final int APIErrorCodeMismatchedRecordTypes = 0x7f0c0002;
        public static final int APIErrorCodeMissingRecord = 0x7f0c0003;
        public static final int APIErrorCodeMissingRecordID = 0x7f0c0004;
    }
}
