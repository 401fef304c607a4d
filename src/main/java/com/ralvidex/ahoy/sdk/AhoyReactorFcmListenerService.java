/*
 * Hands each incoming Firebase Cloud Messaging message and each new registration token to
 * AhoyNotificationHandler, passing this service as the context.
 */
package com.ralvidex.ahoy.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AhoyReactorFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AhoyNotificationHandler.onMessageReceived(this, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        AhoyNotificationHandler.onNewToken(this, token);
    }
}
