/*
 * Checks how AhoyActivity hands launch and new-intent data to JS. A dial number or an
 * AhoyReactorBundle given at launch is read once through getAhoyConstants, while the same data
 * reaching a running activity is emitted as an event. The tests also cover volume keys, the
 * lock-screen window flags and the call indicator being cancelled when the activity is destroyed.
 * Each test launches through AppTestCase and reads results from the React context's emitted
 * events.
 */
package com.ralvidex.ahoy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

public class ActivityTest extends AppTestCase {
    /**
     * Resolves getAhoyConstants and returns its value, which the tests below expect to be null
     * once the launch data has been read.
     */
    private ReadableMap constants() {
        PromiseImpl promise = promise();
        module().getAhoyConstants(promise);
        return (ReadableMap) promise.getValue();
    }

    /**
     * Packs string pairs into the AhoyReactorBundle extra that AhoyActivity reads; an odd number
     * of arguments overruns the array on the last key.
     */
    private static Intent withBundle(Intent intent, String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent.putExtra("AhoyReactorBundle", bundle);
    }

    @Test
    public void dialAtLaunchGivesTheNumberOnce() {
        launch(dialIntent("+15550100"));

        // The first read gives the number without its tel: scheme. The second read rejects, so the
        // number is delivered only once.
        assertEquals("+15550100", constants().getString("dialNumberFromThirdParty"));
        PromiseImpl again = promise();
        module().getAhoyConstants(again);
        assertNotNull(again.getError());
    }

    @Test
    public void dialOnNewIntentIsEmittedAndOnAppReadyDeliversItOnce() {
        // A dial intent reaching the running activity is emitted at once as
        // AhoyReactorDialNumberFromThirdParty, rather than kept as a constant.
        launch(launcherIntent()).newIntent(dialIntent("123"));
        assertEquals(Collections.singletonList("AhoyReactorDialNumberFromThirdParty"), eventNames());
        assertEquals("123", lastEventData("AhoyReactorDialNumberFromThirdParty"));

        // The first onAppReady emits the stored number again and the second adds nothing: 1 from
        // newIntent plus 1 here gives the 2 counted below.
        module().onAppReady(promise());
        module().onAppReady(promise());
        assertEquals(2, Collections.frequency(eventNames(), "AhoyReactorDialNumberFromThirdParty"));
    }

    @Test
    public void launchDataIsGivenOnceAndUseStartActivity2MovesTheTaskBack() {
        // useStartActivity "2" sends the task to the back while still keeping the bundle for JS to
        // read.
        AhoyActivity activity = launch(withBundle(launcherIntent(), "ahoyEvent", "AhoyReactorOnNotificationClick", "useStartActivity", "2")).get();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals("AhoyReactorOnNotificationClick", constants().getString("ahoyEvent"));
        // A second read gets null, because launch data is given only once.
        assertEquals(null, constants());
    }

    @Test
    public void incomingCallLaunchGoesToTheLastPushAndClearRemovesConstants() {
        // A NotifyIncomingCall bundle becomes the last incoming-call push instead of launch
        // constants, which is why constants() is null below.
        launch(withBundle(launcherIntent(), "pushType", "NotifyIncomingCall"));
        PromiseImpl push = promise();
        module().getAhoyLastIncomingCallPush(push);
        // A push taken from this launch reads back with an empty wasSetLastIncomingCallPushFrom.
        assertEquals("", ((ReadableMap) push.getValue()).getString("wasSetLastIncomingCallPushFrom"));
        assertEquals(null, constants());

        launch(withBundle(launcherIntent(), "ahoyEvent", "AhoyReactorOnNotificationClick"));
        // clearAhoyConstants drops the launch data before JS has read it.
        module().clearAhoyConstants();
        assertEquals(null, constants());
    }

    @Test
    public void notificationTapWhileRunningEmitsItsEventWithTheButtonAction() {
        ActivityController<AhoyActivity> controller = launch(launcherIntent());
        Intent tap = withBundle(launcherIntent(), "ahoyEvent", "AhoyReactorOnCallStateIndicatorClick")
                .putExtra("NOTIFICATION_BUTTON_ACTION_TYPE", "RejectCall");
        // The tap reaches onNewIntent, and its button action is carried into the data of the
        // emitted event.
        controller.newIntent(tap);

        ReadableMap data = (ReadableMap) lastEventData("AhoyReactorOnCallStateIndicatorClick");
        assertEquals("RejectCall", data.getString("NOTIFICATION_BUTTON_ACTION_TYPE"));
        // The activity removes the bundle extra from the very intent it was given.
        assertFalse(tap.hasExtra("AhoyReactorBundle"));
    }

    @Test
    public void volumeKeysAreSentToJs() {
        // A key before React has come up has no module to go to.
        Robolectric.buildActivity(AhoyActivity.class, launcherIntent()).get()
                .onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Only volume keys are forwarded, as their key code in string form: KEYCODE_VOLUME_UP is
        // 24. The A key adds no event, and neither did the key sent before React was up.
        AhoyActivity activity = launch(launcherIntent()).get();
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));

        assertEquals(Collections.singletonList("AhoyKeyEvent"), eventNames());
        assertEquals("24", lastEventData("AhoyKeyEvent"));
    }

    @Test
    public void showsOverTheLockScreenAndClosingCancelsTheCallIndicator() {
        ActivityController<AhoyActivity> controller = launch(launcherIntent());
        // Show-when-locked and turn-screen-on let the activity appear over the keyguard.
        assertTrue(shadowOf(controller.get()).getShowWhenLocked());
        assertTrue(shadowOf(controller.get()).getTurnScreenOn());

        // Posts with the call indicator's id and tag, so destroying the activity has a
        // notification to cancel.
        module().sendLocalNotification(map("notificationId", "55790008", "notificationTag", "AhoyReactorCallIndicator"), promise());
        assertEquals(1, notificationManager().getActiveNotifications().length);
        // Going through pause, stop and destroy cancels the indicator notification.
        controller.pause().stop().destroy();
        assertEquals(0, notificationManager().getActiveNotifications().length);
    }
}
