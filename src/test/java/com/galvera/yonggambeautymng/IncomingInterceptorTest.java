package com.galvera.yonggambeautymng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingInterceptorTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("yonggam", Context.MODE_PRIVATE).edit().putString("shopIdx", "7").commit();
    }

    static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private Intent startedService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void ringingMobileNumberStartsCallPopUpWithTheShopAndNumber() {
        app.sendBroadcast(ringing("01012345678"));

        Intent started = startedService();
        assertEquals(CallPopUp.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("shop_idx"));
        assertEquals("01012345678", started.getStringExtra("phone").replace("-", ""));
        assertEquals("Y", started.getStringExtra("showPhoto"));
        assertEquals("", started.getStringExtra("message"));
    }

    @Test
    public void shortNumberStartsNothing() {
        app.sendBroadcast(ringing("0212345678"));

        assertNull(startedService());
    }
}
