// Stand-in for React Native's runtime (see README): a map that JS passes in.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    String getString(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    HashMap<String, Object> toHashMap();
}
