/*
 * Receives Firebase data messages, checks that their person hash matches a stored account setting,
 * and posts one status-bar notification per account that opens ResultActivity for the record. When
 * the message targets the account and record currently selected in AccountManager, it also stores
 * the unread count and broadcasts a refresh so the indicator updates. onCreate makes the service a
 * foreground service only when RestartServiceReceiver has set AppFlags.foregroundStartPending, and
 * clears the flag afterwards. New tokens go out on the same local tokenReceiver broadcast that
 * FCMInstanceIDService uses.
 */
package com.ixtatix.instantphr.iphr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ca.mywellnessfile.phr.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixtatix.instantphr.iphr.activity.ResultActivity;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

public class FCMMessagingService extends FirebaseMessagingService {

    private boolean notificationsEnabled;
    private static String logTag = FCMMessagingService.class.getCanonicalName();
    private NotificationManager notificationManager;

    public FCMMessagingService() {
        notificationsEnabled = true;
    }

    /**
     * Used with startForeground on API 26 only; createOreoChannel uses notification id 2 instead.
     */
    int foregroundNotificationId = 1;  // Notification status bar
    /**
     * Channel for the message notifications, created on each sendNotification call; creating a
     * channel id that already exists keeps that channel's existing settings.
     */
    String channelId = "channel-01";
    String channelName = "Notifications";
    int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

    @Override
    public void onCreate() {
        super.onCreate();

        // A service started with startForegroundService must call startForeground soon after, so
        // the pending flag from RestartServiceReceiver triggers it here. API 26 gets a bare
        // Notification, and later releases get a channel-backed one.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

            if (AppFlags.foregroundStartPending) {
                Log.d("FCM", "notification == O");
                final Notification notification = new Notification();
                startForeground(foregroundNotificationId, notification);
                AppFlags.foregroundStartPending = false;
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

            if (AppFlags.foregroundStartPending) {
                Log.d("FCM", "notification > O");
                createOreoChannel();
                AppFlags.foregroundStartPending = false;
            }
        }
    }

    /**
     * Creates a silent channel that is private on the lock screen, enters the foreground with
     * notification id 2 on that channel, then cancels id 2 to remove the status-bar entry.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createOreoChannel() {
        String CHANNEL_ID = "ca.mywellnessfile.phr";
        int importance = NotificationManager.IMPORTANCE_NONE;

        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Background Service", importance);

        //if you want to have your notification visible on your phones windowLockScreen you need to set android.app.Notification.VISIBILITY_PUBLIC.
        //But this can be vulnerable threat to user's privacy! so be careful with this.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert service != null;
        service.createNotificationChannel(notificationChannel);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .build();


        startForeground(2, notification);
        service.cancel(2);  // removes the foreground notification from the status bar
    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(logTag, "From: " + remoteMessage.getFrom());

        if (!notificationsEnabled) return;

        // Only data messages are handled; a message with an empty data map is only logged.
        if (!remoteMessage.getData().isEmpty()) {

            Log.i(logTag, String.format("Completed work @ %s",SystemClock.elapsedRealtime()));
            Log.i(logTag, String.format(" Remote type :" + remoteMessage.getMessageType()));


            // payload, rguid and dphash are all required; if any one is missing, the message is
            // dropped without a notification.
            if (!remoteMessage.getData().containsKey("payload") ||
                !remoteMessage.getData().containsKey("rguid") ||
                !remoteMessage.getData().containsKey("dphash")) {

                return;
            }

            String payload = remoteMessage.getData().get("payload").toString();
            String rguid = remoteMessage.getData().get("rguid").toString();
            String dphash = remoteMessage.getData().get("dphash").toString();

            PhrDatabaseHelper databaseHelper = PhrDatabaseHelper.getInstance(getApplicationContext());
            // dphash is looked up as the PHRPERSONHASH account setting, which yields the account
            // the message belongs to.
            ListItem settings = databaseHelper.getAccountSettingByKeyValue("PHRPERSONHASH", dphash);

            if (settings.isUnset()) {
                // drop the request due to unknown record access
                return;
            }

            ReadingDetails details = databaseHelper.getAccount(settings.getAccountId());

            int count = 0;

            // count is optional and defaults to 0. A non-numeric value makes Integer.parseInt
            // throw NumberFormatException, so no notification is posted.
            if (remoteMessage.getData().containsKey("count")) {

                String cnt = remoteMessage.getData().get("count").toString();
                count = Integer.parseInt(cnt);
            }

            sendNotification(payload, rguid, settings.getAccountId(), details.getLabel(), count);
            Log.i(logTag, "Received: " + remoteMessage.toString());
        }
    }

    /**
     * Builds the tap intent, updates the in-app unread count when the message is for the record
     * currently being viewed, then posts the notification under the account id.
     */
    private void sendNotification(String message, String rguid, int accountId, String label, int count) {
        Log.d(logTag, "Preparing to send notification...: " + message);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and later, and notifications posted there need one, so the
        // channel is created before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("AccountId", accountId);
        intent.putExtra("Account", label);
        intent.putExtra("RecordId", rguid);
        //Clears the activity back stack
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using accountId as the request code gives each account its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so two messages for account
        // 5 both open the second message's rguid.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, accountId /* Request code */, intent,

                PendingIntent.FLAG_UPDATE_CURRENT);

        int currentAccount = AccountManager.getInstance().getAccountId(); //Get current active account
        if (currentAccount == accountId) { //Notification arrived for current active account
            int currentRepo = AccountManager.getInstance().indexOfRecord(rguid); //Notification arrived for current active repo within the same account
            // indexOfRecord returns -1 when the record is unknown. The count is applied only when
            // the record is also the selected one, for example when the selected index is 2 and
            // rguid sits at index 2.
            if (currentRepo != -1 && currentRepo == AccountManager.getInstance().getSelectedIndex()) {

                // A count of 0, whether absent or explicit, leaves the stored count untouched.
                if (count > 0) {
                    AccountManager.getInstance().setNotificationCount(count);
                }

                // The refresh is sent as a global broadcast through the application context rather
                // than a local one, and it is skipped until AccountManager reports ready.
                if (AccountManager.getInstance().isReady()) {
                    Intent localIntent = new Intent("com.ixtatix.instantphr.refreshCount");
                    getApplicationContext().sendBroadcast(localIntent); //Send broadcast to refresh notification indicator
                }
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setContentTitle(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentText(label );

        notificationBuilder.setContentIntent(pendingIntent);
        // The notification id is the account id, so a newer message for the same account replaces
        // the earlier notification instead of stacking.
        notificationManager.notify(accountId /* ID of notification */, notificationBuilder.build());

        Log.d(logTag, "Notification sent successfully.");

    }

    @Override
    public void onNewToken(String token) {

        // Uses the same tokenReceiver broadcast as FCMInstanceIDService, so listeners receive
        // tokens from either callback path.
        if(token != null) {

            Intent intent = new Intent("tokenReceiver");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            intent.putExtra("token", token);
            manager.sendBroadcast(intent);
        }

        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);
    }

}
