/*
 * Handles broadcasts carrying an "AhoyReactorNotificationPublisher" bundle extra and starts the
 * app's launch activity with that bundle through AhoySdk.startActivityWithBundle. Intents without
 * the extra, or whose bundle sets intentNoOp to true, are ignored. A
 * NOTIFICATION_BUTTON_ACTION_TYPE string extra is copied into the bundle before the start, so
 * AhoyActivity receives it in the stored initial map.
 */
package com.ralvidex.ahoy.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AhoyReactorNotificationPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AhoyReactor", "AhoyReactorNotificationPublisher() Enter");
        // Prints nothing unless MainApplication.isDebug() is true.
        AhoySdk.logIntent(intent, "AhoyReactorNotificationPublisher.onReceive()");

        if (!intent.hasExtra("AhoyReactorNotificationPublisher")) {
            return;
        }
        // The application context is enough for starting the activity because startAhoyActivity
        // always adds FLAG_ACTIVITY_NEW_TASK.
        Application app = (Application)context.getApplicationContext();

        Bundle bundle = intent.getBundleExtra("AhoyReactorNotificationPublisher");

        if (bundle != null && bundle.containsKey("intentNoOp") && bundle.getBoolean("intentNoOp", false)) {
            // Return immediately, no operation
            return;
        }

        // copy "NOTIFICATION_BUTTON_ACTION_TYPE" into the bundle.
        String buttonAction = intent.getStringExtra("NOTIFICATION_BUTTON_ACTION_TYPE");
        if (buttonAction != null) {
            bundle.putString("NOTIFICATION_BUTTON_ACTION_TYPE", buttonAction);
        }
        // actually start the activity
        AhoySdk.startActivityWithBundle(app, bundle);
    }
}
