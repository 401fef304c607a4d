/*
 * Keeps a foreground service running for calls while the React instance is active, and tracks that
 * state in AhoySdk.ready. A start action carrying a notification config bundle puts the service in
 * the foreground with a built notification, and on older Android may open the activity for an
 * incoming call. It then begins a check that repeats every 10 seconds. Each check that finds React
 * alive sends "AhoyReactorForegroundServiceRecreate", and the service stops itself once React is
 * gone. A stop action, an unknown action or a bad extra stops the service, and a null intent from
 * a system restart runs one check straight away.
 */
package com.ralvidex.ahoy.sdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AhoyReactorForegroundService extends Service {
    /**
     * Runs the first alive check on its own thread, after which the scheduler reruns the same
     * Runnable; a finished Thread cannot be started again, so a new one is built when the old one
     * is no longer alive.
     */
    private Thread aliveThread;
    /**
     * Non-null while checks are running or pending; both Runnables read it to decide whether to go
     * on, so stopAliveChecks nulls it to end the chain.
     */
    ScheduledExecutorService scheduler;

    /**
     * Returns false and stops the service when React is gone; otherwise it emits the recreate
     * event to JS, so each passing check sends one event.
     */
    private boolean checkReactAlive() {
        boolean isAlive = AhoySdk.isReactInstanceActive();
        if (!isAlive) {
            Log.d(AhoyReactorModule.TAG, String.format(
                "AhoyReactorForegroundService.checkIsAliveOrReport() AhoySDK.isReactInstanceAlive = %s",
                isAlive
            ));
            this.stopSelf();
            return false;
        }
        AhoySdk.sendEvent("AhoyReactorForegroundServiceRecreate");
        return true;
    }

    private void startAliveChecks() {
        // A second start action while checks are active returns here, so only one chain of checks
        // runs.
        if (this.scheduler != null) return;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        if (this.aliveThread != null && this.aliveThread.isAlive()) return;
        this.aliveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each run checks the React instance and then reschedules itself 10000 ms later.
                // The chain ends when the instance is gone or when stopAliveChecks has shut down
                // the scheduler.
                if (!checkReactAlive()) return;
                if (scheduler != null) {
                    scheduler.schedule(this,10000, TimeUnit.MILLISECONDS);
                }
            }
        });
        // The first check runs 10000 ms after start, posted on the Handler of the calling thread,
        // unless stopAliveChecks has cleared the scheduler in between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scheduler != null) aliveThread.start();
            }
        }, 10000);
    }

    private void stopAliveChecks() {
        // shutdownNow drops any pending rescheduled check, and nulling the field makes a running
        // check and the delayed Handler post skip further work.
        if (this.scheduler != null) this.scheduler.shutdownNow();
        this.scheduler = null;
        if (this.aliveThread != null && this.aliveThread.isAlive()) {
            this.aliveThread.interrupt();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(AhoyReactorModule.TAG, "AhoyReactorForegroundService.onCreate()");
        // Sets ready only if it is currently false; onDestroy does the reverse, so ready follows
        // the lifetime of this service.
        AhoySdk.ready.compareAndSet(false, true);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(AhoyReactorModule.TAG, "AhoyReactorForegroundService.onDestroy()");
        this.stopAliveChecks();
        AhoySdk.ready.compareAndSet(true, false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any intent that does not end in a successful start drops to the stopSelf below with
        // START_NOT_STICKY, so the system will not restart the service for it.
        if (intent != null) {
            String action = intent.getAction();
            String log = null;
            if (action == null) {
                log = "AhoyReactorForegroundService.onStartCommand(): has intent, action is null";
            } else {
                switch (action) {
                    case "com.ralvidex.ahoy.ActionForegroundServiceStart":
                        // The config must be a nested Bundle under this key; a missing key is
                        // logged and the service stops.
                        if (intent.getExtras() == null
                            || !intent.getExtras().containsKey("com.ralvidex.ahoy.NotificationConfig")) {
                            log = "AhoyReactorForegroundService.onStartCommand(): intent does not have extra or our key ";
                            break;
                        }

                        Bundle bundle = intent.getExtras()
                            .getBundle("com.ralvidex.ahoy.NotificationConfig");
                        if (bundle == null) {
                            log = "AhoyReactorForegroundService.onStartCommand(): bundle is null ";
                            break;
                        }

                        String pushType = null;
                        if (bundle.containsKey("pushType")) {
                            pushType = bundle.getString("pushType");
                        }

                        int notificationId;
                        // An explicit id wins, so a notificationId of "42" gives id 42; without
                        // one the id comes from the push type, which may be null.
                        if (bundle.containsKey("notificationId")
                            && bundle.getString("notificationId") != null) {
                            notificationId = Integer.parseInt(bundle.getString("notificationId"));
                        }
                        else {
                            notificationId = AhoyNotificationHandler.getNotificationIdForPushType(pushType);
                        }

                        Notification notification = AhoyNotificationHandler.buildNotification(getApplicationContext(), bundle);
                        Log.d(AhoyReactorModule.TAG, "AhoyReactorForegroundService.onStartCommand(): startForeground()");
                        // Once started with a notification id, the service stays in the foreground
                        // with that notification until it stops.
                        startForeground(notificationId, notification);

                        // Before Android 12, bring up the activity directly for incoming calls
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                            && bundle.containsKey("callState")
                            && bundle.getString("callState").equals("incoming")
                        ) {
                            AhoySdk.startActivityWithBundle(getApplicationContext(), bundle);
                        }
                        startAliveChecks();
                        // START_STICKY lets the system recreate the service after it is killed,
                        // and then it arrives with a null intent, which is handled after this
                        // block.
                        return START_STICKY;
                    case "com.ralvidex.ahoy.ActionForegroundServiceStop":
                        log = "AhoyReactorForegroundService.onStartCommand(): stopSelf()";
                        break;
                    default:
                        log = "AhoyReactorForegroundService.onStartCommand(): unknown action = " + action;
                        break;
                }
            }
            Log.d(AhoyReactorModule.TAG, log);
            this.stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent means a restart by the system, so React is checked at once; if it is gone,
        // checkReactAlive has already called stopSelf.
        boolean isAlive = checkReactAlive();
        Log.d(AhoyReactorModule.TAG, String.format(
            "AhoyReactorForegroundService.onStartCommand(): intent is null. AhoySDK.isReactInstanceAlive = %s", isAlive
        ));
        if (!isAlive) return START_NOT_STICKY;
        return START_STICKY;
    }
}
