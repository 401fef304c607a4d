/*
 * Base class for the sdk tests. Before each test it clears static state in AhoySdk,
 * AhoyNotificationHandler, ApplicationBadgeHelper and AhoyReactorModule, then takes the new
 * application. Tests call launch to start AhoyActivity and drain the main looper, reach the native
 * module through the current React context, and read what JS would receive from that context's
 * emitted events. Small helpers build intents, string maps and promises, and return system
 * services whose Robolectric shadows the tests steer.
 */
package com.ralvidex.ahoy.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.ralvidex.ahoy.MainApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android does and stands in for its JS. Robolectric makes a new application for
 * each test but keeps static fields, so the process-wide state that a device would start afresh is
 * cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Assigned in resetProcessState after the resets, so every helper uses the application of the
     * current test.
     */
    protected MainApplication app;

    @Before
    public void resetProcessState() {
        // Without these resets a test would see the singletons, cached services, badge state and
        // stored launch data left by the test before it.
        ReflectionHelpers.setStaticField(AhoySdk.class, "instance", null);
        ReflectionHelpers.setStaticField(AhoyNotificationHandler.class, "notificationManager", null);
        ReflectionHelpers.setStaticField(AhoyNotificationHandler.class, "application", null);
        ReflectionHelpers.setField(ApplicationBadgeHelper.instance, "automaticBadgerEnabled", null);
        AhoySdk.initialMap = null;
        AhoySdk.incomingCallMap = null;
        AhoySdk.ready.set(false);
        AhoyReactorModule.onAppReady_dialNumberFromThirdParty = null;
        // Robolectric has already created this test's application, so the static instance is set
        // by now.
        app = MainApplication.getInstance();
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    protected static Intent dialIntent(String number) {
        // The number is appended as given, with no escaping.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
    }

    /**
     * Launches AhoyActivity with the intent and lets React come up. The keyguard is up, as when a call
     * comes in: Robolectric's requestDismissKeyguard fails on the activity's null callback otherwise.
     */
    protected ActivityController<AhoyActivity> launch(Intent intent) {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // setup takes the activity through create, start and resume.
        ActivityController<AhoyActivity> controller = Robolectric.buildActivity(AhoyActivity.class, intent).setup();
        // Without draining the main looper, the current React context may still be null when
        // module() is called.
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ReactContext reactContext() {
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /** The AhoyReactor module of the running React context, as JS reaches it. */
    protected AhoyReactorModule module() {
        return reactContext().getNativeModule(AhoyReactorModule.class);
    }

    protected List<String> eventNames() {
        List<String> names = new ArrayList<>();
        // Duplicates are kept, which is what tests that count with Collections.frequency rely on.
        for (Map.Entry<String, Object> event : reactContext().getEmittedEvents()) {
            names.add(event.getKey());
        }
        return names;
    }

    /**
     * Keeps overwriting on each match, so the data of the last event with that name is returned,
     * or null if none was emitted.
     */
    protected Object lastEventData(String name) {
        Object data = null;
        for (Map.Entry<String, Object> event : reactContext().getEmittedEvents()) {
            if (event.getKey().equals(name)) {
                data = event.getValue();
            }
        }
        return data;
    }

    protected static PromiseImpl promise() {
        return new PromiseImpl();
    }

    /**
     * Pairs are key then value; an odd count throws on the last key.
     */
    protected static WritableMap map(String... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** No process of the app is in the foreground. */
    protected void setAppInBackground() {
        // An empty process list means the app is not reported in the foreground, and the call
        // indicator then builds its notification with buttons.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
    }

    protected int mipmap(String name) {
        // Returns 0 when no mipmap has that name.
        return app.getResources().getIdentifier(name, "mipmap", app.getPackageName());
    }
}
