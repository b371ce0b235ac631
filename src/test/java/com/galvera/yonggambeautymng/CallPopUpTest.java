/*
 * Drives the caller card from broadcast to screen under Robolectric. A ringing or SMS broadcast
 * reaches the receiver, which queues a CallPopUp start. The test then runs that service, and
 * CallPopUp asks SalonServer about the number and adds a card to the window manager. The helpers
 * read the cards back from the window manager's views and idle the main looper until background
 * answers have been posted. Each test gets fresh preferences and a fresh server, and no card is
 * left behind. The tests cover the fields of a member card, the choices its buttons store, guest
 * and contact callers, and how several calls share the window.
 */
package com.galvera.yonggambeautymng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.RecordedRequest;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class CallPopUpTest {
    private Application app;
    private SharedPreferences prefs;
    private SalonServer salon;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // "yonggam" is the preferences file the app reads. Shop 7 set here is what every lookup
        // and delete body below carries, as shopIdx or as storeID.
        prefs = app.getSharedPreferences("yonggam", Context.MODE_PRIVATE);
        prefs.edit().putString("shopIdx", "7").commit();
        // A new server per test means each takeRequest below sees only requests made during this
        // test.
        salon = SalonServer.start();
        // As on the phone, the started CallPopUp is listed as a running foreground service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CallPopUp.class);
        running.foreground = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
    }

    @After
    public void tearDown() throws Exception {
        // Every card still shown is closed through its own button, the same path a user takes,
        // before the server goes away.
        for (View card : cards()) {
            card.findViewById(R.id.btClose).performClick();
        }
        // Glide keeps one process-wide instance; tearing it down keeps image loads from one test
        // from running into the next.
        Glide.tearDown();
        salon.stop();
    }

    /** The customer cards in the window, in the order added. */
    static List<View> cards() {
        // Robolectric's window manager shadow lists every view added through addView. A card is
        // any such view that contains a btClose button, so other windows are left out.
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<View> cards = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.btClose) != null) {
                cards.add(view);
            }
        }
        return cards;
    }

    /**
     * Robolectric's main looper runs posted work only when the test idles it. Each pass therefore
     * sleeps 20 ms to let network threads finish, then idles so their posted callbacks run. After
     * 10 seconds the assertion fails the test with "timed out".
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers the broadcast and returns the CallPopUp intent that the receiver started. */
    private Intent deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the oldest queued start off the queue, so a later call sees
        // only newer starts.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no CallPopUp started", started);
        return started;
    }

    /** Delivers the broadcast and runs the CallPopUp that the receiver started, as Android would. */
    private ServiceController<CallPopUp> receive(Intent broadcast) {
        // Robolectric does not run a started service on its own, so this builds CallPopUp with the
        // queued intent and runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(CallPopUp.class, deliver(broadcast)).create().startCommand(0, 1);
    }

    /** Rings and returns the new card once it shows. */
    private View ring(String number) throws InterruptedException {
        List<View> before = cards();
        receive(IncomingInterceptorTest.ringing(number));
        // The wait ends once cards() holds a view missing from the snapshot. This works even when
        // an older card was removed in the same step, and a removal alone keeps the test waiting.
        idleUntil(() -> !before.containsAll(cards()));
        // The newest card is the last view the window manager lists.
        return cards().get(cards().size() - 1);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int visibility(View card, int id) {
        return card.findViewById(id).getVisibility();
    }

    @Test
    public void ringingCallFromAMemberShowsTheCard() throws Exception {
        View card = ring("01012345678");

        // The first request is the member lookup. The number is sent grouped as 010-123-45678,
        // while the card shows 010-1234-5678, so the body and the label are formatted separately.
        RecordedRequest lookup = salon.takeRequest(5);
        assertEquals("/app/pcnew/guest_info_non_session.php", lookup.getPath());
        assertEquals("shopIdx=7&phone=010-123-45678&sms=", lookup.getBody().readUtf8());

        assertEquals("김지현 (12)", text(card, R.id.tvName));
        assertEquals("010-1234-5678", text(card, R.id.tvPhone));
        // getCreatedFromResId tells which drawable resource the sex icon came from.
        assertEquals(R.drawable.wonam_icon, shadowOf(((ImageView) card.findViewById(R.id.ivSex)).getDrawable()).getCreatedFromResId());
        assertEquals("12,000", text(card, R.id.tvPoint));
        assertEquals("50,000", text(card, R.id.tvCredit));
        assertEquals("3,000", text(card, R.id.tvComm));
        assertEquals("박민수", text(card, R.id.tvManager));
        assertEquals("VIP", text(card, R.id.tvClass));
        assertEquals("커트", text(card, R.id.tvService));
        // These match what changeDateFormat makes of a yyyy-MM-dd HH:mm:ss value with the pattern
        // yy.MM.dd (E), as the last test shows; the day name follows the locale.
        assertEquals("26.11.02 (Mon)", text(card, R.id.tvServiceDate));
        assertEquals("앞머리 짧게", text(card, R.id.tvMemo));
        assertEquals("26.11.20 (Fri) 14:30", text(card, R.id.tvReserveDate));
        assertEquals(Color.parseColor("#fa8ee5"), ((TextView) card.findViewById(R.id.tvReserveDate)).getCurrentTextColor());
        assertEquals("불이행 1회", text(card, R.id.tvCancel));
        assertEquals("11월 할인 안내", text(card, R.id.tvUtils1));
        assertEquals("예약 확인", text(card, R.id.tvUtils2));
        // With two notices, the second row shows and the third stays gone. A member card shows
        // llInfo and hides both the guest panel and the SMS text.
        assertEquals(View.VISIBLE, visibility(card, R.id.llUtils2));
        assertEquals(View.GONE, visibility(card, R.id.llUtils3));
        assertEquals("30,000", text(card, R.id.tvReservePrice));
        assertEquals(View.VISIBLE, visibility(card, R.id.llInfo));
        assertEquals(View.GONE, visibility(card, R.id.llGuest));
        assertEquals(View.GONE, visibility(card, R.id.tvSmsContent));

        ImageView profile = card.findViewById(R.id.ivProfile);
        assertEquals(Color.parseColor("#2E9C2E"), profile.getBackgroundTintList().getDefaultColor());
        // The photo is the second request, and its path is built from shop 7 and member idx 101.
        // The test then waits until Glide has set the loaded image.
        assertEquals("/file/memberPicture/7/101.jpg", salon.takeRequest(5).getPath());
        idleUntil(() -> profile.getDrawable() != null);

        // The first posted notification is read back; its channel id is the package name.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("고객정보 확인중", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.galvera.yonggambeautymng", notice.getChannelId());
    }

    @Test
    public void emptyPartsAreHidden() throws Exception {
        View card = ring("01022223333");

        // With no bracketed count, the name is followed only by a space.
        assertEquals("이준호 ", text(card, R.id.tvName));
        assertEquals(R.drawable.man_icon, shadowOf(((ImageView) card.findViewById(R.id.ivSex)).getDrawable()).getCreatedFromResId());
        // Sections whose values are empty are set to GONE rather than shown blank, but the cancel
        // text is cleared instead.
        assertEquals(View.GONE, visibility(card, R.id.llPoint));
        assertEquals(View.GONE, visibility(card, R.id.llComm));
        assertEquals(View.GONE, visibility(card, R.id.llReservePrice));
        assertEquals(View.GONE, visibility(card, R.id.llClass));
        assertEquals("", text(card, R.id.tvCancel));
        assertEquals(View.GONE, visibility(card, R.id.llUtils1));
    }

    @Test
    public void smsFromAMemberShowsItsTextInPlaceOfTheInfo() throws Exception {
        // The receiver reads the PDUs from the "pdus" extra, as the platform puts them there.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsDeliverPdu("01012345678", "예약 문의")});
        receive(sms);
        idleUntil(() -> !cards().isEmpty());
        View card = cards().get(0);

        // An SMS lookup sends sms=1, while the ringing lookup above sent an empty sms value.
        assertEquals("shopIdx=7&phone=010-123-45678&sms=1", salon.takeRequest(5).getBody().readUtf8());
        assertEquals("예약 문의", text(card, R.id.tvSmsContent));
        assertEquals(View.VISIBLE, visibility(card, R.id.tvSmsContent));
        assertEquals(View.GONE, visibility(card, R.id.llInfo));
        assertEquals("김지현 (12)", text(card, R.id.tvName));

        // With showSms at "N", the receiver drops the same SMS, and the empty start queue proves
        // no CallPopUp was queued.
        prefs.edit().putString("showSms", "N").commit();
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A GSM SMS-DELIVER PDU with no SMSC, a national sender and UCS-2 text. */
    static byte[] smsDeliverPdu(String sender, String body) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits rather than octets, so an 11-digit sender writes 11.
        pdu.write(sender.length());
        pdu.write(0x81);
        // Digits are packed two to an octet, with the second digit in the high nibble, and an odd
        // count is padded with F. For example, 01012345678 becomes 01012345678F, and its first
        // pair '0','1' gives 0x10.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        // These seven octets fill the timestamp field that the SMS-DELIVER layout places before
        // the text length.
        pdu.writeBytes(new byte[]{0x62, 0x21, (byte) 0x81, 0x01, 0x00, 0x00, 0x00});
        // UTF-16BE takes two bytes for each syllable or space, and for UCS-2 the length octet
        // counts bytes, so a five-character body writes 10.
        byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    @Test
    public void unknownCallerGetsAGuestCardWhoseButtonsOpenTheApp() throws Exception {
        View card = ring("01099998888");

        // The lookup finds no member, so the card shows the guest title and the guest panel
        // instead of member info.
        assertEquals("비회원", text(card, R.id.tvName));
        assertEquals("010-999-98888", text(card, R.id.tvPhone));
        assertEquals(View.GONE, visibility(card, R.id.llInfo));
        assertEquals(View.VISIBLE, visibility(card, R.id.llGuest));

        // This stores guestWrite with an empty idx, since there is no member, then opens
        // MainActivity and removes the card.
        card.findViewById(R.id.btWriteGuest).performClick();
        assertEquals("guestWrite", prefs.getString("state", null));
        assertEquals("", prefs.getString("idx", null));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cards().isEmpty());
    }

    @Test
    public void unknownCallerWithShowGuestOffIsDeletedWithoutACard() throws Exception {
        // showGuest at "N" means an unknown caller gets no card at all.
        prefs.edit().putString("showGuest", "N").commit();
        ServiceController<CallPopUp> service = receive(IncomingInterceptorTest.ringing("01099998888"));
        // No card appears in this case, so CallPopUp stopping itself is the signal that it has
        // finished.
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());

        // This discards the lookup, so the next request taken is the delete.
        salon.takeRequest(5);
        RecordedRequest delete = salon.takeRequest(5);
        assertEquals("/app/pcnew/guest_call_delete.php", delete.getPath());
        // The delete names the shop as storeID and sends the number in the same grouped form as
        // the lookup.
        assertEquals("storeID=7&phone=010-999-98888", delete.getBody().readUtf8());
        assertTrue(cards().isEmpty());
        // The server's recordedCalls list is still empty after the delete.
        assertTrue(salon.recordedCalls.isEmpty());
    }

    /** The phone's contacts, answering PhoneLookup by the digits of the number. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row holds a display name and the digits it answers to.
         */
        static final String[][] CONTACTS = {{"홍길동", "01077778888"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // PhoneLookup filter URIs end in the number. Stripping everything but digits lets a
            // grouped 010-7777-8888 match 01077778888.
            String digits = uri.getLastPathSegment().replaceAll("\\D", "");
            for (String[] contact : CONTACTS) {
                if (contact[1].equals(digits)) {
                    cursor.addRow(new Object[]{contact[0]});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider only answers queries; the other methods report that nothing was done.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void callerInContactsHasTheCallDeletedAndNoCard() throws Exception {
        // The provider is registered under the contacts authority, so CallPopUp's PhoneLookup
        // query for this number finds the listed contact.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ServiceController<CallPopUp> service = receive(IncomingInterceptorTest.ringing("01077778888"));
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());

        // The lookup still happens before the contact check leads to a delete.
        salon.takeRequest(5);
        assertEquals("/app/pcnew/guest_call_delete.php", salon.takeRequest(5).getPath());
        assertTrue(cards().isEmpty());
    }

    @Test
    public void memberButtonsStoreTheChoiceAndOpenTheApp() throws Exception {
        // btInfo stores "guest" with the member's idx and the number as sent in the lookup, then
        // opens MainActivity and removes the card.
        ring("01012345678").findViewById(R.id.btInfo).performClick();
        assertEquals("guest", prefs.getString("state", null));
        assertEquals("101", prefs.getString("idx", null));
        assertEquals("010-123-45678", prefs.getString("phone", null));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, because there
        // is no calling task to put MainActivity into.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(cards().isEmpty());

        // Each ring makes a new card, because the previous button already removed the last one.
        ring("01012345678").findViewById(R.id.btReserve).performClick();
        assertEquals("reserve", prefs.getString("state", null));
        assertEquals("101", prefs.getString("idx", null));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertTrue(cards().isEmpty());

        ring("01012345678").findViewById(R.id.btClose).performClick();
        assertTrue(cards().isEmpty());
    }

    @Test
    public void secondCallReplacesTheCardUnlessDuplicatesAreAllowed() throws Exception {
        // By default, the second call's card takes the place of the first.
        ring("01012345678");
        View second = ring("01022223333");
        assertEquals(List.of(second), cards());

        // The tracked card still goes, but the untracked ones stack.
        prefs.edit().putString("duplicateAllowed", "Y").commit();
        // The card for the first number replaces the one card shown, and the card for the second
        // stacks, giving 2.
        ring("01012345678");
        ring("01022223333");
        assertEquals(2, cards().size());

        // The running service takes the next call; the older card's button closes that card.
        ServiceController<CallPopUp> service = receive(IncomingInterceptorTest.ringing("01012345678"));
        // A new service instance takes a call, making 3. Its card is the one kept as older.
        idleUntil(() -> cards().size() == 3);
        View older = cards().get(2);
        // The same instance gets a second start with start id 2, making 4. Closing older then
        // removes only that card, leaving 3.
        service.withIntent(deliver(IncomingInterceptorTest.ringing("01022223333"))).startCommand(0, 2);
        idleUntil(() -> cards().size() == 4);
        older.findViewById(R.id.btClose).performClick();
        assertFalse(cards().contains(older));
        assertEquals(3, cards().size());
    }

    @Test
    public void datesThatDoNotParseAndEmptyValues() throws Exception {
        // Input that does not parse comes back unchanged.
        assertEquals("내일 오후", CallPopUp.changeDateFormat("내일 오후", "yy.MM.dd (E) HH:mm"));
        assertEquals("26.11.02 (Mon)", CallPopUp.changeDateFormat("2026-11-02 09:00:30", "yy.MM.dd (E)"));

        // A JSON null, an empty string, the string "null" and a missing key all count as empty.
        // "0" and an object do not.
        JSONObject guest = new JSONObject("{\"a\": null, \"b\": \"\", \"c\": \"null\", \"d\": \"0\", \"e\": {}}");
        CallPopUp popUp = new CallPopUp();
        for (String key : new String[]{"a", "b", "c", "missing"}) {
            assertTrue(key, popUp.isNullOrEmpty(guest, key));
        }
        assertFalse(popUp.isNullOrEmpty(guest, "d"));
        assertFalse(popUp.isNullOrEmpty(guest, "e"));
    }
}
