package com.galvera.yonggambeautymng;

import com.facebook.react.ReactActivity;

/**
 * The React Native screen that CallPopUp's buttons open; JS reads the "state", "idx" and "phone"
 * they stored through MyNativeModule.getState.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "yonggambeautymng";
    }
}
