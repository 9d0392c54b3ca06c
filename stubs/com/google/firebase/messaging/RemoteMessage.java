// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging): a
// data message whose data are the string values of the bundle it came in. The stand-in delivers
// data messages only, so a message carries no notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> m_Data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                m_Data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return m_Data;
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
