/*
 * Turns Firebase data messages into React Native events or native Android notifications, and runs
 * an ongoing call-state notification through a foreground service. onMessageReceived copies the
 * message into a Bundle, keeps only known push types, adds device and app-state flags, and for
 * incoming calls may start a connecting indicator and report the data. It then posts to the main
 * thread, where the data is emitted to the running React instance, or React is started first with
 * createReactAndRun. A failed emit falls back to showNativeNotification, which uses
 * buildNotification and posts by id and optional tag. Push types map to fixed ids and tags, ids
 * map to channels and categories, and channels map to priorities.
 */
package com.ralvidex.ahoy.sdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so all callers share the application field and the cached notification
 * manager.
 */
public class AhoyNotificationHandler {
    /**
     * Set by onMessageReceived and onNewToken before they post work to the main thread; the posted
     * Runnables read it and cast it to ReactApplication, so it must be set before they run.
     */
    private static Application application;
    private static final int pendingIntentFlags;

    static {
        // Computed once per process. FLAG_UPDATE_CURRENT makes a PendingIntent that matches an
        // existing one take the newest extras, such as a fresh AhoyReactorBundle. FLAG_IMMUTABLE
        // is added only from API 23, where the flag exists.
        pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT < 23 ? 0 : PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Channel for ids that map to neither calls nor messages, for example 88888888 from an unknown
     * push type. It has no lights, vibration, badge or sound, is hidden on the lock screen, and
     * gets low importance from getPriorityForChannel.
     */
    private static NotificationChannel createDefaultChannel() {
        NotificationChannel defaultNotifChannel = new NotificationChannel(
                "ahoy_notification_channel_id_default",
                "Default",
                getPriorityForChannel("ahoy_notification_channel_id_default")
        );
        defaultNotifChannel.enableLights(false);
        defaultNotifChannel.enableVibration(false);
        defaultNotifChannel.setBypassDnd(false);
        defaultNotifChannel.setShowBadge(false);
        // Passing a null sound URI and attributes gives the channel no sound at all, rather than
        // the platform default sound.
        defaultNotifChannel.setSound(null, null);
        defaultNotifChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        return defaultNotifChannel;
    }

    /**
     * Channel for the message-type ids 55790010 to 55790013. Because setSound is not called, the
     * channel keeps the platform's default notification sound, with green lights and vibration;
     * lock-screen content is private.
     */
    private static NotificationChannel createNormalChannel() {
        NotificationChannel normalNotifChannel = new NotificationChannel(
                "ahoy_notification_channel_id_normal",
                "Normal",
                getPriorityForChannel("ahoy_notification_channel_id_normal")
        );
        normalNotifChannel.enableLights(true);
        normalNotifChannel.setLightColor(Color.GREEN);
        normalNotifChannel.enableVibration(true);
        normalNotifChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return normalNotifChannel;
    }

    /**
     * Channel for the call ids 55790008 and 55790009, with high importance and public lock-screen
     * visibility so caller details show on a locked device.
     */
    private static NotificationChannel createTelephonyChannel() {
        NotificationChannel telephonyNotifChannel = new NotificationChannel(
                "ahoy_notification_channel_id_telephony",
                "Telephony",
                getPriorityForChannel("ahoy_notification_channel_id_telephony")
        );
        telephonyNotifChannel.enableLights(true);
        telephonyNotifChannel.setLightColor(Color.GREEN);
        telephonyNotifChannel.enableVibration(true);
        // The platform reads the first element of a vibration pattern as the initial wait. A
        // pattern that holds only a zero wait has no vibrate segment.
        telephonyNotifChannel.setVibrationPattern(new long[]{0});
        telephonyNotifChannel.setSound(null, null);
        telephonyNotifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return telephonyNotifChannel;
    }

    /**
     * Reads every setting from string or boolean entries in config and returns the built
     * Notification without posting it. Non-numeric strings in notificationId, visibility,
     * priority, string badge or setTimeoutAfter throw NumberFormatException, and a bad color
     * throws from Color.parseColor. None of these are caught here, so callers receive the
     * exception. The method also writes ahoyEvent into config when it is missing.
     */
    public static Notification buildNotification(Context context, Bundle config) {
        String packageName = context.getPackageName();

        String pushType = config.containsKey("pushType") ? config.getString("pushType") : null;
        int notificationId;
        // An explicit notificationId string wins; otherwise the push type decides. For example,
        // pushType "NotifyMissedCall" gives 55790010, which leads to the normal channel and the
        // "msg" category.
        if (config.containsKey("notificationId") && config.getString("notificationId") != null) {
            notificationId = Integer.parseInt(config.getString("notificationId"));
        } else {
            notificationId = getNotificationIdForPushType(pushType);
        }
        // The channel comes from the resolved id, not from the push type, so an explicit id of
        // 55790008 puts any push on the telephony channel.
        String notificationChannelId = getChannelIdForNotificationId(notificationId);
        // The tag is resolved only for the debug log at the end. showNativeNotification resolves
        // it again with the same rules when it posts.
        String notificationTag;
        if (config.containsKey("notificationTag") && config.getString("notificationTag") != null) {
            notificationTag = config.getString("notificationTag");
        } else {
            notificationTag = getNotificationTagForPushType(pushType);
        }

        NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(context, notificationChannelId);

        // Message
        String appName = config.getString("title");
        // With no title, the app's label is used, and it also becomes the fallback for the message
        // and ticker below.
        if (appName == null) {
            appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }
        notificationBuilder.setContentTitle(appName);
        // getString with a default returns appName only when the message key is absent or maps to
        // null. An empty message string is kept.
        notificationBuilder.setContentText(config.getString("message", appName));
        if (config.containsKey("ticker")) {
            notificationBuilder.setTicker(config.getString("ticker", appName));
        }
        if (config.containsKey("subText")) {
            String subText = config.getString("subText");
            notificationBuilder.setSubText(subText);
        }

        // The lockscreen visibility must be an integer string such as the ones
        // showCallStateIndicator writes via Integer.toString.
        final String visibility = config.getString("visibility");
        if (visibility != null) {
            notificationBuilder.setVisibility(Integer.parseInt(visibility));
        } else {
            // When no visibility string is given, content is hidden on a secure lock screen;
            // showCallStateIndicator always supplies VISIBILITY_PUBLIC.
            notificationBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }

        final String priority = config.getString("priority");
        // An explicit priority string is parsed as an integer; otherwise the channel's value from
        // getPriorityForChannel is used. For example, the telephony channel below API 26 gives
        // PRIORITY_HIGH.
        notificationBuilder.setPriority(priority != null ? Integer.parseInt(priority) : getPriorityForChannel(notificationChannelId));

        // getBoolean returns its default when the stored value is not a Boolean, such as a string
        // copied from push data. Push-driven notifications therefore auto-cancel and are not
        // ongoing unless a real Boolean was put in.
        if (config.containsKey("autoCancel")) {
            notificationBuilder.setAutoCancel(config.getBoolean("autoCancel", true));
        } else {
            notificationBuilder.setAutoCancel(true);
        }

        // Ongoing notifications cannot be swiped away; the call indicator sets this to true.
        if (config.containsKey("ongoing")) {
            notificationBuilder.setOngoing(config.getBoolean("ongoing", false));
        } else {
            notificationBuilder.setOngoing(false);
        }

        // A non-empty string badge is parsed and applied as is, so "0" or a negative number is
        // also set. An Integer badge is applied only when it is above zero. For example, "3" and 3
        // both give a count of 3, but 0 is ignored.
        if (config.containsKey("badge") && ((config.get("badge")) != null)) {
            if (config.get("badge") instanceof String && !(config.get("badge")).equals("")) {
                Integer badge = Integer.valueOf((String) (config.get("badge")));
                notificationBuilder.setNumber(badge);
            } else if (config.get("badge") instanceof Integer) {
                int badgeInt = (int) config.get("badge");
                if (badgeInt > 0) {
                    notificationBuilder.setNumber(badgeInt);
                }
            }
        }

        Resources res = context.getResources();

        String largeIconResourceName = IntentHelper.firstNonNullString(config.getString("largeIcon"), "ic_launcher");
        String smallIconResourceName = IntentHelper.firstNonNullString(config.getString("smallIcon"), "ic_notification");

        // getIdentifier returns 0 when no mipmap of that name exists in the app's own package,
        // which drives the fallback chain below.
        @SuppressLint("DiscouragedApi") int largeIconResId = res.getIdentifier(largeIconResourceName, "mipmap", packageName);
        @SuppressLint("DiscouragedApi") int smallIconResId = res.getIdentifier(smallIconResourceName, "mipmap", packageName);

        // The small icon is preferred, then the large one, then the system info icon. For example,
        // if there is no ic_notification mipmap but ic_launcher exists, the launcher icon is used
        // as the small icon.
        int finalIconResId = smallIconResId != 0? smallIconResId : (largeIconResId != 0? largeIconResId : android.R.drawable.ic_dialog_info);

        notificationBuilder.setSmallIcon(finalIconResId);

        String soundName = config.getString("soundName");

        // Sound names are looked up as raw resources, first as given and then without their file
        // extension. Any exception from these lookups is swallowed, which leaves the sound and
        // vibration unset.
        if (soundName != null) {
            try {
                @SuppressLint("DiscouragedApi") int soundResId = res.getIdentifier(soundName, "raw", packageName);
                if (soundResId == 0) {
                    // Trims the extension, for example "ring.mp3" becomes "ring". A name with no
                    // dot makes lastIndexOf return -1, so substring throws and the catch skips the
                    // sound.
                    soundName = soundName.substring(0, soundName.lastIndexOf('.'));
                }
                @SuppressLint("DiscouragedApi") int finalSoundResId = res.getIdentifier(soundName, "raw", packageName);
                Uri sound = Uri.parse("android.resource://" + packageName + "/" + finalSoundResId);
                notificationBuilder.setSound(sound);
                // The pattern waits 0 ms and then vibrates for 400 ms; it is set only together
                // with a custom sound.
                notificationBuilder.setVibrate(new long[]{0, 400});
            } catch (Exception e) {
            }
        }

        // Large icon, heads-up, category and color are applied only from Lollipop on; older
        // devices get just the small icon, text, flags and intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (largeIconResId != 0) {
                Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, largeIconResId);
                notificationBuilder.setLargeIcon(largeIconBitmap);
            }

