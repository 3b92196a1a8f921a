/*
 * Tracks user inactivity. start stores a login flag and the current time in the "IPHRPref"
 * preferences, then posts a callback that calls the listener's refresh after timeoutSeconds.
 * isExpired compares the stored time with now, and on first use just starts the timer. stop
 * cancels the pending callback, and clear also wipes the preferences file.
 */
package com.ixtatix.instantphr.iphr.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixtatix.instantphr.iphr.database.ConnectivityUtils;
import com.ixtatix.instantphr.iphr.model.Refreshable;

import java.util.Date;

public class SessionTimer {
   public final static String TAG = SessionTimer.class.toString();
   /**
    * Static, so a value set through setTimeoutSeconds applies to every SessionTimer.
    */
   public static long timeoutSeconds = 2000;
   //trigger a full refresh in the user interface when this amount of seconds has passed with inactivity.
   public boolean active = false;

   int mode = Context.MODE_PRIVATE;
   SharedPreferences prefs;
   SharedPreferences.Editor editor;

   Context context;

   public SessionTimer(Context context) {
      this.context = context;
      prefs = this.context.getSharedPreferences("IPHRPref", mode);
      editor = prefs.edit();
   }

   private Refreshable listener = null;

   public void setListener(Refreshable mylistener) {
      listener = mylistener;
   }

   // posts the timeout callback
   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         if (listener != null)
            listener.refresh();
         Log.i(TAG, "handleMessage");
      }
   };

   private Runnable timeoutRunnable = new Runnable() {
      @Override
      public void run() {
         if (listener != null)
            listener.refresh();
         Log.i(TAG, "disconnected");
      }
   };

   public void setTimeoutSeconds(long seconds) {
      // Zero or negative values are ignored, keeping the previous timeout.
      if (seconds > 0)
         timeoutSeconds = seconds;
   }

   public boolean isExpired() {

      // The first check after creation or clear never reports expiry; it restarts the clock and
      // returns false.
      if (!active) {
         //not yet active
         clear();
         //setup the timer
         this.start();
         return false;
      }

      // A missing stamp reads as 0.
      long lastTimestamp = prefs.getLong("TimeStamp", 0);
      long currentTimestamp = new Date().getTime();

      long expiredSeconds = ConnectivityUtils.secondsBetween(currentTimestamp,
              lastTimestamp);

      if (expiredSeconds > timeoutSeconds) {
         return true;
      }
      return false;
   }


   public void clear() {
      active = false;
      // Editor.clear removes every key in the "IPHRPref" file, not only the ones this class
      // writes.
      editor.clear();
      editor.commit();
   }


   public void start() {
      // Removing the previous callback first keeps at most one timeout pending.
      stop();//clear the old timer first.

      editor.putBoolean("IsLoggedIn", true);
      long currentTimestamp = new Date().getTime();
      editor.putLong("TimeStamp", currentTimestamp);
      editor.commit();
      // timeoutSeconds is in seconds and postDelayed takes milliseconds, so a timeout of 60 posts
      // the callback 60000 ms later.
      handler.postDelayed(timeoutRunnable, timeoutSeconds * 1000);
      active = true;
      Log.d(TAG, "resetTimer");
   }

   public void stop() {
      handler.removeCallbacks(timeoutRunnable);
      active = false;
   }
}
