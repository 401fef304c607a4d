/*
 * Keeps one shared instance that sets the launcher icon badge count through ShortcutBadger. The
 * first update decides for the rest of the instance's life: if that first applyCount call fails,
 * later counts are ignored; if it succeeds, every later count is applied.
 */
package com.ralvidex.ahoy.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ApplicationBadgeHelper {
    public static final ApplicationBadgeHelper instance = new ApplicationBadgeHelper();
    private ComponentName launchComponent;
    /**
     * Boxed so that null can mean "not tried yet", separate from true and false.
     */
    private Boolean automaticBadgerEnabled;

    private ApplicationBadgeHelper() {}

    private void updateBadgeCount(Context context, int badgeCount)  {
        if (automaticBadgerEnabled == null) {
            // Try to enable automatic badger now
            automaticBadgerEnabled = ShortcutBadger.applyCount(context, badgeCount);
            Log.d("AhoyReactor", automaticBadgerEnabled
                    ? "[ApplicationBadgeHelper] First attempt to use automatic badger succeeded; permanently enabling method."
                    : "[ApplicationBadgeHelper] First attempt to use automatic badger failed; permanently disabling method.");
        } else if (automaticBadgerEnabled) {
            ShortcutBadger.applyCount(context, badgeCount);
        }
    }

    public void setBadgeCount(Context context, int badgeCount)  {
        if (launchComponent == null) {
            // Looked up once from the package's launch intent and then reused.
            launchComponent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    .getComponent();
        }
        updateBadgeCount(context, badgeCount);
    }
}
