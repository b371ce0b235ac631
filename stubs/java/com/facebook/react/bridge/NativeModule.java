/* Stand-in for React Native's NativeModule (the JS runtime does not load on the JVM): a module that JS reaches by its name. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
