/*
 * Calls MyNativeModule the way JS would, after launching MainActivity so the React instance exists
 * and holds the module from MyNativePackage. Settings written from JS go to the "yonggam"
 * preferences, which the broadcast receiver reads. State stored by CallPopUp's buttons goes back
 * to JS as events, which the React context records as name and payload pairs. showSystemWindow
 * draws a sample card through the window manager.
 */
package com.galvera.yonggambeautymng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.Glide;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class MyNativeModuleTest {
    private Application app;
    private ReactContext reactContext;
    private MyNativeModule module;

    /** Launches MainActivity and returns the React context that JS reaches the native modules through. */
    static ReactContext launchApp() {
        // setup runs create, start and resume. Resuming makes this activity current in the React
        // context, which the host's instance manager owns and returns.
        Robolectric.buildActivity(MainActivity.class).setup();
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        reactContext = launchApp();
        // The module is found by class in the registry filled from the host's packages.
        module = reactContext.getNativeModule(MyNativeModule.class);
        assertEquals("MyNativeModule", module.getName());
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    private boolean ringStartsCallPopUp() {
        app.sendBroadcast(IncomingInterceptorTest.ringing("01012345678"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService() != null;
    }

    @Test
    public void settingsFromJsAreStoredAndObeyed() {
        module.setShopIdx("7");
        // These values store showGuest "N" and duplicateAllowed "Y", and with them a ringing
        // mobile number still queues CallPopUp.
        module.setConfig("Y", "N", "Y", "N", "Y", "Y");
        SharedPreferences prefs = app.getSharedPreferences("yonggam", Context.MODE_PRIVATE);
        assertEquals("7", prefs.getString("shopIdx", null));
        assertEquals("N", prefs.getString("showGuest", null));
        assertEquals("Y", prefs.getString("duplicateAllowed", null));
        assertTrue(ringStartsCallPopUp());

        // With the changed flags, the same ring queues nothing.
        module.setConfig("N", "Y", "Y", "Y", "Y", "N");
        assertFalse(ringStartsCallPopUp());
    }

    @Test
    public void getStateEmitsTheStoredStateOnce() {
        app.getSharedPreferences("yonggam", Context.MODE_PRIVATE).edit()
                .putString("state", "guest").putString("idx", "101").putString("phone", "010-1234-5678").commit();

        // The first call emits state, idx and phone joined by commas. The second emits three empty
        // fields, so the stored values are gone once they have been sent.
        module.getState();
        module.getState();

        assertEquals(2, reactContext.jsEvents.size());
        assertEquals("getState", reactContext.jsEvents.get(0)[0]);
        assertEquals("guest,101,010-1234-5678", reactContext.jsEvents.get(0)[1]);
        assertEquals(",,", reactContext.jsEvents.get(1)[1]);
    }

    @Test
    public void sendDataToRNEmitsCheckCallIn() {
        // The number is wrapped in a map under "data" and emitted as checkCallIn.
        module.sendDataToRN("010-1234-5678");

        assertEquals("checkCallIn", reactContext.jsEvents.get(0)[0]);
        assertEquals("010-1234-5678", ((Map<?, ?>) reactContext.jsEvents.get(0)[1]).get("data"));
    }

    @Test
    @Config(qualifiers = "ldpi") // density 0.75: the corner radius must still be 30 px, not 0
    public void showSystemWindowAddsTheSampleCardAndCloseRemovesIt() throws Exception {
        SalonServer salon = SalonServer.start();
        try {
            // "sample" makes the card ask for a fixed sample photo path instead of a member's
            // picture.
            module.showSystemWindow("sample");
            assertEquals(1, CallPopUpTest.cards().size());
            View card = CallPopUpTest.cards().get(0);

            RecordedRequest photo = salon.takeRequest(10);
            assertNotNull(photo);
            assertEquals("/file/memberPicture/sample/photo.JPEG", photo.getPath());

            card.findViewById(R.id.btClose).performClick();
            assertTrue(CallPopUpTest.cards().isEmpty());
        } finally {
            salon.stop();
        }
    }
}
