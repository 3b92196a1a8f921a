/*
 * Stand-in for Firebase's RemoteMessage (not served): a push message's sender, type and data pairs.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final String messageType;
    private final Map<String, String> data;

    /**
     * Firebase builds this from a Bundle; the stub takes the sender, type and data directly.
     */
    public RemoteMessage(String from, String messageType, Map<String, String> data) {
        this.from = from;
        this.messageType = messageType;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageType() {
        return messageType;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", type=" + messageType + ", data=" + data + "}";
    }
}
