/* Stand-in for React Native's Arguments (the JS runtime does not load on the JVM): makes the maps handed to JS. */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
