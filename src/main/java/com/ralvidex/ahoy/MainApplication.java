/*
 * Holds the process's Application and the React Native host that loads the Ahoy package. onCreate
 * stores the instance in a static field, and getInstance and isDebug read it from there.
 */
package com.ralvidex.ahoy;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.ralvidex.ahoy.sdk.AhoyReactPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Set only in onCreate, so it stays null until Android has created the application;
     * getInstance returns null and isDebug throws before then.
     */
    private static MainApplication instance;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // The only package registered, so its native modules are all that JS reaches through
            // this host.
            return Collections.singletonList(new AhoyReactPackage());
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    public static boolean isDebug() {
        // Tests the manifest's debuggable bit on the stored instance's ApplicationInfo.
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
