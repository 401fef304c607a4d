/*
 * Tests sendLocalNotification, the cancel calls and the notification publisher receiver, with the
 * app launched before each test. The string map sent from JS sets the notification's id, tag,
 * channel and category from its pushType unless they are given outright. Posted notifications are
 * read back through the shadowed NotificationManager. The last test sends the publisher a
 * broadcast, as a notification button would, and checks the AhoyActivity intent it starts.
 */
package com.ralvidex.ahoy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.facebook.react.bridge.PromiseImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends AppTestCase {
    @Before
    public void startApp() {
        // Every test needs a live React context to reach the module.
        launch(launcherIntent());
    }

    /**
     * Returns the promise so a test can check either its value or its error.
     */
    private PromiseImpl send(String... keysAndValues) {
        PromiseImpl promise = promise();
        module().sendLocalNotification(map(keysAndValues), promise);
        return promise;
    }

    @Test
    public void sendLocalNotificationWithoutPushTypePostsOnTheDefaultChannel() {
        assertEquals(true, send("title", "Hello", "message", "World").getValue());

        StatusBarNotification[] posted = notificationManager().getActiveNotifications();
        assertEquals(1, posted.length);
        // With no pushType or id, the id is 88888888, with no tag and no category.
        assertEquals(88888888, posted[0].getId());
        assertNull(posted[0].getTag());
        Notification notification = posted[0].getNotification();
        assertEquals("ahoy_notification_channel_id_default", notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.category);
        assertEquals(mipmap("ic_notification"), notification.getSmallIcon().getResId());
        // Tapping the body opens the app with a bundle whose ahoyEvent is
        // AhoyReactorOnNotificationClick.
        Bundle tapped = shadowOf(notification.contentIntent).getSavedIntent().getBundleExtra("AhoyReactorBundle");
        assertEquals("AhoyReactorOnNotificationClick", tapped.getString("ahoyEvent"));
    }

    @Test
    public void pushTypesGiveIdTagChannelAndCategory() {
        // Each row is pushType, expected id, tag, channel and category. NotifyAccountChanged falls
        // back to the default id and channel, with no tag and no category.
        String[][] cases = {
                {"NotifyIncomingCall", "55790008", "AhoyReactorIncomingCall", "ahoy_notification_channel_id_telephony", "call"},
                {"NotifyMissedCall", "55790010", "AhoyMissedCall", "ahoy_notification_channel_id_normal", "msg"},
                {"NotifyNewVoicemail", "55790011", "AhoyVoicemail", "ahoy_notification_channel_id_normal", "msg"},
                {"NotifyCustomMessage", "55790012", "AhoyCustomMessage", "ahoy_notification_channel_id_normal", "msg"},
                {"NotifyNewMessage", "55790013", "AhoyNewMessage", "ahoy_notification_channel_id_normal", "msg"},
                {"NotifyAccountChanged", "88888888", null, "ahoy_notification_channel_id_default", null},
        };
        for (String[] c : cases) {
            send("pushType", c[0]);
            // The lookup needs tag and id together, so a wrong tag fails assertNotNull with the
            // push type as its message.
            Notification notification = shadowOf(notificationManager()).getNotification(c[2], Integer.parseInt(c[1]));
            assertNotNull(c[0], notification);
            assertEquals(c[0], c[3], notification.getChannelId());
            assertEquals(c[0], c[4], notification.category);
        }
    }

    @Test
    public void explicitIdTagAndCategoryWinOverThePushType() {
        // The explicit id 55790008 also brings the telephony channel, so the channel here does not
        // come from NotifyNewMessage.
        send("pushType", "NotifyNewMessage", "notificationId", "55790008", "notificationTag", "mine", "category", "alarm");

        Notification notification = shadowOf(notificationManager()).getNotification("mine", 55790008);
        assertEquals("ahoy_notification_channel_id_telephony", notification.getChannelId());
        assertEquals("alarm", notification.category);
    }

    @Test
    public void badColourOrIdRejects() {
        // An unparseable colour and a non-numeric id both reject without posting anything.
        assertNotNull(send("title", "x", "color", "greenish").getError());
        assertNotNull(send("title", "x", "notificationId", "abc").getError());
        assertEquals(0, notificationManager().getActiveNotifications().length);
    }

    @Test
    public void cancelRemovesByIdAndTagOrAll() {
        send("pushType", "NotifyNewMessage");
        send("pushType", "NotifyMissedCall");
        send("title", "plain");

        PromiseImpl cancelled = promise();
        // Cancelling needs the same id and tag the notification was posted with; the other two
        // stay.
        module().cancelLocalNotification("55790013", "AhoyNewMessage", cancelled);
        assertEquals(true, cancelled.getValue());
        assertNull(shadowOf(notificationManager()).getNotification("AhoyNewMessage", 55790013));
        assertEquals(2, notificationManager().getActiveNotifications().length);

        PromiseImpl badId = promise();
        // The id arrives as a string and is parsed, so "abc" rejects.
        module().cancelLocalNotification("abc", null, badId);
        assertNotNull(badId.getError());

        PromiseImpl all = promise();
        module().cancelAllLocalNotifications(all);
        assertEquals(true, all.getValue());
        assertEquals(0, notificationManager().getActiveNotifications().length);
    }

    @Test
    public void publisherBroadcastStartsTheActivityWithItsBundleAndButtonAction() {
        Bundle bundle = new Bundle();
        bundle.putString("ahoyEvent", "AhoyReactorOnNotificationClick");
        // The publisher reads the AhoyReactorNotificationPublisher extra and copies the button
        // action into the AhoyReactorBundle it gives AhoyActivity.
        app.sendBroadcast(new Intent(app, AhoyReactorNotificationPublisher.class)
                .putExtra("AhoyReactorNotificationPublisher", bundle)
                .putExtra("NOTIFICATION_BUTTON_ACTION_TYPE", "AnswerCall"));
        idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AhoyActivity.class.getName(), started.getComponent().getClassName());
        Bundle carried = started.getBundleExtra("AhoyReactorBundle");
        assertEquals("AhoyReactorOnNotificationClick", carried.getString("ahoyEvent"));
        assertEquals("AnswerCall", carried.getString("NOTIFICATION_BUTTON_ACTION_TYPE"));

        Bundle noOp = new Bundle();
        noOp.putBoolean("intentNoOp", true);
        // intentNoOp set true makes the publisher start nothing.
        app.sendBroadcast(new Intent(app, AhoyReactorNotificationPublisher.class).putExtra("AhoyReactorNotificationPublisher", noOp));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
