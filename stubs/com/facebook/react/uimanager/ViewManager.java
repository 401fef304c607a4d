// Stand-in for React Native's runtime (see README): a native view manager; this app has none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
