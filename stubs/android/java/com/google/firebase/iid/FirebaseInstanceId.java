package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId (a push service: plain stand-in): the instance id and
 * token are made once per install and kept in the app's default preferences.
 */
public class FirebaseInstanceId {

    private static final String KEY_ID = "firebase.instanceId";
    private static final String KEY_TOKEN = "firebase.instanceToken";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    // The app's calls give no Context: the running application is the one the framework knows.
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentApplication());
        synchronized (FirebaseInstanceId.class) {
            if (!sp.contains(KEY_ID)) {
                // Local random UUIDs, never refreshed; Firebase's token comes from its servers and
                // can change.
                sp.edit()
                        .putString(KEY_ID, UUID.randomUUID().toString())
                        .putString(KEY_TOKEN, UUID.randomUUID().toString())
                        .apply();
            }
        }
        return new Task<>(new InstanceIdResult(sp.getString(KEY_ID, null), sp.getString(KEY_TOKEN, null)));
    }
}
