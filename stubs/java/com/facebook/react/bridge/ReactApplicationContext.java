/* Stand-in for React Native's ReactApplicationContext (the JS runtime does not load on the JVM): the React context made on the application. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
