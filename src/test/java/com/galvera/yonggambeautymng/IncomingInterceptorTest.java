/*
 * Checks the two entry points that turn an incoming call into a CallPopUp start: the phone-state
 * broadcast receiver and VoipNotificationListener's handling of posted notifications. Each test
 * fires the event and then reads Robolectric's queue of started services. The assertions therefore
 * cover only whether a start was queued and what its intent carries, never CallPopUp itself.
 */
package com.galvera.yonggambeautymng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingInterceptorTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A shop must be set for anything to start, as the end of the second test shows.
        app.getSharedPreferences("yonggam", Context.MODE_PRIVATE).edit().putString("shopIdx", "7").commit();
    }

    /**
     * This builds the broadcast the platform sends when a call rings; the other test classes reuse
     * it.
     */
    static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private Intent startedService() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the receiver. The started service is taken off the queue, and null means
        // nothing was started.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void ringingMobileNumberStartsCallPopUpWithTheShopAndNumber() {
        app.sendBroadcast(ringing("01012345678"));

        Intent started = startedService();
        assertEquals(CallPopUp.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("shop_idx"));
        // Dashes are stripped so the test holds whatever grouping the receiver applies.
        assertEquals("01012345678", started.getStringExtra("phone").replace("-", ""));
        // A call carries showPhoto "Y" and an empty message.
        assertEquals("Y", started.getStringExtra("showPhoto"));
        assertEquals("", started.getStringExtra("message"));
    }

    @Test
    public void numbersThatAreNoMobileNumberOrNoShopStartNothing() {
        // Each of these is rejected: an empty number, a symbol, ten- and eleven-digit numbers
        // starting with 02, and the +82 form of a mobile number.
        for (String number : new String[]{"", "#", "0212345678", "02123456789", "+821012345678"}) {
            app.sendBroadcast(ringing(number));
            assertNull(number, startedService());
        }

        // An empty shopIdx blocks a valid mobile number as well.
        app.getSharedPreferences("yonggam", Context.MODE_PRIVATE).edit().putString("shopIdx", "").commit();
        app.sendBroadcast(ringing("01012345678"));
        assertNull(startedService());
    }

    private void post(String packageName, String title) {
        Notification notification = new Notification.Builder(app, "calls").setContentTitle(title).setContentText("수신 전화").build();
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        // The listener is built and its onNotificationPosted called directly. The
        // StatusBarNotification carries the posting package and the title the listener checks.
        Robolectric.buildService(VoipNotificationListener.class).create().get().onNotificationPosted(sbn);
    }

    @Test
    public void voipNotificationWithANumberTitleStartsCallPopUp() {
        post("com.skt.nugu.apollo", "010-1234-5678");

        Intent started = startedService();
        assertEquals(CallPopUp.class.getName(), started.getComponent().getClassName());
        assertEquals("01012345678", started.getStringExtra("phone").replace("-", ""));
    }

    @Test
    public void otherAppsAndTitlesThatAreNoNumberStartNothing() {
        // A number in the title is not enough when the package is not the one the listener
        // accepts.
        post("com.example.messenger", "010-1234-5678");
        assertNull(startedService());

        // The accepted package is not enough when the title is not a number.
        post("com.skt.nugu.apollo", "홍길동");
        assertNull(startedService());
    }
}
