/*
 * Exposes a React Native module named "AhoyReactor" that gives JS access to notifications, audio
 * volume and ringer mode, Do Not Disturb state, battery optimization and overlay settings, badge
 * counts, task movement, the keep-screen-on flag and ending a native call. Events go to JS through
 * sendEvent, which drops them when no React instance is active. The constructor registers
 * lifecycle and activity listeners and a screen on/off receiver, which invalidate removes. It also
 * looks up the hidden telephony interface by reflection and, on Android O and later, creates
 * notification channels. Intents that reach the activity are forwarded by onNewIntent, either as a
 * named event built from a notification bundle or as a dial number from another app. Pushed data
 * read through getAhoyConstants and getAhoyLastIncomingCallPush is cleared on read, and a dial
 * number held in onAppReady_dialNumberFromThirdParty is delivered once, when JS calls onAppReady.
 */
package com.ralvidex.ahoy.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@ReactModule(name = AhoyReactorModule.REACT_NATIVE_MODULE_NAME)
public class AhoyReactorModule extends ReactContextBaseJavaModule implements LifecycleEventListener, ActivityEventListener {
    public final static String TAG = "AhoyReactor";
    /**
     * Holds a dial number waiting for JS to start; onAppReady sends it and resets it to null.
     */
    public static String onAppReady_dialNumberFromThirdParty = null;

    private static final String AHOY_APP_ID = "com.ralvidex.ahoy";
    private static final String PLAY_STORE_APP_ID = "com.android.vending";
    public static final String REACT_NATIVE_MODULE_NAME = "AhoyReactor";
    private static final String SIGNATURE = "355422f9ae5b9543c150a270284ab55520f5b0ee5ddd2eca251b2886b140f942";

    private TelephonyManager mTelephonyManager;
    /**
     * Set by getITelephonyInternal only when reflection succeeds; if it is non-null,
     * mTelephonyEndCall is non-null too, because endCall is resolved first in the same try block.
     */
    private Object mTelephonyObject = null;
    private Method mTelephonyEndCall = null;
    /**
     * Resolved after mTelephonyObject, so it can be null even when the telephony object exists,
     * and rejectNativeCall checks it on its own.
     */
    private Method mTelephonySilenceRinger = null;
    private String mAhoySdkAppState = "uninitialised";
    private AhoyReactorScreenOnOffReceiver mAhoyReactorScreenOnOffReceiver;

    /**
     * Both listener registrations let the React context call back onHostResume, onHostPause,
     * onHostDestroy, onActivityResult and onNewIntent.
     */
    public AhoyReactorModule(ReactApplicationContext context) {
        super(context);
        context.addLifecycleEventListener(this);
        context.addActivityEventListener(this);

        getTelephonyManager();
        registerScreenOnOffReceiver();
        getITelephonyInternal();

        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AhoyNotificationHandler.createNotificationChannels(context);
        }

