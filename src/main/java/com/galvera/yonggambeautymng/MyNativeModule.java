/*
 * Exposes methods the React Native JavaScript side calls to store caller-popup settings in the
 * "yonggam" shared preferences, to fetch and clear a saved state, to emit events back to
 * JavaScript, and to draw a popup view over other apps. The keys written here (shopIdx, showPopup,
 * showPhoto, showSms) are the ones IncomingInterceptor reads before it starts the popup service,
 * so setShopIdx must have stored a non-empty value before that receiver shows anything. Results go
 * back to JavaScript only as emitted events ("checkCallIn", "getState"), never as return values.
 */
package com.galvera.yonggambeautymng;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MyNativeModule extends ReactContextBaseJavaModule {
    /**
     * Kept so that later bridge calls can reach the JS event emitter, the layout inflater and the
     * display metrics.
     */
    private ReactApplicationContext reactContext;
    /**
     * Fetched once in the constructor; the same manager adds each popup and removes it again on
     * close.
     */
    private WindowManager mWindowManager;
    /**
     * Holds only the most recently inflated popup, and each showSystemWindow call overwrites it.
     */
    private View mPopUpView;

    public MyNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        mWindowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
    }

    @ReactMethod
    public void sendDataToRN(String data) {
        // The JS listener for "checkCallIn" receives an object whose data field holds the string
        // passed in.
        WritableMap params = Arguments.createMap();
        params.putString("data", data);

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("checkCallIn", params);
    }


    @ReactMethod
    public void setShopIdx(String idx) {

        // 앱 설정 로드
        SharedPreferences prefs = getCurrentActivity().getSharedPreferences("yonggam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("shopIdx", idx);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a receiver reading right after sees the new shop index.
        editor.apply();

    }

    @ReactMethod
    public void setConfig(String popupVisible, String showPhoto, String showNumber, String showGuest, String showSms, String duplicateAllowed) {
        // 앱 설정 로드
        SharedPreferences prefs = getCurrentActivity().getSharedPreferences("yonggam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The receiver suppresses popups only when showPopup is exactly "N" and shows SMS popups
        // only when showSms is exactly "Y", so a lowercase "n" leaves popups on.
        editor.putString("showPopup", popupVisible);
        editor.putString("showPhoto", showPhoto);
        editor.putString("showNumber", showNumber);
        editor.putString("showGuest", showGuest);
        editor.putString("showSms", showSms);

        Log.d("galvera", "setConfig :: " + duplicateAllowed);
        editor.putString("duplicateAllowed", duplicateAllowed);

        editor.apply();

    }



    @ReactMethod
    public void getState() {
        // 앱 설정 로드
        SharedPreferences prefs = getReactApplicationContext().getSharedPreferences("yonggam", Context.MODE_PRIVATE);

        // Each value defaults to an empty string when it was never saved.
        String state        = prefs.getString("state","");
        String idx = prefs.getString("idx","");
        String phone      = prefs.getString("phone","");
        
        // The three keys are cleared after reading, so each saved state is delivered to JS once
        // and a second call emits ",,".
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("state", "");
        editor.putString("idx", "");
        editor.putString("phone", "");

        editor.apply();

        // Values are joined with commas, e.g. state "A", idx "7", phone "01012345678" are sent as
        // "A,7,01012345678".
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("getState", state+","+idx+","+phone);
    }

    @ReactMethod
    public void showSystemWindow(String value) {
        Log.d("galvera","showSystemWindow : "+value);

        // TYPE_APPLICATION_OVERLAY exists only from API 26 and needs the draw-over-other-apps
        // permission, otherwise addView fails.
// Define layout parameters for the system window
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // Width
                ViewGroup.LayoutParams.WRAP_CONTENT, // Height
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, // Window type
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, // Flags
                PixelFormat.TRANSLUCENT // Pixel format
        );
        // Together with MATCH_PARENT width, this makes the popup span the screen width at its top
        // edge.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

// Inflate the layout for the system window
        LayoutInflater inflater = (LayoutInflater)reactContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the window manager becomes its root; its size and
        // position come from layoutParams in addView.
        mPopUpView = inflater.inflate(R.layout.customer_view_popup, null);
        // The final copy lets the close listener remove exactly this view even after a later call
        // replaces mPopUpView.
        final View popUpView = mPopUpView;

        ImageView ivPhoto = mPopUpView.findViewById(R.id.ivProfile);
        RequestOptions requestOptions = new RequestOptions().centerCrop();

        // 40 dp corner radius in pixels, e.g. 110 px at a density of 2.75.
        requestOptions = requestOptions.transform(new RoundedCorners((int) (reactContext.getResources().getDisplayMetrics().density * 40)));
        // Glide loads asynchronously and fills ivPhoto when the image arrives; the value argument
        // is only logged, not used for the address.
        Glide.with(reactContext)
                .load("https://salon.example/file/memberPicture/sample/photo.JPEG")
                .apply(requestOptions)
                .into(ivPhoto);

        View btClose = mPopUpView.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mWindowManager.removeView(popUpView);
            }
        });
// Add the system window to the window manager
        mWindowManager.addView(mPopUpView, layoutParams);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name in NativeModules, so changing it breaks
        // every JS call into this class.
        return "MyNativeModule";
    }
}
