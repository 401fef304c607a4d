// Stand-in for React Native's runtime (see README): a module that JS reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
