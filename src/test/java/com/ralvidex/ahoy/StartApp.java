/*
 * Runs the app end to end under Robolectric. It locks the keyguard, launches AhoyActivity with a
 * launcher intent that carries a tel: URI and drains the main looper so React comes up. It then
 * calls getAhoyConstants on the live native module and prints whatever the promise holds. Nothing
 * is asserted; the printed lines show whether the app started.
 */
package com.ralvidex.ahoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.ralvidex.ahoy.sdk.AhoyActivity;
import com.ralvidex.ahoy.sdk.AhoyReactorModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app under Robolectric as Android does, with the launcher intent carrying a
 * tel: URI, then calls getAhoyConstants as the app's JS would. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Sends Robolectric's log output to standard output, so the app's log lines appear next to
        // the printed results.
        ShadowLog.stream = System.out;
        // The application Robolectric created for this run; its onCreate has already set the
        // static instance.
        MainApplication app = MainApplication.getInstance();
        // The device is locked, as when a call comes in; the activity shows over the lock screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setData(Uri.parse("tel:+15550100"));
        Robolectric.buildActivity(AhoyActivity.class, launcher).setup();
        // Runs the queued main-thread work, so the React context read below exists.
        shadowOf(Looper.getMainLooper()).idle();

        ReactContext reactContext = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        AhoyReactorModule module = reactContext.getNativeModule(AhoyReactorModule.class);
        System.out.println("React context: " + reactContext + ", active: " + reactContext.hasActiveReactInstance());
        System.out.println("Module: " + module.getName() + " (" + module.getClass().getName() + ")");

        PromiseImpl promise = new PromiseImpl();
        module.getAhoyConstants(promise);
        // Prints the rejection if the call rejected, otherwise the resolved constants map.
        System.out.println("getAhoyConstants() -> " + (promise.getError() != null ? promise.getError() : promise.getValue()));
    }
}
