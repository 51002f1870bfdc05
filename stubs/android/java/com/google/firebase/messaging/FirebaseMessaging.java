package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase's FirebaseMessaging (a push service: plain stand-in): records the topics
 * the app subscribes to.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        // Recorded locally; Firebase registers with its servers.
        topics.add(topic);
        Log.i("FirebaseMessaging", "subscribed to /topics/" + topic);
        return new Task<>(null);
    }
}
