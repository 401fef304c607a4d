/*
 * Hosts the React Native screen and, before React starts, turns launch-intent extras into the
 * initial or incoming-call maps that AhoySdk stores for later reads. onCreate first lets the
 * window show over the lock screen. It then reads either a tel: number or the "AhoyReactorBundle"
 * extra: a pushType of "NotifyIncomingCall" goes to the incoming-call map, and any other bundle
 * goes to the initial map. A later intent reaching onNewIntent passes its dial number to
 * AhoyReactorModule through a static field and has its bundle extra and exclude-from-recents flag
 * stripped. Volume key releases are forwarded to React through AhoySdk.sendKeyEvent.
 */
package com.ralvidex.ahoy.sdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

public class AhoyActivity extends ReactActivity {
    /**
     * Removes the bundle extra and clears the exclude-from-recents bit on the given intent so the
     * same data is not handled twice. For "onNewIntent" it also turns exclude-from-recents off on
     * the first entry of getAppTasks().
     */
    private void cleanUpIntent(Intent intent, String taskStr) {
        if (intent == null) {
            return;
        }
        intent.removeExtra("AhoyReactorBundle");

        int flags = intent.getFlags();
        // Clears only that one bit; for example, flags holding exclude-from-recents and NEW_TASK
        // keep NEW_TASK.
        flags &= ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent.setFlags(flags);

        // special handling
        if (taskStr.equals("onNewIntent")) {
            // AppTask needs API 21, so older versions skip the task-level change.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.AppTask>  appTasks = am.getAppTasks();
                    if (appTasks != null && appTasks.size()>0) {
                        appTasks.get(0).setExcludeFromRecents(false);
                    }
                }
            }
        }
    }

    @Override
    protected String getMainComponentName() {
        // React Native loads the JavaScript component registered under this name.
        return "AHOY";
    }

    /**
     * Lets the activity show over the keyguard and wake the screen, with the method chosen by
     * version: 27 and up uses the activity methods, 26 uses window flags, and older versions also
     * add FLAG_DISMISS_KEYGUARD and return early. On 26 and up it then asks the keyguard to
     * dismiss itself, with no callback.
     */
    private void showOnLockScreen() {
        Log.d("", "setShowOnLockScreen");
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else if (Build.VERSION.SDK_INT >= 26) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // requestDismissKeyguard needs API 26
            return;
        }

        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardManager.requestDismissKeyguard(this, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For this request code on API 23 and up, the overlay permission is checked again, and
            // a missing permission only produces a log line, with no retry.
            case 32984: {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Log.d("", String.format("MainActivity: onActivityResult() SYSTEM_ALERT_WINDOW permission not granted. You have to enable it manually. will crash."));
                    }
                }
            }
            break;
        }

        // Always forwarded to super so React Native also sees the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("", "AhoyActivity: onCreate()");

        // Called before super.onCreate, so the lock-screen settings are in place before the React
        // view is created.
        showOnLockScreen();

        final Intent intent = getIntent();
        // Without the bundle extra, only a tel: number is taken; for example, data tel:123 is
        // stored as "123" under dialNumberFromThirdParty.
        if (!intent.hasExtra("AhoyReactorBundle")) {
            String extraDial = IntentHelper.getDialNumberFromIntent(intent);
            if (extraDial != null) {
                WritableMap map = Arguments.createMap();
                map.putString("dialNumberFromThirdParty", extraDial);
                AhoySdk.setInitialMap(map);
            }
        } else {
            Bundle bundle = intent.getBundleExtra("AhoyReactorBundle");
            if (bundle != null) {
                // "2" is the value the boot receiver sets; the activity then moves its task to the
                // back so a boot start stays out of sight.
                if (bundle.containsKey("useStartActivity") && bundle.getString("useStartActivity").equals("2")) {
                    Log.d("", String.format("useStartActivity: %s", bundle.getString("useStartActivity")));
                    moveTaskToBack(true);
                }
                if (bundle.containsKey("pushType")
                        && bundle.getString("pushType").equals("NotifyIncomingCall")) {
                    // start from incoming call push notification
                    if (!bundle.containsKey("wasSetLastIncomingCallPushFrom")) {
                        // first time only
                        bundle.putString("wasSetLastIncomingCallPushFrom", "");
                        // The marker key is added before the copy, so the stored map contains it
                        // with an empty value, and the same bundle object arriving here again is
                        // not stored a second time.
                        AhoySdk.setIncomingCallMap(Arguments.fromBundle(bundle));
                    }
                } else {
                    // other notification data
                    AhoySdk.setInitialMap(Arguments.fromBundle(bundle));
                }
            }
        }

        // Passing null instead of savedInstanceState means no saved state is restored when the
        // activity is recreated.
        super.onCreate(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The call indicator notification is cancelled by tag and id; any exception is only
        // logged, so destruction still completes.
        try {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.cancel("AhoyReactorCallIndicator", 55790008);
        } catch (Exception e) {
            Log.d("", "AhoyActivity: onDestroy() disable call indicator failed");
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // The key code is sent as a decimal string, for example "24" for volume up; the event
            // still reaches super, so normal volume handling is kept.
            AhoySdk.sendKeyEvent(Integer.toString(keyCode));
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String extraDial = IntentHelper.getDialNumberFromIntent(intent);
        if (extraDial != null) {
            // Unlike onCreate, a number arriving on a later intent goes into this static field
            // rather than the initial map.
            AhoyReactorModule.onAppReady_dialNumberFromThirdParty = extraDial;
        }

        if (intent != null) {
            cleanUpIntent(intent, "onNewIntent");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
