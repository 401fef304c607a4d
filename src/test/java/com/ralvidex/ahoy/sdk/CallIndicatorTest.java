/*
 * Exercises the call-state indicator. JS calls callStateIndicator, the module asks Android to
 * start AhoyReactorForegroundService, and the test builds that service from the recorded intent
 * and runs its start command. The tests then read the foreground notification, the wake lock and
 * AhoySdk.ready, and check how the service stops on the stop action, a missing config or a null
 * restart intent. The last test covers the repeating check that emits
 * AhoyReactorForegroundServiceRecreate.
 */
package com.ralvidex.ahoy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

public class CallIndicatorTest extends AppTestCase {
    /** JS asks for the call state; Android then runs the foreground service with the intent that it was given. */
    private ServiceController<AhoyReactorForegroundService> indicate(String callState) {
        // The promise must resolve true before any service start is recorded.
        PromiseImpl promise = promise();
        module().callStateIndicator(map("callState", callState, "title", "Call"), promise);
        assertEquals(true, promise.getValue());
        // Robolectric only records startService, so the recorded intent is replayed into a service
        // built here. startCommand(0, 1) passes flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AhoyReactorForegroundService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(AhoyReactorForegroundService.class, started).create().startCommand(0, 1);
    }

    private static String[] actionTitles(Notification notification) {
        // actions is null when a notification has no buttons, which counts as zero titles.
        String[] titles = new String[notification.actions == null ? 0 : notification.actions.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = notification.actions[i].title.toString();
        }
        return titles;
    }

