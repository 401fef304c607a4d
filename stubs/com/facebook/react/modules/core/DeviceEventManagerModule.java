// Stand-in for React Native's runtime (see README): the JS module that device events are emitted to.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
