/* Stand-in for React Native's ReactMethod (the JS runtime does not load on the JVM): marks the methods that JS may call. */
package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {
}
