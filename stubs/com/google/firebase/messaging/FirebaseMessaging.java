// Stand-in for Firebase Cloud Messaging (see README): the token call answers with this install's token,
// made once at random and kept in the app's SharedPreferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        Application application = ActivityThread.currentApplication();
        SharedPreferences preferences = application.getSharedPreferences("com.google.firebase.messaging", 0);
        synchronized (this) {
            String token = preferences.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString("token", token).apply();
            }
            return Tasks.forResult(token);
        }
    }
}
