// Stand-in for Firebase Cloud Messaging's message, which no registry here serves: one received
// message, its data payload given as the extras it arrived with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The payload: each key with its text. */
    public Map<String, String> getData() {
        Map<String, String> data = new TreeMap<>();
        // All extras are kept; the SDK drops its reserved keys.
        for (String key : extras.keySet()) {
            data.put(key, String.valueOf(extras.get(key)));
        }
        return data;
    }
}
