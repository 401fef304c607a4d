/*
 * Checks the module's device-facing calls against Robolectric's shadows: the launcher badge, audio
 * volume and ringer state, battery-optimisation pages, overlay calls, moving the task, keeping the
 * screen on, rejecting a native call, and screen broadcasts while locked. Each test launches the
 * app first and changes a shadowed service where needed. It then reads what the call resolved, or
 * what the app started, broadcast or emitted.
 */
package com.ralvidex.ahoy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class DeviceCallsTest extends AppTestCase {
    /**
     * Runs a promise-taking call and returns its value; only calls that resolve are checked this
     * way.
     */
    private static Object resolved(java.util.function.Consumer<PromiseImpl> call) {
        PromiseImpl promise = promise();
        call.accept(promise);
        return promise.getValue();
    }

    /** A home launcher that ShortcutBadger drives with the BADGE_COUNT_UPDATE broadcast. */
    private void installBadgeLauncher() {
        // Registers one activity for both the home intent and the BADGE_COUNT_UPDATE action, so
        // the badge code finds a default launcher that accepts its broadcast.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "fr.neamar.kiss";
        home.activityInfo.name = "fr.neamar.kiss.MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);
    }

    private int badgeBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts only badge broadcasts, leaving out anything else the app sends.
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void badgeNumberReachesTheLauncher() {
        launch(launcherIntent());
        installBadgeLauncher();
        module().setApplicationIconBadgeNumber(5);

        assertEquals(1, badgeBroadcasts());
        // The 5 arrives as the badge_count extra of the first broadcast.
        assertEquals(5, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("badge_count", -1));
    }

    @Test
    public void aFirstBadgeFailureDisablesTheBadgeForGood() {
        launch(launcherIntent());
        // Setting 3 before any launcher is installed fails, and that failure keeps 4 from being
        // sent even after a launcher exists.
        module().setApplicationIconBadgeNumber(3);
        installBadgeLauncher();
        module().setApplicationIconBadgeNumber(4);

        assertEquals(0, badgeBroadcasts());
    }

    @Test
    public void audioStateIsReported() {
        launch(launcherIntent());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        notificationManager().setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);

        // Volume is a fraction of the stream's maximum, here 5 over the music maximum. An unknown
        // name such as "bogus" reads the notification stream.
        assertEquals(5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), resolved(p -> module().getDeviceVolume("music", p)));
        assertEquals(3f / audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), resolved(p -> module().getDeviceVolume("bogus", p)));
        // Ringer mode and interruption filter come back as the names of their constants.
        assertEquals("RINGER_MODE_VIBRATE", resolved(p -> module().getRingerMode(p)));
        assertEquals("INTERRUPTION_FILTER_ALARMS", resolved(p -> module().getCurrentInterruptionFilter(p)));
        assertEquals(false, resolved(p -> module().isNativeCallActive(p)));
        // isNativeCallActive follows the audio mode and reports true in MODE_IN_CALL.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals(true, resolved(p -> module().isNativeCallActive(p)));
    }

    @Test
    public void batteryOptimisationIsReportedAndItsPagesOpen() {
        launch(launcherIntent());
        // By default the app is not exempt, so optimisation reports as enabled and the request
        // opens the per-app dialog for this package's URI.
        assertEquals(true, resolved(p -> module().isBatteryOptimizationEnabled(p)));
        assertEquals(true, resolved(p -> module().requestIgnoreBatteryOptimizations(p)));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.ralvidex.ahoy", request.getDataString());

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Once the app is exempt, the same request opens the general settings list instead, as
        // openBatteryOptimizationSettings does.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(false, resolved(p -> module().isBatteryOptimizationEnabled(p)));
        assertEquals(true, resolved(p -> module().requestIgnoreBatteryOptimizations(p)));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(true, resolved(p -> module().openBatteryOptimizationSettings(p)));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void overlayCallsStayWithinApi23To29() {
        launch(launcherIntent());
        PromiseImpl promise = promise();
        module().canDrawOverlay(promise);
        module().openDrawOverlayPermissionPage();

        // On the SDK level this test runs at, the promise settles with a null value and no
        // settings page opens.
        assertTrue(promise.isSettled());
        assertNull(promise.getValue());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void taskMovesBackOnlyWhenAskedAndLockedAndComesToFront() {
        AhoyActivity activity = launch(launcherIntent()).get();
        // With the device unlocked, moveTaskToBack(true) leaves the task; once KeyguardManager
        // reports the device locked, the task goes back.
        module().moveTaskToBack(true);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceLocked(true);
        module().moveTaskToBack(true);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        module().moveTaskToFront();
        // moveTaskToFront starts the activity with moveTaskToFront set true in its
        // AhoyReactorBundle.
        assertTrue(shadowOf(app).getNextStartedActivity().getBundleExtra("AhoyReactorBundle").getBoolean("moveTaskToFront"));
    }

    @Test
    public void reportIsTalkingKeepsTheScreenOn() {
        AhoyActivity activity = launch(launcherIntent()).get();
        module().reportIsTalking(true);
        // The window flag changes on posted work, so the looper is drained before the flag is
        // read.
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        module().reportIsTalking(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void rejectNativeCallIsUnsupportedWithoutEndCall() {
        launch(launcherIntent());
        PromiseImpl unsupported = promise();
        module().rejectNativeCall(unsupported);
        // Without an end-call facility, the promise rejects with exactly this message.
        assertEquals("rejectNativeCall: unsupported", unsupported.getError().getMessage());
    }

    @Test
    public void screenChangesWhileLockedWakeAndTellJs() {
        launch(launcherIntent());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off while unlocked emits no AhoyScreenLocked event.
        assertFalse(eventNames().contains("AhoyScreenLocked"));

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Screen on while locked emits the string "true" and takes a wake lock that is still held.
        assertEquals("true", lastEventData("AhoyScreenLocked"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
