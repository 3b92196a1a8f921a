/*
 * Stand-in for Crashlytics (not served by Maven Central): the kit handed to Fabric.with, doing nothing; no crash
 * report leaves the device.
 */
package com.crashlytics.android;

public class Crashlytics {
}
