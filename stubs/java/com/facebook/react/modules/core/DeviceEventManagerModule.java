/* Stand-in for React Native's DeviceEventManagerModule (the JS runtime does not load on the JVM): the emitter through which native code sends events to JS. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
