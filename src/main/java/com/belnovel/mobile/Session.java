/*
 * Keeps one process-wide session that routes record submissions to the current user's APIClient
 * and turns that client's answers into SessionListener calls. startSessionWithUser builds a new
 * client and listener whenever the user id or access token changes. It also abandons the old
 * listener, so late answers for the earlier user are ignored. Without a user, each submitted
 * record fails at once with the NoUser message and never reaches the client. Bluetooth peripherals
 * keep their session data in a nested map keyed by peripheral ID, apart from the user.
 */
package com.belnovel.mobile;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belnovel.mobile.record.Record;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session
 * <p/>
 * The signed-in user's session: submits their records through the APIClient and tells the SessionListener how each
 * ended; holds each Bluetooth peripheral's session data.
 */
public class Session
{
    private static Session instance;

    private User user;
    private APIClient apiClient;
    private SessionListener sessionListener;
    /**
     * Replaced together with apiClient; the old one is abandoned, not reused.
     */
    private ConcurrentAPIClientListener apiClientListener;
    /**
     * Peripheral ID, then a string key, then a map of values; every level is a ConcurrentHashMap.
     */
    private final ConcurrentHashMap<Integer, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> bluetoothPeripheralData =
            new ConcurrentHashMap<>();

    public static synchronized Session getInstance()
    {
        if (instance == null)
        {
            instance = new Session();
        }
        return instance;
    }

    /**
     * Starts submitting for the user. Starting again for the same user keeps what is under way and queued; for
     * another user, responses still due to the earlier one are dropped.
     */
    public synchronized void startSessionWithUser(User user)
    {
        // Same user id and same token change nothing; a new token for the same user still builds a
        // new client. A null user falls through, leaving user null so every submit fails with
        // NoUser.
        if (this.user != null && user != null && TextUtils.equals(this.user.getBelnovelUserID(), user.getBelnovelUserID())
                && TextUtils.equals(this.user.getAccessToken(), user.getAccessToken()))
        {
            return;
        }
        if (apiClientListener != null)
        {
            // The old listener is abandoned before it is replaced, so answers still due for the
            // earlier user are dropped by the isAbandoned checks below.
            apiClientListener.abandon();
        }
        this.user = user;
        // Queued submissions belong to a client, so those of the earlier user stay with the old
        // client.
        this.apiClient = new APIClient(user);
        this.apiClientListener = new ConcurrentAPIClientListener()
        {
            @Override
            protected void safeMultiRecordResponse(List<Record> successfulRecords, List<ServerResponse> unsuccessfulRecords)
            {
                // Checked on each callback because the old client may still answer after a switch.
                if (isAbandoned())
                    return;
                for (Record record : successfulRecords)
                {
                    didSubmitRecord(record);
                }
                for (ServerResponse response : unsuccessfulRecords)
                {
                    // APIClient.respond set response.record, which is how the failed record is
                    // found here.
                    didFailToSubmitRecord(response.record, response);
                }
            }

            @Override
            protected void safeRecordResponse(Record record, ServerResponse serverResponse)
            {
                if (isAbandoned())
                    return;
                if (serverResponse.isSuccessful())
                    didSubmitRecord(record);
                else
                    didFailToSubmitRecord(record, serverResponse);
            }

            @Override
            protected void safeDeleteRecordResponse(ServerResponse serverResponse)
            {
            }
        };
    }

    public User getUser()
    {
        return user;
    }

    public APIClient getApiClient()
    {
        return apiClient;
    }

    public void setSessionListener(SessionListener sessionListener)
    {
        this.sessionListener = sessionListener;
    }

    public void submitRecord(Record record)
    {
        // Fails at once on the caller's thread, while client answers arrive later on the main
        // thread.
        if (user == null)
            didFailToSubmitRecord(record, noUser());
        else
            apiClient.submitRecord(record, apiClientListener);
    }

    /**
     * Submits the record and then its image (a camera reading's picture).
     */
    public void submitRecord(Record record, Bitmap image)
    {
        if (user == null)
            didFailToSubmitRecord(record, noUser());
        else
            apiClient.submitRecord(record, image, apiClientListener);
    }

    public void submitRecords(List<Record> records)
    {
        if (user == null)
        {
            for (Record record : records)
            {
                didFailToSubmitRecord(record, noUser());
            }
        }
        else
        {
            apiClient.submitRecords(records, apiClientListener);
        }
    }

    /**
     * @return the peripheral's session data, an empty map when it has none yet
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getDataForBluetoothPeripheralID(int peripheralID)
    {
        // putIfAbsent followed by a re-read means two threads asking for a new peripheral at once
        // both get the same map.
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> data = bluetoothPeripheralData.get(peripheralID);
        if (data == null)
        {
            bluetoothPeripheralData.putIfAbsent(peripheralID, new ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>());
            data = bluetoothPeripheralData.get(peripheralID);
        }
        return data;
    }

    public void setDataForBluetoothPeripheral(int peripheralID, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> data)
    {
        // Null removes the peripheral's data; the next get then hands out a fresh empty map.
        if (data == null)
            bluetoothPeripheralData.remove(peripheralID);
        else
            bluetoothPeripheralData.put(peripheralID, data);
    }

    private static ServerResponse noUser()
    {
        ServerResponse response = new ServerResponse();
        // Only the message is filled in; recordID and activityID stay null.
        response.errorMessage = BelnovelMobile.getApplicationContext()
                                              .getString(R.string.NoUser);
        return response;
    }

    private void didSubmitRecord(Record record)
    {
        // Read once into a local so a concurrent setSessionListener(null) cannot clear it between
        // the check and the call.
        SessionListener listener = sessionListener;
        if (listener != null)
            listener.didSubmitRecord(record);
    }

    private void didFailToSubmitRecord(Record record, ServerResponse response)
    {
        SessionListener listener = sessionListener;
        // The server's error message becomes a java.lang.Error for the listener.
        if (listener != null)
            listener.didFailToSubmitRecord(record, new Error(response.errorMessage));
    }
}
