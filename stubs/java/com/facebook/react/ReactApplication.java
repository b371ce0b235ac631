/* Stand-in for React Native's ReactApplication (the JS runtime does not load on the JVM): the application that owns the ReactNativeHost. */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
