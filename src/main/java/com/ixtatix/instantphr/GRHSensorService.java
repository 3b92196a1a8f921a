/*
 * Runs a started service with a repeating timer whose task only logs an incrementing tick, and
 * checks the intent extras for a payload on each start command. When a payload is present, it
 * finds the local account setting that matches the sent person hash. If that setting is set, it
 * loads and logs the account. On destroy it cancels the timer and sends a broadcast with a fixed
 * action string, and it offers no binding.
 */
package com.ixtatix.instantphr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

import java.util.Timer;
import java.util.TimerTask;

public class GRHSensorService extends Service {
    private static String TAG = "GRHSensorService";
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Counts timer runs. It is incremented on the timer thread and never reset, so restarting the
     * timer continues the count.
     */
    public int tickCount = 0;
    long elapsed=0;

    public GRHSensorService(Context applicationContext) {
        super();
        Log.i(TAG, "SensorService ctor");
    }

    /**
     * The platform creates services through this public no-argument constructor. The Context
     * overload above ignores its argument and only logs.
     */
    public GRHSensorService() {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG,"Ontaskremoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The timer is restarted on every start command, before the intent is read, so repeated
        // starts never leave two timers running.
        startTimer();

        // With START_STICKY the system may recreate the service and call this with a null intent,
        // which this check skips.
        if(intent != null){
            Log.d(TAG,"timer onStartCommand");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if(bundle.containsKey("payload")){
                    String payload = bundle.get("payload").toString();
                    String rguid = bundle.get("rguid").toString();
                    String pHash = bundle.get("dphash").toString();
                    Log.i(TAG,"Received :"+payload+" id "+rguid  + "phash" + pHash);
                    PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(getApplicationContext());
                    ListItem listItem = db.getAccountSettingByKeyValue("PHRPERSONHASH", pHash);

                    // Continues only when the database holds an account setting for this person
                    // hash.
                    if( !listItem.isUnset()){
                        ReadingDetails account = db.getAccount(listItem.getAccountId());

                        Log.d(TAG,"Selected Account ="+ account.getSource());
                        if( bundle.get("count") != null){
                            Log.d(TAG,bundle.getString("count"));
                        }
                        int count =0;
                        Log.d(TAG,"Count =" + count);
                        Log.i(TAG,"Received: "+bundle.toString() );
                    }
                }

            }
        }
        return START_STICKY;
    }
    @Override
    public void  onDestroy(){
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        stopTimer();
        // The broadcast carries only the action string, so what happens on receipt depends on
        // whichever receiver is registered for it.
        Intent broadcastIntent = new Intent("com.ixtatix.instantphr.RestartSensor");
        sendBroadcast(broadcastIntent);
    }
    public void startTimer() {
        //set a new Timer, cancelling the one an earlier start set
        stopTimer();
        timer = new Timer();
        createTimerTask();
        timer.schedule(timerTask, 1000, 36000);// first run after 1 s, then every 36 s
    }
    public void createTimerTask(){
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.i("in timer", "in timer ++++  "+ tickCount++);
            }
        };

    }
    public void stopTimer(){
        // The null check lets this run before any timer exists, and nulling the field after cancel
        // makes repeated calls do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
