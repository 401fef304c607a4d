// Stand-in for React Native's runtime (see README): told on the main looper when a React context is up.
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
}
