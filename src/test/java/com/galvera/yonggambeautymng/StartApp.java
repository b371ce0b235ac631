/*
 * Runs one ringing call through the real flow and prints what the card shows to standard output. A
 * server is started, MainActivity is launched, and the shop is set through MyNativeModule before
 * the ringing broadcast goes out. If the receiver queued CallPopUp, the test runs it and waits for
 * the first card, then walks its view tree. Nothing is asserted, so the printed lines or "No card
 * came." are the only result.
 */
package com.galvera.yonggambeautymng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import salonserver.SalonServer;

/**
 * The README's start, with Robolectric as the phone: the salon server stand-in, the app launched,
 * the shop set through MyNativeModule as the JS screen does, and one ringing call from -Dphone.
 * Surefire leaves it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void ringOnce() throws Exception {
        SalonServer salon = SalonServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            MyNativeModule module = MyNativeModuleTest.launchApp().getNativeModule(MyNativeModule.class);
            // -Dshop overrides the shop; the default is the server's first shop.
            module.setShopIdx(System.getProperty("shop", salon.firstShop()));

            app.sendBroadcast(IncomingInterceptorTest.ringing(System.getProperty("phone", "01012345678")));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // The start is null when the receiver rejects the number or no shop is set, and then
            // no card is awaited.
            if (started != null) {
                Robolectric.buildService(CallPopUp.class, started).create().startCommand(0, 1);
                // This polls at most 250 times with 20 ms sleeps, about five seconds, and stops at
                // the first card.
                for (int i = 0; i < 250 && CallPopUpTest.cards().isEmpty(); i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            if (CallPopUpTest.cards().isEmpty()) {
                System.out.println("No card came.");
            } else {
                System.out.println("Card:");
                printTexts(CallPopUpTest.cards().get(0));
            }
        } finally {
            Glide.tearDown();
            salon.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden panels
        // print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
