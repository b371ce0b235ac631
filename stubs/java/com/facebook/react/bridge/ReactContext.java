/* Stand-in for React Native's ReactContext (the JS runtime does not load on the JVM): holds the native modules and the current activity, and keeps, in order, the events that JS receives. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    /** What the JS side received through RCTDeviceEventEmitter, in order: {event name, data}. */
    public final List<Object[]> jsEvents = new ArrayList<>();
    private final Map<Class<?>, NativeModule> mNativeModules = new LinkedHashMap<>();
    private Activity mCurrentActivity;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter = (eventName, data) -> {
        Log.d("ReactNative", "JS receives " + eventName + ": " + data);
        jsEvents.add(new Object[]{eventName, data});
    };

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEventEmitter);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return nativeModuleInterface.cast(mNativeModules.get(nativeModuleInterface));
    }

    public void registerNativeModule(NativeModule module) {
        mNativeModules.put(module.getClass(), module);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
