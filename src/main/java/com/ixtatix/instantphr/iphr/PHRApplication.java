/*
 * Initialises crash reporting, the static application context, the session timer, the key store
 * helper and the BelnovelMobile SDK at process start. Its static methods start an SDK Session,
 * either from fresh credentials or from the data session stored in AccountManager. They also
 * install a listener that turns each record submission result into a RecordEvent posted on the
 * default EventBus.
 */
package com.ixtatix.instantphr.iphr;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.security.KeyStoreHelper;
import com.ixtatix.instantphr.iphr.security.SessionTimer;
import com.ixtatix.instantphr.iphr.holder.RecordEvent;
import com.ixtatix.instantphr.iphr.model.RecordSnapshot;
import com.ixtatix.instantphr.iphr.model.session.SessionManager;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.SessionListener;
import com.belnovel.mobile.User;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;

public class PHRApplication extends MultiDexApplication
{
    private static final String TAG = PHRApplication.class.getSimpleName();

    /**
     * Set in onCreate; getAppContext returns null until onCreate has run.
     */
    private static PHRApplication instance;
    private static SessionListener sessionListener;

    public static Context getAppContext() {
        return PHRApplication.instance;
    }

    SessionTimer sessionTimer;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        PHRApplication.instance = this;
        this.sessionTimer = new SessionTimer(this);
        KeyStoreHelper.init(this);
        BelnovelMobile.getInstance().initialize(getApplicationContext());
    }

    public SessionTimer getSessionTimer()
    {
        return sessionTimer;
    }

    /**
     * Starts a session for the given credentials, registers the result listener, then calls
     * SessionManager.load. Each call replaces the previous static listener.
     */
    public static void startBelnovelSession(String originId, String belnovelId, String accessToken)
    {
        Log.d(TAG, "Initializing Orig ID " + originId + " BelnovelID = " + belnovelId);
        // The constructor takes origin id, SDK user id and token, in the same order that
        // restoreSession uses.
        User user = new User(originId, belnovelId, accessToken);

        Session.getInstance().startSessionWithUser(user);

        sessionListener = new SessionListener() {
            @Override
            public void didSubmitRecord(Record record) {

                Log.d(TAG, "Record submitted" + record.getRecordID() + " Src= " + record.getSourceName());

                // Failures while building or posting the success event are logged rather than
                // thrown back into the SDK callback.
                try {

                    EventBus.getDefault().post(new RecordEvent(new RecordSnapshot(record)));

                }
                catch (Exception e)
                {
                    Log.d(TAG, e.getLocalizedMessage());
                }
            }

            @Override
            public void didFailToSubmitRecord(Record record, Error error) {

                Log.d(TAG, "Record submission failed: " + error.getMessage());

                // A failure event carries only the error message, because its RecordSnapshot is
                // built from that string rather than from the record.
                EventBus.getDefault().post(new RecordEvent(new RecordSnapshot(error.getMessage())));
            }
        };

        Session.getInstance().setSessionListener(sessionListener);
        SessionManager.load();
    }

    /**
     * Restarts a session from the organizationId, belnovelUserId and accessToken held in
     * AccountManager's data session and installs an identical listener. Unlike
     * startBelnovelSession, it does not call SessionManager.load.
     */
    public static void restoreSession()
    {
            Session.getInstance().startSessionWithUser(
                new User(
                    AccountManager.getInstance().getDataSession().organizationId,
                    AccountManager.getInstance().getDataSession().belnovelUserId,
                    AccountManager.getInstance().getDataSession().accessToken));

            sessionListener = new SessionListener() {
                @Override
                public void didSubmitRecord(Record record) {

                    Log.d(TAG, "Record submitted" + record.getRecordID() + " Src= " + record.getSourceName());

                    try
                    {

                        EventBus.getDefault().post(new RecordEvent(new RecordSnapshot(record)));

                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                }

                @Override
                public void didFailToSubmitRecord(Record record, Error error) {

                    Log.d(TAG, "Record submission failed: " + error.getMessage());

                     EventBus.getDefault().post(new RecordEvent(new RecordSnapshot((error.getMessage()))));
                }
            };

            Session.getInstance().setSessionListener(sessionListener);
        }
    }
