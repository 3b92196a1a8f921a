package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovel.mobile.BelnovelMobile;

import java.util.HashSet;
import java.util.Set;

/**
 * The SHealthSharedPrefsManager keeps the set of Samsung Health data types the app is subscribed to.
 */
public class SHealthSharedPrefsManager {

    private static final String PREFS_NAME = "belnovel.shealth.pref";

    private static final String KEY_SUBSCRIPTIONS = "subscriptions";

    private static final Object lock = new Object();

    /**
     * @return the subscribed data types
     */
    public static Set<String> getSHealthSubscriptions() {
        synchronized (lock) {
            return new HashSet<>(getPrefs().getStringSet(KEY_SUBSCRIPTIONS, new HashSet<String>()));
        }
    }

    /**
     * @param dataTypes data types to add to the subscribed ones
     */
    public static void addSHealthSubscriptions(Set<String> dataTypes) {
        synchronized (lock) {
            Set<String> subscriptions = getSHealthSubscriptions();
            subscriptions.addAll(dataTypes);
            getPrefs().edit().putStringSet(KEY_SUBSCRIPTIONS, subscriptions).commit();
        }
    }

    /**
     * @param dataTypes data types that are no longer subscribed
     */
    public static void removeSHealthSubscriptions(Set<String> dataTypes) {
        synchronized (lock) {
            Set<String> subscriptions = getSHealthSubscriptions();
            subscriptions.removeAll(dataTypes);
            getPrefs().edit().putStringSet(KEY_SUBSCRIPTIONS, subscriptions).commit();
        }
    }

    private static SharedPreferences getPrefs() {
        return BelnovelMobile.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
