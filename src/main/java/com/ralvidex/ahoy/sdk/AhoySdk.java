/*
 * Static helpers shared by the activity, the receivers and the React module. They store the
 * notification maps that AhoyActivity fills, start or wait for the React context, look up
 * AhoyReactorModule to send events, and build launch intents with a fixed set of flags. System
 * services and two partial wake locks are cached lazily in one singleton created by double-checked
 * locking. Events and tokens sent before a React context exists are dropped; createReactAndRun
 * defers work until that context is ready.
 */
package com.ralvidex.ahoy.sdk;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ralvidex.ahoy.MainApplication;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AhoySdk {
    /**
     * volatile is required for getInstance's double-checked locking to publish a fully built
     * object to other threads.
     */
    private static volatile AhoySdk instance;
    /**
     * Filled lazily by the private getters below from the first context passed in; later contexts
     * are not used for these.
     */
    private KeyguardManager keyguardManager;
    private PowerManager powerManager;
    /**
     * Two locks are kept: one is held until released explicitly, the other is acquired with a
     * timeout.
     */
    private PowerManager.WakeLock partialWakeLock;
    private PowerManager.WakeLock partialWakeLockReleaseAfter;

    /*
       initialMap / incomingCallMap
       initialization data taken from notifications. A newer value replaces
       whatever was stored before.
     */
    public static WritableMap initialMap, incomingCallMap;

    public static AtomicBoolean ready = new AtomicBoolean(false);

    AhoySdk() {}

    /**
     * Looks up the string resource named ahoy_report_url by name at run time, then sends the
     * bundle's entries as query parameters in an asynchronous GET.
     */
    public static void reportBundle(Bundle bundle) {
        final Application app = getApplication();
        AhoyUtils.reportToServerHttpGet(app.getString(app.getResources().getIdentifier("ahoy_report_url", "string", app.getPackageName())), bundle);
    }

    public static void sendEvent(String eventName) {
        // The data string is empty.
        sendEventWithData(eventName, "");
    }

    public static void sendEventWithData(String eventName, String dataStr) {
        AhoyReactorModule m;

        // The event is dropped silently when no React context exists yet.
        if ((m = getAhoyModule()) != null) {
            m.sendEvent(eventName, dataStr);
        }
    }

    /*
        stores a copy of the map, replacing any previous one.
     */
    public static void setInitialMap(WritableMap map) {
        initialMap = ((map != null) ? map.copy() : null);
    }

    public static void setIncomingCallMap(WritableMap map) {
        // Follows the same copy-and-replace rule as setInitialMap.
        incomingCallMap = ((map != null) ? map.copy() : null);
    }

    public static void acquirePartialWakeLock(Context context) {
        final PowerManager.WakeLock lock = getPartialWakeLock(context);
        // Synchronizing on the shared lock keeps the isHeld check and the acquire together when
        // threads race; because the lock is not reference-counted, one release frees it.
        synchronized (lock) {
            if (!lock.isHeld()) {
                lock.acquire();
                Log.d("AhoySDK", "acquirePartialWakeLock()");
            }
        }
    }

    public static void releasePartialWakeLock(Context context) {
        final PowerManager.WakeLock lock = getPartialWakeLock(context);
        synchronized (lock) {
            if (lock.isHeld()) {
                lock.release();
                Log.d("AhoySDK", "releasePartialWakeLock()");
            }
        }
    }

    public static void acquirePartialWakeLockReleaseAfter(Context context, int timeMilli) {
        final PowerManager.WakeLock lock = getPartialWakeLockReleaseAfter(context);
        // A held lock is released first, which restarts the timeout. For example, a 5000 ms call
        // made 2000 ms after a 10000 ms call leaves the lock held for 5000 ms from now, not 8000.
        synchronized (lock) {
            if (lock.isHeld()) {
                lock.release();
            }
            lock.acquire(timeMilli);
        }
        Log.d("AhoySDK", String.format("acquirePartialWakeLockReleaseAfter(%s)", timeMilli));
    }

    public static boolean isScreenInteractive(Context context) {
        final int version = android.os.Build.VERSION.SDK_INT;
        final PowerManager pm = getPowerManager(context);
        // isInteractive needs API 20; older versions fall back to isScreenOn.
        if (version >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isInteractive();
        } else {
            return pm.isScreenOn();
        }
    }

    public static boolean isDeviceLocked(Context context) {
        boolean isLocked = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            isLocked = getKeyguardManager(context).isDeviceLocked();
        } else {
            isLocked = getKeyguardManager(context).isKeyguardLocked();
        }
        // Returns true if either the version-specific check or inKeyguardRestrictedInputMode
        // reports the device as locked.
        return (isLocked | getKeyguardManager(context).inKeyguardRestrictedInputMode());
    }

    /*
       this method will post a runnable message to the UI thread message queue,
       by getting Handler from Main Looper. The runnable runs once the React
       context exists; the context is created first if needed.
     */
    public static void createReactAndRun(ReactApplication reactApplication, Runnable runnable) {
        (new Handler(android.os.Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                final ReactInstanceManager mInstanceManager = reactApplication.getReactNativeHost().getReactInstanceManager();

                // check instance
                ReactContext reactContext = null;
                // When a live context already exists, the runnable runs at once on the main thread
                // and no listener is added.
                if (((reactContext = mInstanceManager.getCurrentReactContext()) != null) &&
                        reactContext.hasActiveReactInstance()) {
                    Log.d("AhoySDK", "createReactAndRun() already created");
                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }

                // The listener removes itself after the first initialization, so the runnable runs
                // once even if the context is recreated later.
                mInstanceManager.addReactInstanceEventListener(new ReactInstanceEventListener() {
                    @Override
                    public void onReactContextInitialized(ReactContext rc) {
                        Log.d("AhoySDK", "createReactAndRun() created");
                        if (runnable != null) {
                            runnable.run();
                        }
                        mInstanceManager.removeReactInstanceEventListener(this);
                    }
                });

                // Avoids starting a second creation when one is already under way; the listener
                // above still fires when that creation finishes.
                if (!mInstanceManager.hasStartedCreatingInitialContext()) {
                    mInstanceManager.createReactContextInBackground();
                }
            }
        });
    }

    public static WritableMap getInitialMap() {
        // Returns a copy, so the caller can change it without altering the stored map; returns
        // null when nothing was stored.
        return (initialMap != null ? initialMap.copy() : null);
    }

    private static AhoyReactorModule getAhoyModule() {
        // Returns null until a React context exists; callers take null to mean React is not ready.
        final ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
        return (reactContext != null ? reactContext.getNativeModule(AhoyReactorModule.class) : null);
    }

    public static WritableMap getIncomingCallMap() {
        return (incomingCallMap != null ? incomingCallMap.copy() : null);
    }

    public static Application getApplication() {
        return MainApplication.getInstance();
    }

    public static AhoySdk getInstance() {
        // double-checked locking
        if (instance == null) {
            synchronized (AhoySdk.class) {
                if (instance == null) {
                    instance = new AhoySdk();
                }
            }
        }
        return instance;
    }

    private static KeyguardManager getKeyguardManager(Context context) {
        AhoySdk sdk = getInstance();
        // The first service obtained is cached; later calls ignore their context argument.
        if (sdk.keyguardManager == null) {
            sdk.keyguardManager = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
        }
        return sdk.keyguardManager;
    }

    public static Intent createLaunchIntent(Context context) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        // cloneFilter keeps only the action, data, type, component and categories of the launch
        // intent, not its extras or flags; SINGLE_TOP is then added.
        final Intent launchIntent = pm.getLaunchIntentForPackage(packageName).cloneFilter();
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return launchIntent;
    }

    private static PowerManager.WakeLock getPartialWakeLock(Context context) {
        AhoySdk sdk = getInstance();
        // Created once with the tag AhoyPartialLock and set not to count references, so repeated
        // acquires need only one release.
        if (sdk.partialWakeLock == null) {
            sdk.partialWakeLock = getPowerManager(context).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AhoyPartialLock");
            sdk.partialWakeLock.setReferenceCounted(false);
        }
        return sdk.partialWakeLock;
    }

    private static PowerManager.WakeLock getPartialWakeLockReleaseAfter(Context context) {
        AhoySdk sdk = getInstance();
        if (sdk.partialWakeLockReleaseAfter == null) {
            sdk.partialWakeLockReleaseAfter = getPowerManager(context).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AhoyPartialLockReleaseAfter");
            sdk.partialWakeLockReleaseAfter.setReferenceCounted(false);
        }
        return sdk.partialWakeLockReleaseAfter;
    }

    private static PowerManager getPowerManager(Context context) {
        AhoySdk sdk = getInstance();
        // Cached the same way as the keyguard service.
        if (sdk.powerManager == null) {
            sdk.powerManager = ((PowerManager)context.getSystemService(Context.POWER_SERVICE));
        }
        return sdk.powerManager;
    }

    public static void getPushNotificationToken() {
        // Works asynchronously: the token reaches React only if the module exists when Firebase
        // completes. On failure the exception is logged and nothing is sent.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.e("AhoySDK", "getPushNotificationToken() Unable to get FCM Token. exception = ", task.getException());
                    return;
                }
                final String token = task.getResult();
                sendFcmToken(token);
            }
        });
    }

    public static void sendFcmToken(String fcmToken) {
        final AhoyReactorModule m;
        if ((m = getAhoyModule()) != null) {
            m.sendFcmTokenToReact(fcmToken);
        } else {
            // The token is not kept for later, so it is lost if React is not up.
            Log.d("AhoySDK", "AhoySDK.sendFcmTokenToReact() AhoyReactor is null");
        }
    }

    public static ReactApplication getReactApplication() {
        return (ReactApplication)getApplication();
    }

    public static ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }

    public static ReactNativeHost getReactNativeHost() {
        return getReactApplication().getReactNativeHost();
    }


    public static void startActivityWithBundle(Context context, Bundle bundle) {
        // Same as startAhoyActivity with no extra flags.
        startAhoyActivity(context, bundle, 0);
    }

    public static void startAhoyActivity(Context applicationContext, Bundle bundleForInitialization, int extraFlags) {
        Log.d("AhoySDK", "startAhoyActivity()");
        Intent intent = createLaunchIntent(applicationContext);
        // The bundle travels under the "AhoyReactorBundle" extra that AhoyActivity.onCreate reads;
        // the default flags are always added, and extraFlags only when nonzero.
        intent.putExtra("AhoyReactorBundle", bundleForInitialization);
        intent.addFlags(getDefaultActivityFlags());

        if (extraFlags != 0) {
            intent.addFlags(extraFlags);
        }
        applicationContext.startActivity(intent);
    }

    public static int getDefaultActivityFlags() {
        return getActivityFlags(0);
    }

    public static int getActivityFlags(int extraFlags) {
        final boolean expandMode = extraFlags != 0;

        // The base set is SINGLE_TOP, NEW_TASK, NO_USER_ACTION, REORDER_TO_FRONT and NO_ANIMATION;
        // getDefaultActivityFlags passes 0, so it gets only this set plus the version bits below.
        int intentFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        if (expandMode) {
            intentFlags |= extraFlags;
        }

        final int version = android.os.Build.VERSION.SDK_INT;
        // Below API 27 the raw bits 0x280000 are OR-ed in, and below 26 also 0x400000; from 27 on
        // only the named flags are used.
        if (version < 27) {
            intentFlags |= 0x280000;
            if (version < 26) {
                intentFlags |= 0x400000;
            }
        }
        return intentFlags;
    }

    public static void logIntent(Intent intent, String level) {
        // Logs the action, categories, type and each extra's key and class name, while printing
        // the data and extra values as a masked placeholder.
        if (MainApplication.isDebug() == false) {
            return;
        }
        if (intent != null) {
            Log.d("AhoySDK", String.format("======== %s.inspectIntent() START=======", level));
            final Set<String> categories = intent.getCategories();

            // action
            Log.d("AhoySDK", String.format("INTENT Action: %s", intent.getAction()));

            if (categories != null) {
                Log.d("AhoySDK", String.format("INTENT Categories: %s", Arrays.toString(categories.toArray())));
            } else {
                Log.d("AhoySDK", String.format("INTENT Categories: null"));
            }

            Log.d("AhoySDK", String.format("INTENT TYPE: %s", intent.getType()));

            String data = intent.getDataString();
            if (data != null) {
                Log.d("AhoySDK",  String.format("INTENT DATA: __MASKED_VALUE__"));
            } else {
                Log.d("AhoySDK",  String.format("INTENT DATA: %s", data));
            }

            // extras
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String str : bundle.keySet()) {
                    final Object val = bundle.get(str);
                    if (val != null) {
                        Log.d("AhoySDK", String.format("INTENT BUNDLE EXTRAS: %s = __MASKED_VALUE__ (%s)", str, val.getClass().getName()));
                    } else {
                        Log.d("AhoySDK", String.format("INTENT BUNDLE EXTRAS: %s = null (null)", str));
                    }
                }
            } else {
                Log.d("AhoySDK", String.format("INTENT BUNDLE EXTRAS: null"));
            }

            Log.d("AhoySDK", String.format("======== %s.inspectIntent() END=======", level));
        }
    }

    public static boolean isInCall(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // True only for MODE_IN_CALL; every other audio mode gives false.
        return (audioManager.getMode() == AudioManager.MODE_IN_CALL);
    }

    public static boolean isReactInstanceActive() {
        ReactInstanceManager reactInstanceManager;

        // True only when the manager, a current context and an active instance all exist.
        if ((reactInstanceManager = getReactInstanceManager()) != null &&
                reactInstanceManager.getCurrentReactContext() != null &&
                reactInstanceManager.getCurrentReactContext().hasActiveReactInstance()) {
            return true;
        }
        return false;
    }

    public static void sendKeyEvent(String keyEvent) {
        final AhoyReactorModule m;
        // Forwarded only when React is up; otherwise the key event is lost.
        if ((m = getAhoyModule()) != null) {
            m.notifyKeyEvent(keyEvent);
        }
    }
}
