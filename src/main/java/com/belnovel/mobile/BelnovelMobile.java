package com.belnovel.mobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * BelnovelMobile
 * <p/>
 * Entry point of the library: initialized once with the application's context, which it then hands out, and tells
 * its listeners when it is ready.
 */
public class BelnovelMobile
{
    private static BelnovelMobile instance;
    private static Context applicationContext;

    private final List<BelnovelMobileListener> listeners = new ArrayList<>();
    private boolean initialized = false;

    public static synchronized BelnovelMobile getInstance()
    {
        if (instance == null)
        {
            instance = new BelnovelMobile();
        }
        return instance;
    }

    public static Context getApplicationContext()
    {
        return applicationContext;
    }

    /**
     * Keeps the application context and tells each listener; later calls do nothing.
     */
    public void initialize(Context context)
    {
        List<BelnovelMobileListener> toTell;
        synchronized (this)
        {
            if (initialized)
                return;
            applicationContext = context.getApplicationContext();
            initialized = true;
            toTell = new ArrayList<>(listeners);
        }
        for (BelnovelMobileListener listener : toTell)
        {
            listener.onInitialized();
        }
    }

    /**
     * Adds a listener; one added after initialization is told at once.
     */
    public void addListener(BelnovelMobileListener listener)
    {
        synchronized (this)
        {
            listeners.add(listener);
            if (!initialized)
                return;
        }
        listener.onInitialized();
    }

    public interface BelnovelMobileListener
    {
        void onInitialized();
    }
}
