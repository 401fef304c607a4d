// Stand-in for React Native's runtime (see README): the context of one React instance. It holds the
// native modules, hands the host activity's lifecycle and intents to the listeners, and keeps the events
// emitted to JS, in order, where a caller standing in for JS reads them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, NativeModule> mNativeModules = new LinkedHashMap<>();
    private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<String, Object>> mEmittedEvents = new CopyOnWriteArrayList<>();
    private volatile boolean mActive;
    private volatile Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void registerNativeModule(NativeModule module) {
        mNativeModules.put(module.getClass(), module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return nativeModuleInterface.cast(mNativeModules.get(nativeModuleInterface));
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Any interface other than RCTDeviceEventEmitter fails this cast, and each call makes a
        // new recorder of emitted events; React Native instead returns a proxy for the registered
        // JS module.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
            Log.d("ReactNativeJS", String.format("emit %s: %s", eventName, data));
            mEmittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        };
        return jsInterface.cast(emitter);
    }

    /** The events that JS has heard, in order: each an event name and its data. */
    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return new ArrayList<>(mEmittedEvents);
    }

    /**
     * Reports only the flag that ReactInstanceManager sets during setup, whereas React Native's
     * context checks its catalyst instance.
     */
    public boolean hasActiveReactInstance() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * A listener added while the host is resumed waits for the next onHostResume; React Native's
     * context also calls onHostResume on it when the host is already resumed.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }

    public void onNewIntent(Activity activity, Intent intent) {
        mCurrentActivity = activity;
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
