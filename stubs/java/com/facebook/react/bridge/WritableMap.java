/* Stand-in for React Native's WritableMap (the JS runtime does not load on the JVM): the map that a native module hands to JS. */
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {
    public void putString(String key, String value) {
        put(key, value);
    }
}
