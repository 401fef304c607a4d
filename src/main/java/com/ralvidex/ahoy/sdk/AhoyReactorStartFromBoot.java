/*
 * On BOOT_COMPLETED, starts a React instance that fetches the push token once its context is
 * ready. It then launches the activity with useStartActivity set to "2" and the
 * exclude-from-recents flag, which AhoyActivity reads to move its task to the back. Any other
 * action is ignored.
 */
package com.ralvidex.ahoy.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactApplication;

public class AhoyReactorStartFromBoot extends BroadcastReceiver {

    private static void fetchPushToken() {
        // Runs only after the React context exists, so sendFcmToken can find the module.
        AhoySdk.getPushNotificationToken();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            try {
                // start react instance.
                Application application = (Application)context.getApplicationContext();
                if (application != null) {
                    AhoySdk.createReactAndRun((ReactApplication)application, AhoyReactorStartFromBoot::fetchPushToken);
                }
            } catch (Exception e) {
                // A failure to start React is only logged; the activity launch below still
                // happens.
                Log.d("AhoyReactor", String.format("[StartFromBoot] get context failed. e = %s", e));
            }

            final Bundle bundle = new Bundle();
            bundle.putString("useStartActivity", "2");
            AhoySdk.startAhoyActivity(context, bundle, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
    }
}
