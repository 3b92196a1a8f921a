/*
 * Process-wide static flags. Most are fixed constants; the mutable foregroundStartPending is set
 * by RestartServiceReceiver before a foreground start and cleared by FCMMessagingService.onCreate.
 */
package com.ixtatix.instantphr.iphr;

public class AppFlags {
    public static final Boolean isAuthEnabled = true;
    public static final String environmentName = "EHCPRD";
    public static final Boolean isAlwaysOn = true;
    public static boolean isServiceEnabled = true;
    public static boolean isPushEnabled = true;
    public static boolean readingSubmitted = false;
    public static final Boolean isSyncEnabled = true;
    public static final Boolean isDataShared = true;
    public static boolean foregroundStartPending = false;
}
