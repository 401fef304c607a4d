/*
 * Launches the app from its launcher intent and checks that React comes up with a module named
 * AhoyReactor, that the launched activity becomes the React context's current activity, and that
 * the telephony, normal and default notification channels exist.
 */
package com.ralvidex.ahoy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

public class StartTest extends AppTestCase {
    @Test
    public void launcherIntentStartsReactWithTheModuleAndChannels() {
        AhoyActivity activity = launch(launcherIntent()).get();

        assertTrue(reactContext().hasActiveReactInstance());
        assertEquals("AhoyReactor", module().getName());
        // The stub ReactContext sets its current activity only in onHostResume or onNewIntent.
        assertSame(activity, reactContext().getCurrentActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("ahoy_notification_channel_id_telephony"));
        assertNotNull(manager.getNotificationChannel("ahoy_notification_channel_id_normal"));
        assertNotNull(manager.getNotificationChannel("ahoy_notification_channel_id_default"));
    }
}