        Log.d(TAG, "AHOY Reactor initialized");
	}
	
    /**
     * Creates the receiver lazily and keeps one instance, so unregisterReceiver removes the same
     * object that was registered.
     */
    private AhoyReactorScreenOnOffReceiver getAhoyReactorScreenOnOffReceiver() {
        if (this.mAhoyReactorScreenOnOffReceiver == null) {
            this.mAhoyReactorScreenOnOffReceiver = new AhoyReactorScreenOnOffReceiver();
        }
        return this.mAhoyReactorScreenOnOffReceiver;
    }

    /**
     * Gets the service manager through ServiceManagerNative.asInterface with a local Binder, asks
     * it for the phone service binder, and wraps that with the first nested class of ITelephony
     * taken as its stub. If any step throws, the fields keep whatever was already set and the
     * failure is only logged, so rejectNativeCall later reports "unsupported".
     */
    private void getITelephonyInternal() {
        // Looks up the hidden ITelephony interface via reflection
        try {
            Class<?> TELEPHONY_CLASS = Class.forName("com.android.internal.telephony.ITelephony");
            Class<?> TELEPHONY_STUB_CLASS = TELEPHONY_CLASS.getClasses()[0];

            Class<?> SERVICE_MANAGER_CLASS = Class.forName("android.os.ServiceManager");
            Class<?> SERVICE_MANAGER_NATIVE_CLASS = Class.forName("android.os.ServiceManagerNative");

            Method getTelephonyServiceMethod = SERVICE_MANAGER_CLASS.getMethod("getService", String.class);
            Method getITelephonyMethod = SERVICE_MANAGER_NATIVE_CLASS.getMethod("asInterface", IBinder.class);

            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            IBinder telephonyBinder = (IBinder) getTelephonyServiceMethod.invoke(getITelephonyMethod.invoke(null, tmpBinder), Context.TELEPHONY_SERVICE);

            Method asInterfaceMethod = TELEPHONY_STUB_CLASS.getMethod("asInterface", IBinder.class);
            mTelephonyEndCall = TELEPHONY_CLASS.getMethod("endCall");
            mTelephonyObject = asInterfaceMethod.invoke(null, telephonyBinder);
            Log.d(TAG, "TelephonyManager internal supported");
            mTelephonySilenceRinger = TELEPHONY_CLASS.getMethod("silenceRinger");
        } catch (Exception e) {
            Log.d(TAG, "TelephonyManager internal not supported");
        }
    }

    /**
     * Gives the current volume as a fraction of the stream maximum; for example, 5 of a maximum of
     * 15 gives 0.333.
     */
    private float getNormalizationVolume(int volType) {
        AudioManager audioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(volType);
        int maxVolume = audioManager.getStreamMaxVolume(volType);
        return volume * 1.0f / maxVolume;
    }

    private void getTelephonyManager() {
        try {
            mTelephonyManager = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            mTelephonyManager = null;
        }
    }

    /**
     * STREAM_ACCESSIBILITY exists only from API 26, so below that "accessibility" is read as
     * "notification"; any unknown name also maps to the notification stream.
     */
    private int getVolType(String recType) {
        if (recType.equals("accessibility") && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            recType = "notification";
        }
        switch(recType) {
            case "voice_call": return AudioManager.STREAM_VOICE_CALL;
            case "system": return AudioManager.STREAM_SYSTEM;
            case "ring": return AudioManager.STREAM_RING;
            case "music": return AudioManager.STREAM_MUSIC;
            case "alarm": return AudioManager.STREAM_ALARM;
            case "dtmf": return AudioManager.STREAM_DTMF;
            case "accessibility": return AudioManager.STREAM_ACCESSIBILITY;
            default: return AudioManager.STREAM_NOTIFICATION;
        }
    }

    /**
     * Registered on the application context for both screen on and screen off, so every switch of
     * the screen runs the lock check.
     */
    private void registerScreenOnOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getReactApplicationContext().registerReceiver(this.getAhoyReactorScreenOnOffReceiver(), filter);
    }

    /**
     * Does nothing while the device is unlocked; when it is locked, it asks AhoySdk for a partial
     * wake lock with 40000 ms and emits "AhoyScreenLocked" with the string "true".
     */
    private void sendEventIfScreenLocked() {
        if (!AhoySdk.isDeviceLocked(getReactApplicationContext())) return;
        AhoySdk.acquirePartialWakeLockReleaseAfter(getReactApplicationContext(), 40000);
        this.sendEvent("AhoyScreenLocked", "true");
    }

    private void unregisterReceiver() {
        if (this.mAhoyReactorScreenOnOffReceiver != null) {
            getReactApplicationContext().unregisterReceiver(this.mAhoyReactorScreenOnOffReceiver);
        }
    }

    /**
     * Below API 23 there is no battery optimization, so the app counts as exempt and
     * isBatteryOptimizationEnabled resolves false.
     */
    public boolean _isIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        ReactApplicationContext reactContext = this.getReactApplicationContext();
        PowerManager pm = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(reactContext.getPackageName());
    }

    /**
     * When true, the flag opens the system dialog asking to exempt this package, which needs the
     * package URI; when false, it opens the general battery optimization list. NEW_TASK is set
     * because the activity is started from the application context. The method returns false below
     * API 23 or when the start throws.
     */
    public boolean _openBatteryOptimizationSettings(boolean isIgnoring) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            ReactApplicationContext reactContext = this.getReactApplicationContext();
            String packageName = reactContext.getPackageName();
            Intent intent = new Intent();
            intent.setAction(isIgnoring
                ? Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                : Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            );
            if (isIgnoring) {
                intent.setData(Uri.parse("package:" + packageName));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);

            return true;
        } catch (Exception e) {
            Log.d(TAG, "_openBatteryOptimizationSettings() exception");
        }

        return false;
    }

    /**
     * The JS NativeEventEmitter calls addListener and removeListeners; events are emitted through
     * sendEvent whether or not they were called.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // Intentionally empty.
    }

    @ReactMethod
    public void callStateIndicator(ReadableMap readableMap, Promise promise) {
        Bundle bundle = Arguments.toBundle(readableMap);
        int result = AhoyNotificationHandler.showCallStateIndicator(getReactApplicationContext(), bundle);

        Exception error = null;
        // Result -1 means an unknown call state and -2 means a failure; any other value resolves
        // true.
        if (result == -1) {
            error = new Exception("callStateIndicator: unknow callState");
        }
        else if (result == -2) {
            error = new Exception("callStateIndicator: failed");
        }

        if (error != null) {
            promise.reject(error);
        }
        else {
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void canDrawOverlay(Promise promise) {
        // Resolves null, meaning the answer is unknown, when there is no activity or when the API
        // level is outside 23 to 29.
        Activity ca = this.getCurrentActivity();
        if (ca == null) {
            Log.d(TAG, "canDrawOverlay() activity is null");
            promise.resolve(null);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            promise.resolve(Settings.canDrawOverlays(ca));
        } else {
            promise.resolve(null);
        }
    }


    @ReactMethod
    public void cancelAllLocalNotifications(Promise promise) {
        try {
            AhoyNotificationHandler.cancelAllNotifications(this.getReactApplicationContext());
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(new Exception("cancelAllLocalNotifications: failed. err: " + e));
        }
    }

    @ReactMethod
    public void cancelLocalNotification(String notificationId, String tag, Promise promise) {
        try {
            // A non-numeric id such as "abc" makes parseInt throw, and the catch turns that into a
            // rejection.
            AhoyNotificationHandler.cancelNotification(this.getReactApplicationContext(), Integer.parseInt(notificationId), tag);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(new Exception("cancelLocalNotification: failed. err: " + e));
        }
    }

    @ReactMethod
    public void clearAhoyConstants() {
        AhoySdk.setInitialMap(null);
    }

    @ReactMethod
    public void clearAhoyLastIncomingCallPush() {
        AhoySdk.setIncomingCallMap(null);
    }

    /**
     * The map is read once: it is cleared before resolving, so a second call rejects until AhoySdk
     * stores a new map.
     */
    @ReactMethod
    public void getAhoyConstants(Promise promise) {
        WritableMap map = AhoySdk.getInitialMap();

        if (map == null) {
            promise.reject(new Exception("AHOY constants is null"));
            return;
        }
        AhoySdk.setInitialMap(null);
        promise.resolve(map);
    }

    /**
     * Same read-once rule as getAhoyConstants, applied to the last incoming call push.
     */
    @ReactMethod
    public void getAhoyLastIncomingCallPush(Promise promise) {
        WritableMap map = AhoySdk.getIncomingCallMap();

        if (map == null) {
            promise.reject(new Exception("AHOY lastIncomingCallPush is null"));
            return;
        }
        AhoySdk.setIncomingCallMap(null);
        promise.resolve(map);
    }

    @Override
    public Map<String, Object> getConstants() {
        return new HashMap<>();
    }

    @ReactMethod
    public void getCurrentInterruptionFilter(Promise promise) {
        // Below API 23 there are no interruption filters, so it resolves an empty string; a filter
        // value not listed below also leaves the result empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.resolve("");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int filter = notificationManager.getCurrentInterruptionFilter();
        String result = "";
        if (filter == NotificationManager.INTERRUPTION_FILTER_NONE) {
            result = "INTERRUPTION_FILTER_NONE";
        }
        else if (filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
            result = "INTERRUPTION_FILTER_PRIORITY";
        }
        else if (filter == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
            result = "INTERRUPTION_FILTER_ALARMS";
        }
        else if (filter == NotificationManager.INTERRUPTION_FILTER_ALL) {
            result = "INTERRUPTION_FILTER_ALL";
        }
        else if (filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
            result = "INTERRUPTION_FILTER_UNKNOWN";
        }

        promise.resolve(result);
    }

    /**
     * Resolves a float between 0 and 1 for the named stream, using the mapping in getVolType.
     */
    @ReactMethod
    public void getDeviceVolume(String volumeType, Promise promise) {
        int stream = getVolType(volumeType);
        float volume = getNormalizationVolume(stream);
        promise.resolve(volume);
    }

    @Override
    public String getName() {
        return REACT_NATIVE_MODULE_NAME;
    }

    @ReactMethod
    public void getRingerMode(Promise promise) {
        AudioManager audioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        String mode = "";
        // Any ringer mode other than the three listed resolves as an empty string.
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) mode = "RINGER_MODE_NORMAL";
        else if (ringerMode == AudioManager.RINGER_MODE_SILENT) mode = "RINGER_MODE_SILENT";
        else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) mode = "RINGER_MODE_VIBRATE";

        promise.resolve(mode);
    }

    /**
     * A null number is ignored; any other number goes to JS as
     * "AhoyReactorDialNumberFromThirdParty".
     */
    public void handleDialNumberFromThirdParty(String dialNumber) {
        if (dialNumber == null) return;
        this.sendEvent("AhoyReactorDialNumberFromThirdParty", dialNumber);
    }

    @ReactMethod
    public void isBatteryOptimizationEnabled(Promise promise) {
        promise.resolve(!this._isIgnoringBatteryOptimizations());
    }

    @ReactMethod
    public void isNativeCallActive(Promise promise) {
        promise.resolve(AhoySdk.isInCall(this.getReactApplicationContext()));
    }

    /**
     * With onlyIfScreenIsLocked true and the device unlocked, it returns before logging; passing
     * true to moveTaskToBack moves the whole task even when this activity is not its root.
     */
    @ReactMethod
    public void moveTaskToBack(Boolean onlyIfScreenIsLocked) {
        String msg = "";
        Activity ca = this.getCurrentActivity();
        if (ca != null) {
            if (onlyIfScreenIsLocked && !AhoySdk.isDeviceLocked(this.getReactApplicationContext())) {
                return;
            }
            boolean result = ca.moveTaskToBack(true);
            msg = result ? "moveTaskToBack() success" : "moveTaskToBack() failed";
        } else {
            msg = "moveTaskToBack() activity is null";
        }
        Log.d(TAG, msg);
    }

    /**
     * Moves the app forward by launching the activity through AhoySdk with a bundle whose
     * "moveTaskToFront" flag is true.
     */
    @ReactMethod
    public void moveTaskToFront() {
        Log.d(TAG, "moveTaskToFront() Enter");

        ReactApplicationContext reactContext = this.getReactApplicationContext();
        Bundle bundle = new Bundle();
        bundle.putBoolean("moveTaskToFront", true);
        AhoySdk.startActivityWithBundle(reactContext, bundle);
    }

    public void notifyKeyEvent(String keyEvent) {
        this.sendEvent("AhoyKeyEvent", keyEvent);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){

    }

    /**
     * Sends the stored dial number at most once, because the static field is cleared after
     * sending; the promise resolves true either way.
     */
    @ReactMethod
    public void onAppReady(Promise promise) {
        if (onAppReady_dialNumberFromThirdParty != null) {
            Log.d(TAG, "onAppReady(): Received dial number from third party: " + onAppReady_dialNumberFromThirdParty);
            this.handleDialNumberFromThirdParty(onAppReady_dialNumberFromThirdParty);
            onAppReady_dialNumberFromThirdParty = null;
        }
        promise.resolve(true);
    }

    /**
     * The React context is torn down, so the screen receiver registered by the constructor goes too.
     */
    @Override
    public void invalidate() {
        unregisterReceiver();
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostResume() {
		
    }

    /**
     * A bundle under "AhoyReactorBundle" wins over dial number handling. Its "ahoyEvent" string
     * names the JS event, and a notification button action type in the intent is copied into the
     * bundle first. Without an event name nothing is sent.
     */
    @Override
    public void onNewIntent(Intent intent){
        Log.d(TAG, "onNewIntent(): ENTER");
        if (intent == null) return;

        if (intent.hasExtra("AhoyReactorBundle")) {
            Bundle bundle = intent.getBundleExtra("AhoyReactorBundle");
            String ahoyEvent = bundle.getString("ahoyEvent");

            // PendingIntent
            String buttonAction = intent.getStringExtra("NOTIFICATION_BUTTON_ACTION_TYPE");
            if (buttonAction != null) {
                Log.d(TAG, "onNewIntent(): PendingIntent button action = " + buttonAction);
                bundle.putString("NOTIFICATION_BUTTON_ACTION_TYPE", buttonAction);
            }

            if (ahoyEvent != null) {
                this.sendEvent(ahoyEvent, Arguments.fromBundle(bundle));
            }
        } else {
            // Intents without the bundle are checked for a dial number from another app, which is
            // sent straight to JS.
            String dialNumber = IntentHelper.getDialNumberFromIntent(intent);
            if (dialNumber != null) {
                Log.d(TAG, "onNewIntent(): Received dial number from third party: " + dialNumber);
                this.handleDialNumberFromThirdParty(dialNumber);
            }
        }
    }

    /**
     * Always opens the general battery optimization list, never the per-app request dialog.
     */
    @ReactMethod
    public void openBatteryOptimizationSettings(Promise promise) {
        promise.resolve(this._openBatteryOptimizationSettings(false));
    }

    @ReactMethod
    public void openDrawOverlayPermissionPage() {
        // Like canDrawOverlay, this acts only on API 23 to 29; on other versions the call does
        // nothing, and a failed start is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            try {
                ReactApplicationContext reactContext = this.getReactApplicationContext();
                Intent myIntent = new Intent();
                String packageName = reactContext.getPackageName();
                myIntent.setAction(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.setData(Uri.fromParts("package", packageName, null));
                reactContext.startActivity(myIntent);
            } catch (Exception e) {
                Log.d(TAG, "openDrawOverlayPermissionPage() Exception");
            }
        }
    }

    @ReactMethod
    public void rejectNativeCall(Promise promise) {
        // A null object means reflection failed in the constructor, so the call rejects without
        // trying.
        if (this.mTelephonyObject == null) {
            Log.d(TAG, "TelephonyManager rejectNativeCall unsupported");
            promise.reject(new Exception("rejectNativeCall: unsupported"));
            return;
        }
        // Silencing the ringer is best effort and its failures are ignored; only the result of
        // endCall decides the promise.
        if (this.mTelephonySilenceRinger != null) {
            try {
                this.mTelephonySilenceRinger.invoke(mTelephonyObject);
            } catch (Exception e) {
            }
        }
        try {
            this.mTelephonyEndCall.invoke(mTelephonyObject);
            Log.d(TAG, "TelephonyManager rejectNativeCall success");
            promise.resolve(true);
        } catch (Exception e) {
            Log.d(TAG, "TelephonyManager rejectNativeCall failed");
            promise.reject(new Exception("rejectNativeCall: failed"));
        }
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Intentionally empty.
    }

    @ReactMethod
    public void reportIsTalking(final boolean isTalking) {
        String msg = "";
        // The activity is captured now, so the posted change applies to this activity even if
        // another becomes current first; the log is written before the change runs.
        final Activity activity = this.getCurrentActivity();

        // Window flags are changed on the UI thread
        if (activity != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isTalking) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });

            msg = String.format("reportIsTalking() isTalking = %s", isTalking);
        } else {
            msg = "reportIsTalking() activity is null";
        }

        Log.d(TAG, msg);
    }

    /**
     * An app that is not yet exempt gets the per-app request dialog; an app that is already exempt
     * gets the general list.
     */
    @ReactMethod
    public void requestIgnoreBatteryOptimizations(Promise promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.resolve(false);
            return;
        }

        boolean isIgnoring = this._isIgnoringBatteryOptimizations();
        promise.resolve(this._openBatteryOptimizationSettings(!isIgnoring));
    }

    @ReactMethod
    public void requestPushNotificationPermissions() {
        AhoySdk.getPushNotificationToken();
    }

    /**
     * Every event this module emits passes through here. With no context or no active React
     * instance the event is logged and dropped, not queued. Otherwise it goes to the JS
     * DeviceEventEmitter under eventName.
     */
    public void sendEvent(String eventName, Object params) {
        ReactContext reactContext = this.getReactApplicationContext();

        if (reactContext == null || !reactContext.hasActiveReactInstance()) {
            Log.d(TAG, String.format(
                "AhoyReactorModule: sendEvent(): NOT SEND, eventName = %s, data = %s", eventName, params
            ));
            return;
        }

        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    /**
     * Emits "AhoyFcmRegistered" with a map holding a single "deviceToken" entry.
     */
    public void sendFcmTokenToReact(String deviceToken) {
        Log.d(TAG, "AhoyReactorModule.sendFcmTokenToReact(): ENTER");
        WritableMap map = Arguments.createMap();
        map.putString("deviceToken", deviceToken);
        this.sendEvent("AhoyFcmRegistered", map);
    }

    @ReactMethod
    public void sendLocalNotification(ReadableMap readableMap, Promise promise) {
        try {
            Bundle bundle = Arguments.toBundle(readableMap);
            AhoyNotificationHandler.showNativeNotification(
                this.getReactApplicationContext(),
                bundle
            );
            promise.resolve(true);
        } catch (Exception e) {
            // The rejection message carries the exception text and its full stack trace for
            // JS-side logging.
            promise.reject(
                new Exception(String.format("sendLocalNotification(): failed. e = %s, trace = %s ",
                    e, Log.getStackTraceString(e)))
            );
        }
    }

    @ReactMethod
    public void setApplicationIconBadgeNumber(int number) {
        ApplicationBadgeHelper.instance.setBadgeCount(this.getReactApplicationContext(), number);
    }

    /**
     * An inner class, so onReceive can reach the module that registered it and run its lock check
     * for either screen event.
     */
    private class AhoyReactorScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                AhoyReactorModule.this.sendEventIfScreenLocked();
        }
    }
}