    @Test
    public void incomingStartsTheForegroundServiceAndNoneStopsIt() {
        launch(launcherIntent());
        ServiceController<AhoyReactorForegroundService> service = indicate("incoming");

        // ready is true and a wake lock is held while the incoming indicator runs.
        assertTrue(AhoySdk.ready.get());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // 55790008 is the same id that NotifyIncomingCall uses in NotificationTest.
        assertEquals(55790008, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("ahoy_notification_channel_id_telephony", notification.getChannelId());
        assertEquals(mipmap("ic_call_indicator_incoming"), notification.getSmallIcon().getResId());
        // An incoming indicator times out after 40000 ms; a connecting one, below, after 20000 ms.
        assertEquals(40000, notification.getTimeoutAfter());
        assertEquals(Color.parseColor("#658AF9"), notification.color);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // With the app in the foreground, the incoming notification has a full-screen intent and
        // no buttons.
        assertNotNull(notification.fullScreenIntent);

        PromiseImpl none = promise();
        module().callStateIndicator(map("callState", "none"), none);
        assertEquals(true, none.getValue());
        // none stops the service and releases the wake lock before the service is destroyed.
        assertEquals(AhoyReactorForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        // ready falls back to false after the service is destroyed.
        assertFalse(AhoySdk.ready.get());
    }

    @Test
    public void callStatesGiveTheirIconsActionsAndFullScreenIntent() {
        launch(launcherIntent());
        Notification foregroundIncoming = shadowOf(indicate("incoming").get()).getLastForegroundNotification();
        assertEquals(0, actionTitles(foregroundIncoming).length);
        assertNotNull(foregroundIncoming.fullScreenIntent);

        // From here on the app counts as in the background, which adds buttons to the
        // notifications.
        setAppInBackground();
        Notification connecting = shadowOf(indicate("connecting").get()).getLastForegroundNotification();
        assertEquals("[Show]", java.util.Arrays.toString(actionTitles(connecting)));
        assertEquals(20000, connecting.getTimeoutAfter());
        assertNotNull(connecting.fullScreenIntent);

        Notification incoming = shadowOf(indicate("incoming").get()).getLastForegroundNotification();
        // Reject comes first and Answer second, so actions[1] is the answer button.
        assertEquals("[Reject, Answer]", java.util.Arrays.toString(actionTitles(incoming)));
        Intent answer = shadowOf(incoming.actions[1].actionIntent).getSavedIntent();
        assertEquals("AnswerCall", answer.getStringExtra("NOTIFICATION_BUTTON_ACTION_TYPE"));
        // The answer button carries both the button type and the bundle that names the click event
        // for AhoyActivity.
        assertEquals("AhoyReactorOnCallStateIndicatorClick", answer.getBundleExtra("AhoyReactorBundle").getString("ahoyEvent"));

        Notification outgoing = shadowOf(indicate("outgoing").get()).getLastForegroundNotification();
        assertEquals(mipmap("ic_call_indicator_outgoing"), outgoing.getSmallIcon().getResId());
        assertEquals(0, actionTitles(outgoing).length);
        // Outgoing gets its own icon but no buttons and no full-screen intent.
        assertNull(outgoing.fullScreenIntent);

        Notification talking = shadowOf(indicate("talking").get()).getLastForegroundNotification();
        assertEquals(mipmap("ic_call_indicator_talking"), talking.getSmallIcon().getResId());
    }

    @Test
    public void unknownCallStateRejects() {
        launch(launcherIntent());
        PromiseImpl promise = promise();
        // "ringing" is not a known state: the promise rejects and no service start is recorded.
        module().callStateIndicator(map("callState", "ringing"), promise);

        assertNotNull(promise.getError());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceStopsOnTheStopActionOrWithoutAConfig() {
        // The stop action, and a start action that carries no indicator config, both end the
        // service.
        String[] actions = {"com.ralvidex.ahoy.ActionForegroundServiceStop", "com.ralvidex.ahoy.ActionForegroundServiceStart"};
        for (String action : actions) {
            Intent intent = new Intent(app, AhoyReactorForegroundService.class).setAction(action);
            AhoyReactorForegroundService service = Robolectric.buildService(AhoyReactorForegroundService.class, intent).create().get();
            // START_NOT_STICKY asks Android not to recreate the service after its process is
            // killed.
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void stickyRestartStaysOnlyWhileReactIsActive() {
        AhoyReactorForegroundService orphan = Robolectric.buildService(AhoyReactorForegroundService.class).create().get();
        // A null intent is what Android passes when it recreates a sticky service. With no React
        // instance running, the service stops itself.
        assertEquals(Service.START_NOT_STICKY, orphan.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(orphan).isStoppedBySelf());

        launch(launcherIntent());
        AhoyReactorForegroundService restarted = Robolectric.buildService(AhoyReactorForegroundService.class).create().get();
        // Once React is up, a null-intent restart stays sticky and JS is told through the recreate
        // event.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertFalse(shadowOf(restarted).isStoppedBySelf());
        assertTrue(eventNames().contains("AhoyReactorForegroundServiceRecreate"));
    }

    @Test
    public void aliveChecksEmitRecreateWhileTheServiceLives() throws InterruptedException {
        launch(launcherIntent());
        ServiceController<AhoyReactorForegroundService> stopped = indicate("talking");
        // Five simulated seconds pass while the service runs, then it is stopped and destroyed,
        // and six more pass. The real sleep lets work off the main looper finish, since idleFor
        // advances only the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        module().callStateIndicator(map("callState", "none"), promise());
        stopped.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        // No recreate event after the destroy, so the check does not outlive its service.
        assertFalse(eventNames().contains("AhoyReactorForegroundServiceRecreate"));

        ServiceController<AhoyReactorForegroundService> service = indicate("talking");
        // Starting the service does not emit the event by itself.
        assertFalse(eventNames().contains("AhoyReactorForegroundServiceRecreate"));

        // After ten simulated seconds the check fires. The loop then polls for up to 50 × 100 ms =
        // 5 s of real time, because the emit may finish off the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 50 && !eventNames().contains("AhoyReactorForegroundServiceRecreate"); i++) {
            Thread.sleep(100);
        }
        assertTrue(eventNames().contains("AhoyReactorForegroundServiceRecreate"));
        service.destroy();
    }
}