            // Because this runs after the sound block, useHeadsUp true replaces the 0/400 ms
            // pattern with an empty one. The call indicator turns it on for the connecting and
            // incoming states.
            if (config.containsKey("useHeadsUp")) {
                boolean isUseHeadsUp = config.getBoolean("useHeadsUp", false);
                if (isUseHeadsUp) {
                    notificationBuilder.setVibrate(new long[0]);
                }
            }

            // An explicit category wins; otherwise ids 55790008 and 55790009 give "call", ids
            // 55790010 to 55790013 give "msg", and every other id gives no category.
            String category = null;
            if (config.containsKey("category") && config.getString("category") != null) {
                category = config.getString("category");
            } else {
                category = getCategoryForNotificationId(notificationId);
            }

            if (category != null) {
                notificationBuilder.setCategory(category);
            }

            // The color must be a string Color.parseColor accepts, such as "#658AF9" from
            // showCallStateIndicator; an invalid string throws out of this method.
            if (config.containsKey("color")) {
                notificationBuilder.setColor(Color.parseColor(config.getString("color")));
            }
        }

        // bigText set to null or to Boolean true reuses the message text. A String is shown as is.
        // Boolean false or any other type adds no expanded style, and the key must be present for
        // any style to apply.
        if (config.containsKey("bigText")) {
            Object bigText = config.get("bigText");
            if (bigText == null || (bigText instanceof Boolean && (Boolean) bigText)) {
                bigText = config.getString("message", appName);
            }
            if (bigText != null && bigText instanceof String) {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText((String) bigText));
            }
        }

        // Writes the default event name into the caller's Bundle. This must come before the
        // content intent below, so that the name travels inside the AhoyReactorBundle extra.
        if (!config.containsKey("ahoyEvent")) {
            config.putString("ahoyEvent", "AhoyReactorOnNotificationClick");
        }

        // The string holds milliseconds; for example, "20000" lets the system remove the
        // notification after 20 seconds.
        if (config.containsKey("setTimeoutAfter")) {
            String setTimeoutAfterString = config.getString("setTimeoutAfter");
            if (setTimeoutAfterString != null){
                int setTimeoutAfterInt = Integer.parseInt(setTimeoutAfterString);
                notificationBuilder.setTimeoutAfter(setTimeoutAfterInt);
            }
        }

        // By default a tap opens the launch activity with the whole config attached. Only a
        // Boolean noContentIntent of true skips this.
        if (!(config.containsKey("noContentIntent") && config.getBoolean("noContentIntent", false))) {
            // Open the app if the notification is clicked
            Intent notificationIntent = AhoySdk.createLaunchIntent(context);
            notificationIntent.putExtra("AhoyReactorBundle", config);
            // Using notificationId as the request code keeps a separate PendingIntent for each id.
            // Because extras do not make PendingIntents distinct, a repeat with the same id
            // updates the extras of the existing one.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    context,
                    notificationId,
                    notificationIntent,
                    pendingIntentFlags
            ));
        }

        // Only "connecting" and "incoming" add call actions and a full-screen intent here. Those
        // states also replace the content intent set above with a full-screen intent that has no
        // config attached.
        if (config.containsKey("callState")) {
            String callStateString = config.getString("callState", null);
            if (callStateString != null && !callStateString.equals("none")) {
                // While connecting, the Show action and full-screen launch are added only when the
                // app is not in the foreground; in the foreground the call notification keeps its
                // normal tap intent.
                if (callStateString.equals("connecting")) {
                    if (!isAppInForeground()) {
                        int requestCode = 1;
                        Intent cancelIntent = AhoySdk.createLaunchIntent(context);
                        cancelIntent.putExtra("NOTIFICATION_BUTTON_ACTION_TYPE", "ShowCall");
                        cancelIntent.putExtra("AhoyReactorBundle", config);
                        PendingIntent cancelPendingIntent = PendingIntent.getActivity(
                                context,
                                requestCode,
                                cancelIntent,
                                pendingIntentFlags
                        );
                        // getIdentifier returns 0 for the action icon if the mipmap is missing;
                        // the action is still added with that id.
                        notificationBuilder.addAction(
                                new NotificationCompat.Action.Builder(
                                        res.getIdentifier("ic_cross_mark", "mipmap", packageName),
                                        "Show", cancelPendingIntent
                                ).build()
                        );


                        // full screen
                        Intent fullscreenIntent = AhoySdk.createLaunchIntent(context);
                        fullscreenIntent.addFlags(AhoySdk.getActivityFlags(128));
                        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                                context,
                                notificationId,
                                fullscreenIntent,
                                pendingIntentFlags
                        );

                        // Set the intent that will fire when the user taps the notification
                        notificationBuilder.setContentIntent(fullScreenPendingIntent);
                        // The second argument marks the full-screen intent as high priority.
                        // Unlike the connecting branch, the incoming branch sets this even when
                        // the app is in the foreground.
                        notificationBuilder.setFullScreenIntent(fullScreenPendingIntent, true);
                    }
                } else if (callStateString.equals("incoming")) {
                    // The Reject and Answer buttons are added only in the background, and each
                    // carries the full config along with its action type extra.
                    if (!isAppInForeground()) {
                        int requestCode = 1;
                        Intent cancelIntent = AhoySdk.createLaunchIntent(context);
                        cancelIntent.putExtra("NOTIFICATION_BUTTON_ACTION_TYPE", "RejectCall");
                        cancelIntent.putExtra("AhoyReactorBundle", config);
                        PendingIntent cancelPendingIntent = PendingIntent.getActivity(
                                context,
                                requestCode,
                                cancelIntent,
                                pendingIntentFlags
                        );
                        notificationBuilder.addAction(
                                new NotificationCompat.Action.Builder(
                                        res.getIdentifier("ic_cross_mark", "mipmap", packageName),
                                        "Reject", cancelPendingIntent
                                ).build()
                        );

                        // Answer up
                        Intent answerIntent = AhoySdk.createLaunchIntent(context);
                        answerIntent.putExtra("NOTIFICATION_BUTTON_ACTION_TYPE", "AnswerCall");
                        answerIntent.putExtra("AhoyReactorBundle", config);
                        PendingIntent answerPendingIntent = PendingIntent.getActivity(
                                context,
                                0,
                                answerIntent,
                                pendingIntentFlags
                        );
                        notificationBuilder.addAction(
                                new NotificationCompat.Action.Builder(
                                        res.getIdentifier("ic_check_mark", "mipmap", packageName),
                                        "Answer", answerPendingIntent
                                ).build()
                        );
                    }

                    // full screen
                    Intent fullscreenIntent = AhoySdk.createLaunchIntent(context);
                    fullscreenIntent.addFlags(AhoySdk.getActivityFlags(128));
                    // Built with notificationId as its request code, the same as the default
                    // content intent, so for a given id the two resolve to one PendingIntent. The
                    // intent has no bundle extra.
                    PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                            context,
                            notificationId,
                            fullscreenIntent,
                            pendingIntentFlags
                    );

                    // Set the intent that will fire when the user taps the notification
                    notificationBuilder.setContentIntent(fullScreenPendingIntent);
                    notificationBuilder.setFullScreenIntent(fullScreenPendingIntent, true);
                } else if (callStateString.equals("outgoing")) {

                } else if (callStateString.equals("talking")) {

                }
            }
        }
        final Notification notification = notificationBuilder.build();

        // Adds default lights to the built notification's defaults. On Android 8.0 and later, the
        // channel's light settings decide the actual behavior.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        Log.d("AhoySDK", String.format("AhoyReactorNotificationHandler.buildNotification(): notificationChannelId = %s, notificationId = %s, notificationTag = %s", notificationChannelId, notificationId, notificationTag));
        return notification;
    }

    /**
     * Turns a callState into the fixed call-indicator config and asks AhoyReactorForegroundService
     * to start with it, or stops the service for null or "none". It returns 0 on success, -1 for
     * an unrecognised state and -2 when anything throws. Note that config is changed in place, so
     * the caller's title, message and other keys stay, but these fixed keys are overwritten.
     */
    public static int showCallStateIndicator(Context context, Bundle config) {
        try {
            String callStateString = config.getString("callState", null);
            if (callStateString != null && !callStateString.equals("none")) {
                // The fixed id 55790008 puts the indicator on the telephony channel with category
                // "call". Its own tag lets it coexist with a NotifyIncomingCall notification,
                // which uses the same id with the tag AhoyReactorIncomingCall.
                config.putString("notificationId", Integer.toString(55790008));
                config.putString("notificationTag", "AhoyReactorCallIndicator");
                config.putString("priority", Integer.toString(Notification.PRIORITY_HIGH));
                config.putString("visibility", Integer.toString(Notification.VISIBILITY_PUBLIC));
                config.putString("ahoyEvent", "AhoyReactorOnCallStateIndicatorClick");
                config.putString("category", "call");
                config.putString("color", "#658AF9");
                config.putBoolean("useHeadsUp", false);
                config.putBoolean("autoCancel", false);
                config.putBoolean("ongoing", true);

                // Example: "incoming" gets PRIORITY_MAX, a 40000 ms timeout and heads-up;
                // "connecting" gets the same with 20000 ms. "outgoing" and "talking" keep
                // PRIORITY_HIGH, no timeout and no heads-up.
                if (callStateString.equals("connecting")) {
                    config.putString("smallIcon", "ic_call_indicator_incoming");
                    config.putString("priority", Integer.toString(Notification.PRIORITY_MAX));
                    config.putString("setTimeoutAfter", "20000");
                    config.putBoolean("useHeadsUp", true);
                } else if (callStateString.equals("incoming")) {
                    config.putString("smallIcon", "ic_call_indicator_incoming");
                    config.putString("priority", Integer.toString(Notification.PRIORITY_MAX));
                    config.putString("setTimeoutAfter", "40000");
                    config.putBoolean("useHeadsUp", true);
                } else if (callStateString.equals("outgoing")) {
                    config.putString("smallIcon", "ic_call_indicator_outgoing");
                } else if (callStateString.equals("talking")) {
                    config.putString("smallIcon", "ic_call_indicator_talking");
                } else {
                    // An unknown state returns before the service starts and before any wake lock
                    // is taken, but after the shared keys were already written into config.
                    return -1;
                }

                // The config travels to the service as a Bundle extra under the NotificationConfig
                // key, together with the start action.
                Intent serviceIntent = new Intent(context, AhoyReactorForegroundService.class);
                serviceIntent.setAction("com.ralvidex.ahoy.ActionForegroundServiceStart");
                serviceIntent.putExtra("com.ralvidex.ahoy.NotificationConfig", config);

                context.startService(serviceIntent);

                Log.d("AhoySDK", String.format("callStateIndicator: %s", callStateString));
                // The wake lock is taken only after startService returns without throwing; if it
                // throws, the catch returns -2 and no lock is taken.
                AhoySdk.acquirePartialWakeLock(context);
            } else {
                // The stop action is put on the intent, but stopService stops the service by its
                // component.
                Intent serviceIntent = new Intent(context, AhoyReactorForegroundService.class);
                serviceIntent.setAction("com.ralvidex.ahoy.ActionForegroundServiceStop");
                context.stopService(serviceIntent);

                Log.d("AhoySDK", String.format("callStateIndicator canceled"));
                AhoySdk.releasePartialWakeLock(context);
            }
        } catch (Exception err) {
            Log.d("AhoySDK", String.format("callStateIndicator: failed to fire call State Indicator. err: %s", err));
            return -2;
        }
        return 0;
    }

    /*
        Cancel all notifications
    */
    public static void cancelAllNotifications(Context context) {
        // Removes every notification this app has posted, including the ongoing call indicator,
        // but it does not stop the foreground service.
        getNotificationManager(context).cancelAll();
    }

    /**
     * Goes through the "none" branch, which stops the service and releases the partial wake lock;
     * it returns 0, or -2 if that path throws.
     */
    public static int hideCallStateIndicator(Context context) {
        Bundle config = new Bundle();
        config.putString("callState", "none");
        return showCallStateIndicator(context, config);
    }

    /*
        Cancel specific notification
    */
    public static void cancelNotification(Context context, int notificationId, String tag) {
        // The tag must match the one used when the notification was posted; a notification posted
        // with a tag is not removed by cancelling its id alone.
        NotificationManagerCompat notificationManager = getNotificationManager(context);
        if (tag != null) {
            notificationManager.cancel(tag, notificationId);
        } else {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Below API 26 channels do not exist, so nothing is done. On newer versions, re-registering an
     * existing channel id keeps that channel's user-visible settings, so changes to the create
     * methods do not reach channels that are already installed.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        List<NotificationChannel> channels = new ArrayList<>();
        channels.add(createTelephonyChannel());
        channels.add(createNormalChannel());
        channels.add(createDefaultChannel());

        // All three channels are registered in one call; the default channel's id is the fallback
        // from getChannelIdForNotificationId.
        notificationManager.createNotificationChannels(channels);
    }

    /**
     * Uses the same id groups as getChannelIdForNotificationId, so call ids get "call" and message
     * ids get "msg". A null result means buildNotification sets no category.
     */
    private static String getCategoryForNotificationId(int notificationId) {
        switch (notificationId) {
            case 55790008:
            case 55790009: {
                return "call";
            }
            case 55790010:
            case 55790011:
            case 55790012:
            case 55790013: {
                return "msg";
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Example: 55790010 gives the normal channel and 55790008 gives the telephony channel. Any
     * other id, including 88888888, falls to the default channel.
     */
    private static String getChannelIdForNotificationId(int notificationId) {
        String channelId;
        switch (notificationId) {
            case 55790008:
            case 55790009:
                channelId = "ahoy_notification_channel_id_telephony";
                break;
            case 55790010:
            case 55790011:
            case 55790012:
            case 55790013: {
                channelId = "ahoy_notification_channel_id_normal";
                break;
            }
            default:
                channelId = "ahoy_notification_channel_id_default";
        }
        return channelId;
    }

    /**
     * Unknown or missing types get 88888888, which falls on the default channel with no category.
     */
    public static int getNotificationIdForPushType(String pushType) {
        int notificationId = 88888888;
        // A null push type is switched as "" because switching on a null String throws.
        // NotifyAccountChanged and SilentPush are accepted by isNotifyPushType but are not listed
        // here, so they get 88888888. No push type here maps to 55790009.
        switch (pushType != null ? pushType : "") {
            case "NotifyIncomingCall":
                notificationId = 55790008;
                break;
            case "NotifyMissedCall":
                notificationId = 55790010;
                break;
            case "NotifyNewVoicemail":
                notificationId = 55790011;
                break;
            case "NotifyCustomMessage":
                notificationId = 55790012;
                break;
            case "NotifyNewMessage":
                notificationId = 55790013;
                break;
        }
        return notificationId;
    }

    /**
     * Below API 26 this returns a Notification.PRIORITY_* value for builders; from API 26 it
     * returns a NotificationManager.IMPORTANCE_* value for channel constructors. Unknown ids get
     * the minimum level of either kind.
     */
    private static int getPriorityForChannel(String channelId) {
        switch (channelId) {
            case "ahoy_notification_channel_id_normal":
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Notification.PRIORITY_DEFAULT : NotificationManager.IMPORTANCE_DEFAULT;
            case "ahoy_notification_channel_id_telephony":
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Notification.PRIORITY_HIGH : NotificationManager.IMPORTANCE_HIGH;
            case "ahoy_notification_channel_id_default":
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Notification.PRIORITY_LOW : NotificationManager.IMPORTANCE_LOW;
            default:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Notification.PRIORITY_MIN : NotificationManager.IMPORTANCE_MIN;
        }
    }

    private static NotificationManagerCompat notificationManager;

    /**
     * Created lazily from the first context passed in, and reused by every later call regardless
     * of the context given.
     */
    private static NotificationManagerCompat getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        return notificationManager;
    }

    /**
     * Unknown or missing types get a null tag, so they are posted and cancelled by id alone.
     */
    public static String getNotificationTagForPushType(String pushType) {
        String notificationTag = null;
        switch (pushType != null ? pushType : "") {
            // Each push type pairs a tag with the id from getNotificationIdForPushType. For
            // example, NotifyIncomingCall gives ("AhoyReactorIncomingCall", 55790008), and a later
            // push of the same type replaces the earlier notification.
            case "NotifyIncomingCall":
                notificationTag = "AhoyReactorIncomingCall";
                break;
            case "NotifyMissedCall":
                notificationTag = "AhoyMissedCall";
                break;
            case "NotifyNewVoicemail":
                notificationTag = "AhoyVoicemail";
                break;
            case "NotifyCustomMessage":
                notificationTag = "AhoyCustomMessage";
                break;
            case "NotifyNewMessage":
                notificationTag = "AhoyNewMessage";
                break;
        }
        return notificationTag;
    }

    /**
     * Accepts seven push types, a wider set than the five that map to ids and tags, so the other
     * two are handled with the default id and no tag. Null data or a missing pushType key gives
     * false.
     */
    public static boolean isNotifyPushType(Bundle data) {
        return data != null
                && data.containsKey("pushType")
                && (data.getString("pushType").equals("NotifyIncomingCall")
                || data.getString("pushType").equals("NotifyMissedCall")
                || data.getString("pushType").equals("NotifyNewVoicemail")
                || data.getString("pushType").equals("NotifyAccountChanged")
                || data.getString("pushType").equals("SilentPush")
                || data.getString("pushType").equals("NotifyCustomMessage")
                || data.getString("pushType").equals("NotifyNewMessage")
        );
    }

    /**
     * Reads the running application. Only the process named exactly after the package counts.
     */
    private static boolean isAppInForeground() {
        // Reads the application from AhoySdk.getApplication rather than from the static field, so
        // it does not depend on onMessageReceived having run.
        Application application = AhoySdk.getApplication();
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();

        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // Only IMPORTANCE_FOREGROUND counts. A process with a foreground service or only
                // visible UI reports a different importance and is treated as background.
                if (processInfo.processName.equals(application.getPackageName())
                        && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && processInfo.pkgList.length > 0) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs on the messaging service's thread: it classifies the push and adds context there, then
     * does all React work in a Runnable on the main looper. Pushes whose type isNotifyPushType
     * rejects are ignored without any log beyond entry.
     */
    public static void onMessageReceived(FirebaseMessagingService service, RemoteMessage remoteMessage) {
        Log.d("AhoySDK", "AhoyReactorNotificationHandler().onMessageReceived() Enter.");

        // Stored statically for the main-thread work posted below.
        application = service.getApplication();

        // The application context is used for wake locks, the call indicator and the package
        // queries below, so they do not depend on the service's lifecycle.
        Context context = application.getApplicationContext();
        Map<String, String> rData = remoteMessage.getData();

        {
            // Every data value is stored as a String. This is why buildNotification parses ids,
            // priorities and timeouts from strings, and why string booleans from the push fall
            // back to getBoolean defaults.
            Bundle data = new Bundle();
            for (Map.Entry<String, String> entry : rData.entrySet()) {
                data.putString(entry.getKey(), entry.getValue());
            }

            // Only known push types are handled
            if (AhoyNotificationHandler.isNotifyPushType(data)) {
                String pushType = data.getString("pushType");

                // AhoySdk.ready is read once at arrival. When it is true, no connecting indicator
                // is started, and the fallback paths later do not hide one.
                final boolean isCallStateIndicatorDisplayed = AhoySdk.ready.get();

                // The foreground flag is computed here, off the main thread, and the same value is
                // captured by the Runnable; it is not re-checked later.
                final boolean isForeground = AhoyNotificationHandler.isAppInForeground();
                data.putBoolean("isForeground", isForeground);
                // isAppAlive0 records whether React was active on arrival, while isAppAlive is set
                // later on the main thread, so the two can differ.
                data.putBoolean("isAppAlive0", AhoySdk.isReactInstanceActive());
                data.putBoolean("userInteraction", false);
                try {
                    if (pushType.equals("NotifyIncomingCall") || pushType.equals("SilentPush")) {
                        // Incoming-call and silent pushes hold a partial wake lock for 40 * 1000 =
                        // 40000 ms while the rest of the handling runs.
                        AhoySdk.acquirePartialWakeLockReleaseAfter(context, 40 * 1000);
                        Boolean interactive = AhoySdk.isScreenInteractive(context);
                        Boolean screenLocked = AhoySdk.isDeviceLocked(context);
                        Boolean nativeCallActive = AhoySdk.isInCall(context);
                        Log.d("AhoySDK", String.format("AhoyReactorNotificationHandler.onMessageReceived() isInteractive = %s, isScreenLocked = %s, isNativeCallActive = %s", interactive, screenLocked, nativeCallActive));
                        data.putBoolean("isInteractive", interactive);
                        data.putBoolean("isScreenLocked", screenLocked);
                        data.putBoolean("isNativeCallActive", nativeCallActive);
                        data.putBoolean("isCallStateIndicatorDisplayed", isCallStateIndicatorDisplayed);

                        if (pushType.equals("NotifyIncomingCall")) {
                            // Example: callerID "1001" on a non-Chinese locale gives the message
                            // "Call from 1001" and the title "call connecting...". A device whose
                            // default language is "zh" gets the Chinese strings instead.
                            if (!isCallStateIndicatorDisplayed) {
                                Bundle callStateIndicatorConfig = new Bundle();
                                String displayLanguage = Locale.getDefault().getLanguage();
                                String zhLanguage = new Locale("zh").getLanguage();
                                boolean languageIsZh = displayLanguage.equals(zhLanguage);
                                // A missing callerID key, or one mapped to null, becomes "unknown"
                                // in both the subText and the message.
                                String callerId = data.containsKey("callerID") ? data.getString("callerID", "unknown") : "unknown";
                                callStateIndicatorConfig.putString("callState", "connecting");
                                callStateIndicatorConfig.putString("subText", callerId);
                                callStateIndicatorConfig.putString("message", languageIsZh ? String.format("來自 %s", callerId) : String.format("Call from %s", callerId));
                                callStateIndicatorConfig.putString("title", languageIsZh ? "AHOY 來電連接中..." : "call connecting...");
                                callStateIndicatorConfig.putString("ticker", languageIsZh ? "AHOY 來電連接中..." : "call connecting...");
                                // showCallStateIndicator overwrites this with true for the
                                // connecting state, so the indicator still gets heads-up behavior.
                                callStateIndicatorConfig.putBoolean("useHeadsUp", false);
                                int callStateIndicatorErrCode = showCallStateIndicator(context, callStateIndicatorConfig);
                                Log.d("AhoySDK", String.format("AhoyReactorNotificationHandler.onMessageReceived() callStateIndicator errCode = %s", callStateIndicatorErrCode));
                            }

                            // If the package lookup fails, version stays "unknown" and the report
                            // still goes out.
                            String version = "unknown";
                            try {
                                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                version = pInfo.versionName;
                            } catch (Exception err) {
                            }
                            try {
                                // These fields stay in data after the report, so the React event
                                // and any native fallback also carry them.
                                data.putString("os", "android");
                                data.putString("appVersion", version);
                                data.putString("deviceVersion", Build.VERSION.RELEASE);
                                data.putString("deviceBrand", Build.BRAND);
                                data.putString("deviceModel", Build.MODEL);
                                AhoySdk.reportBundle(data);
                            } catch (Exception err) {
                                Log.d("AhoySDK", String.format("AhoySDK.reportPushArrived(): failed: %s", err));
                            }
                        }
                    }
                } catch (Exception err) {
                    // A failure anywhere in the wake-lock, indicator or report steps is only
                    // logged; delivery to React below still happens.
                    Log.d("AhoySDK", String.format("AhoySDK.reportPushArrived(): failed: %s", err));
                }

                // Silent pushes are still sent to React, but they never fall back to a native
                // notification.
                final Boolean isSilentPush = pushType.equals("SilentPush");
                // The Runnable captures data, pushType, isForeground and
                // isCallStateIndicatorDisplayed, and keeps writing into the same Bundle after this
                // method has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Fetched before the alive check and used only on the alive path. On the
                        // not-alive path, the context is fetched again inside the callback, after
                        // React has started.
                        ReactContext reactContext = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
                        /*
                           Try send message to RN if the react instance is active
                        */
                        boolean isAlive = AhoySdk.isReactInstanceActive();
                        if (isAlive) {
                            Log.d("AhoySDK", String.format("AhoyReactorNotificationHandler: alive, trying to send events to react. isApplicationInForeground = %s", isForeground));
                            // The marker string "aa" on this path, and "na" on the other, records
                            // which path last stored the incoming-call map.
                            data.putBoolean("isAppAlive", true);
                            if (pushType.equals("NotifyIncomingCall")) {
                                data.putString("wasSetLastIncomingCallPushFrom", "aa");
                                AhoySdk.setIncomingCallMap(Arguments.fromBundle(data));
                            }
                            // A backgrounded incoming call opens the activity first, and then the
                            // event is still sent to React.
                            if (pushType.equals("NotifyIncomingCall") && !isForeground) {
                                AhoySdk.startActivityWithBundle(application, data);
                            }
                            // Send event
                            boolean ok = sendEventToReact(reactContext, data);
                            if (!ok) {
                                Log.d("AhoySDK", "AhoyReactorNotificationHandler: alive, fall back to native notification");
                                // Fallback to Native Notification
                                if (pushType.equals("NotifyIncomingCall") && !isCallStateIndicatorDisplayed) {
                                    hideCallStateIndicator(context);
                                }
                                if (!isSilentPush) {
                                    AhoyNotificationHandler.showNativeNotification(application.getApplicationContext(), data);
                                }
                            }
                        } else {
                            data.putBoolean("isAppAlive", false);
                            // The incoming-call map is stored before React starts, so it is
                            // already set when the callback runs.
                            if (pushType.equals("NotifyIncomingCall")) {
                                data.putString("wasSetLastIncomingCallPushFrom", "na");
                                AhoySdk.setIncomingCallMap(Arguments.fromBundle(data));
                                // Only "1" or "2" open the activity directly and skip starting
                                // React. Any other value falls through to createReactAndRun.
                                if (data.containsKey("useStartActivity")) {
                                    String useStartActivity = data.getString("useStartActivity");
                                    Log.d("AhoySDK", String.format("AhoyReactorNotificationHandler() useStartActivity: %s", useStartActivity));
                                    // Example: useStartActivity "1" or "2" opens the activity and
                                    // returns without starting React or sending any event; "0" or
                                    // any other value continues to createReactAndRun.
                                    if (!useStartActivity.equals("0")
                                            && (useStartActivity.equals("1")
                                            || useStartActivity.equals("2"))) {
                                        AhoySdk.startActivityWithBundle(application, data);
                                        return;
                                    }
                                }
                            }
                            // When React becomes available, the event is sent with a freshly read
                            // React context; if that fails, it falls back exactly as on the alive
                            // path.
                            AhoySdk.createReactAndRun((ReactApplication) application, () -> {
                                boolean ok = sendEventToReact(((ReactApplication) application).getReactNativeHost().getReactInstanceManager().getCurrentReactContext(), data);
                                if (!ok) {
                                    Log.w("AhoySDK", "AhoyReactorNotificationHandler: not alive B, start OK. send event failed. fallback.");
                                    // Fallback to Native Notification
                                    if (pushType.equals("NotifyIncomingCall") && !isCallStateIndicatorDisplayed) {
                                        hideCallStateIndicator(context);
                                    }
                                    if (!isSilentPush) {
                                        AhoyNotificationHandler.showNativeNotification(application.getApplicationContext(), data);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts token delivery to the main thread. The token goes to AhoySdk.sendFcmToken at once when
     * React is active, or after createReactAndRun otherwise, and it is not retried if delivery
     * fails.
     */
    public static void onNewToken(FirebaseMessagingService service, final String token) {
        Log.d("AhoySDK", "AhoyReactorFcmListenerService().onNewToken() Enter.");

        application = service.getApplication();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Storing the application above comes first, because the not-alive branch casts
                // that field to ReactApplication.
                if (AhoySdk.isReactInstanceActive()) {
                    AhoySdk.sendFcmToken(token);
                } else {
                    AhoySdk.createReactAndRun((ReactApplication) application, () -> {
                        AhoySdk.sendFcmToken(token);
                    });
                }
            }
        });
    }

    /**
     * Returns true only after a successful emit. A null context, an inactive instance or any
     * exception while converting or emitting gives false, which callers use to choose the native
     * fallback.
     */
    private static boolean sendEventToReact(ReactContext reactContext, Bundle data) {
        try {
            if (reactContext != null && reactContext.hasActiveReactInstance()) {
                WritableMap params = Arguments.createMap();
                // The whole Bundle, including the added flags and device fields, is converted and
                // nested under "dataJSON" in the "AhoyFcmNotificationReceived" event.
                params.putMap("dataJSON", Arguments.fromBundle(data));
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("AhoyFcmNotificationReceived", params);
                Log.d("AhoySDK", "AhoyReactorNotificationHandler().sendEventOnNotification(): succees");
                return true;
            } else {
                Log.w("AhoySDK", "AhoyReactorNotificationHandler().sendEventOnNotification(): failed. not alive.");
                return false;
            }
        } catch (Exception err) {
            Log.e("AhoySDK", String.format("AhoyReactorNotificationHandler().sendEventOnNotification(): failed: %s", err));
            return false;
        }
    }

    /*
            Build notification of JS style, Send it.
     */
    public static void showNativeNotification(Context context, Bundle config) {
        // Building comes first, because buildNotification may add ahoyEvent to config, and any
        // exception from it stops the post.
        Notification notification = buildNotification(context, config);

        // The id and tag are resolved again with the same rules buildNotification uses, so the
        // posted id matches the request code of its content intent.
        String pushType = config.containsKey("pushType") ? config.getString("pushType") : null;
        int notificationId;
        if (config.containsKey("notificationId") && config.getString("notificationId") != null) {
            notificationId = Integer.parseInt(config.getString("notificationId"));
        } else {
            notificationId = getNotificationIdForPushType(pushType);
        }
        String notificationTag;
        if (config.containsKey("notificationTag") && config.getString("notificationTag") != null) {
            notificationTag = config.getString("notificationTag");
        } else {
            notificationTag = getNotificationTagForPushType(pushType);
        }

        NotificationManagerCompat notificationManager = getNotificationManager(context);
        // Example: NotifyNewVoicemail is posted as ("AhoyVoicemail", 55790011), while a push type
        // with no tag is posted by id alone. Posting again with the same tag and id replaces the
        // earlier notification.
        if (notificationTag != null) {
            notificationManager.notify(notificationTag, notificationId, notification);
        } else {
            notificationManager.notify(notificationId, notification);
        }
    }
}
