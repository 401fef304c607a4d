/*
 * Robolectric tests that feed push messages and token intents to AhoyReactorFcmListenerService and
 * then check the results: the AhoyFcmNotificationReceived and AhoyFcmRegistered events read back
 * through lastEventData, the services and activities the app starts, the SDK's wake lock and the
 * stored incoming-call push. The deliver helper builds the messaging intent and runs the service
 * on it, and pushData reads the push fields from the last notification event. Tests that need
 * React running launch the launcher intent first, and the others check what happens without it.
 * One test reports a push to a MockWebServer and checks the GET query, and the last one sends a
 * boot broadcast.
 */
package com.ralvidex.ahoy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class PushTest extends AppTestCase {
    /** The device hands a push message to the app's push service, its data as string extras. */
    private void deliver(String... keysAndValues) {
        // The action equals the stub's FirebaseMessagingService.ACTION_MESSAGING_EVENT, the one
        // intent it routes to onMessageReceived, and the stub passes all the extras on in a new
        // RemoteMessage.
        Intent intent = new Intent(app, AhoyReactorFcmListenerService.class).setAction("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException when the last key looks for its value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // startCommand(0, 1) runs onStartCommand at once with flags 0 and start id 1, so the
        // message is handled before idle() is called.
        Robolectric.buildService(AhoyReactorFcmListenerService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private ReadableMap pushData() {
        // Reads the nested dataJSON map of the latest AhoyFcmNotificationReceived event, so a test
        // with two deliveries sees only the second one.
        return ((ReadableMap) lastEventData("AhoyFcmNotificationReceived")).getMap("dataJSON");
    }

    @Test
    public void incomingCallWhileReactRunsInTheBackground() {
        launch(launcherIntent());
        setAppInBackground();
        deliver("pushType", "NotifyIncomingCall", "callerID", "Alice");

        ReadableMap data = pushData();
        assertEquals("Alice", data.getString("callerID"));
        assertFalse(data.getBoolean("isForeground"));
        // React was launched before the push, so both alive flags are true here, while
        // pushStartsReactWhenItIsNotRunning expects both to be false.
        assertTrue(data.getBoolean("isAppAlive0"));
        assertTrue(data.getBoolean("isAppAlive"));
        assertFalse(data.getBoolean("userInteraction"));
        assertFalse(data.getBoolean("isCallStateIndicatorDisplayed"));

        // The wake lock sits in a private field of the AhoySdk singleton and is read by
        // reflection, so renaming that field fails this test at run time, not at compile time.
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(AhoySdk.getInstance(), "partialWakeLockReleaseAfter");
        assertTrue(wakeLock.isHeld());

        // getNextStartedService takes the earliest recorded service start off Robolectric's queue;
        // here that is the call-state indicator, configured through its NotificationConfig bundle.
        Bundle indicator = shadowOf(app).getNextStartedService().getBundleExtra("com.ralvidex.ahoy.NotificationConfig");
        assertEquals("connecting", indicator.getString("callState"));
        assertEquals("Call from Alice", indicator.getString("message"));

        Bundle opened = shadowOf(app).getNextStartedActivity().getBundleExtra("AhoyReactorBundle");
        assertEquals("NotifyIncomingCall", opened.getString("pushType"));

        // The stored incoming-call push is handed out once: the first call resolves with it, and
        // the second finds nothing and rejects.
        PromiseImpl kept = promise();
        module().getAhoyLastIncomingCallPush(kept);
        assertEquals("aa", ((ReadableMap) kept.getValue()).getString("wasSetLastIncomingCallPushFrom"));
        PromiseImpl again = promise();
        module().getAhoyLastIncomingCallPush(again);
        assertNotNull(again.getError());

        // The lock was held after delivery and must be released once 41 seconds of main-looper
        // time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void connectingIndicatorSpeaksChineseAndIsShownOnlyWhenNoneIs() {
        launch(launcherIntent());
        Locale locale = Locale.getDefault();
        // The default locale is switched only around the delivery and is restored in finally, so
        // later tests keep it even if deliver throws; the indicator texts are built during
        // delivery, so they are still Chinese after the restore.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        try {
            deliver("pushType", "NotifyIncomingCall", "callerID", "Alice");
        } finally {
            Locale.setDefault(locale);
        }
        Bundle indicator = shadowOf(app).getNextStartedService().getBundleExtra("com.ralvidex.ahoy.NotificationConfig");
        assertEquals("AHOY 來電連接中...", indicator.getString("title"));
        assertEquals("來自 Alice", indicator.getString("message"));

        // With AhoySdk.ready set, a second incoming call starts no indicator service and reports
        // one as already displayed; the null also depends on the first start having been taken off
        // the queue above.
        AhoySdk.ready.set(true);
        deliver("pushType", "NotifyIncomingCall");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(pushData().getBoolean("isCallStateIndicatorDisplayed"));
    }

    @Test
    public void onlyKnownPushTypesAreHandled() {
        launch(launcherIntent());
        // Neither an unknown pushType nor a message without one may give an event, a service start
        // or an activity start.
        deliver("pushType", "NotifySomethingElse");
        deliver("callerID", "Alice");

        assertFalse(eventNames().contains("AhoyFcmNotificationReceived"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushStartsReactWhenItIsNotRunning() {
        // Nothing is launched first, so React is not running when the push arrives; the event
        // still reaches JS, with both alive flags false.
        deliver("pushType", "NotifyNewMessage", "message", "hi");

        ReadableMap data = pushData();
        assertEquals("hi", data.getString("message"));
        assertFalse(data.getBoolean("isAppAlive0"));
        assertFalse(data.getBoolean("isAppAlive"));
    }

    @Test
    public void useStartActivityOpensTheActivityInsteadOfStartingReact() {
        // With useStartActivity set, the push opens the activity with its data and React stays
        // down, and the same marker appears both in the opened bundle and in AhoySdk's
        // incoming-call map.
        deliver("pushType", "NotifyIncomingCall", "useStartActivity", "1");

        Bundle opened = shadowOf(app).getNextStartedActivity().getBundleExtra("AhoyReactorBundle");
        assertEquals("na", opened.getString("wasSetLastIncomingCallPushFrom"));
        assertNull(reactContext());
        assertEquals("na", AhoySdk.getIncomingCallMap().getString("wasSetLastIncomingCallPushFrom"));
    }

    @Test
    public void newTokenAndRequestedTokenReachJs() {
        launch(launcherIntent());
        // The action matches the stub's ACTION_NEW_TOKEN, which hands the token extra to
        // onNewToken.
        Intent intent = new Intent(app, AhoyReactorFcmListenerService.class)
                .setAction("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1");
        Robolectric.buildService(AhoyReactorFcmListenerService.class, intent).create().startCommand(0, 1);
        idle();
        assertEquals("token-1", ((ReadableMap) lastEventData("AhoyFcmRegistered")).getString("deviceToken"));

        // The token requested here must be non-empty and must differ from token-1, so the second
        // event can't be a replay of the one above.
        module().requestPushNotificationPermissions();
        idle();
        String fetched = ((ReadableMap) lastEventData("AhoyFcmRegistered")).getString("deviceToken");
        assertFalse(fetched.isEmpty());
        assertFalse(fetched.equals("token-1"));
    }

    @Test
    public void reportSendsThePushDataAsTheQueryOfAGet() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            Bundle bundle = new Bundle();
            bundle.putString("pushType", "NotifyIncomingCall");
            bundle.putBoolean("isForeground", true);
            bundle.putBoolean("isAppAlive", false);
            AhoyUtils.reportToServerHttpGet(server.url("/report").toString(), bundle);

            // takeRequest returns null if no request arrives within 10 seconds, and the test then
            // fails with a NullPointerException on getMethod.
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("GET", request.getMethod());
            HttpUrl url = request.getRequestUrl();
            assertEquals("/report", url.encodedPath());
            assertEquals("NotifyIncomingCall", url.queryParameter("pushType"));
            // Booleans in the bundle reach the query as 1 and 0, and strings reach it unchanged.
            assertEquals("1", url.queryParameter("isForeground"));
            assertEquals("0", url.queryParameter("isAppAlive"));
        }
    }

    @Test
    public void bootStartsReactFetchesTheTokenAndStartsTheActivityInTheBack() {
        // A boot broadcast with no activity launched must bring React up, emit a token and start
        // the activity with useStartActivity 2 and FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS set.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertTrue(reactContext().hasActiveReactInstance());
        assertNotNull(lastEventData("AhoyFcmRegistered"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("2", started.getBundleExtra("AhoyReactorBundle").getString("useStartActivity"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
    }
}
