/*
 * Shows an on-screen overlay with customer details for a phone number handed over in the start
 * intent. It runs as a foreground service with a low-priority notification. onStartCommand reads
 * the shop index, phone, SMS text and photo flag, and passes them to loadGuestInfo. loadGuestInfo
 * posts them to the server and hands the JSON reply to callPopup on the main thread. callPopup
 * fills the inflated layout from "guest_info" and "unused_deposit", then either adds the overlay
 * or, for numbers the server does not return, may ask guestCallDelete to drop the call record and
 * stops. The static sActivePopUpView lets each new popup replace the tracked previous one, and the
 * buttons pass state to MainActivity through the "yonggam" preferences.
 */
package com.galvera.yonggambeautymng;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallPopUp extends Service {

    /**
     * Assigned in onCreate; callPopup, the button handlers, closeExistingPopup and
     * initWindowManager all add or remove overlay views through it.
     */
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;

    // Notification 식별값
    private final static int NOTIFICATION_ID = 1;

    /**
     * Promotes the service to the foreground right away with the notification from
     * createNotification, so the service can keep running while the lookup and popup happen.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CallPopUp", "onCreate Enter YG");
        stopForeground(true);
        initWindowManager();

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The three-argument startForeground that takes a service type exists from API 29, so
        // earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 포그라운드 서비스 시작
            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            // 포그라운드 서비스 시작
            startForeground(NOTIFICATION_ID, createNotification());
        }
    }

    /**
     * Notification channels exist only from API 26, so O and later get a channel-backed
     * notification and older versions get a builder without a channel id.
     */
    private Notification createNotification() {
        // 알림 채널 생성
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = getChannelNotification(this);
        } else {
            notification = getNotification(this);
        }
        return notification;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null means clients can only start this service with
        // an intent.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("CallPopUp", "Enter onStartCommand");

        // On O and later, if this class is not listed as running in the foreground, the foreground
        // state is dropped and a stop is requested; the method still goes on to read the extras
        // and start the lookup below.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            if (!isServiceRunningInForeground(this)) {
                stopForeground(true);
                stopSelf();
            }
        }

        // Empty defaults mean an absent extra is still sent as an empty form field, and showPhoto
        // then compares false.
        String shop_idx = "";
        String phone = "";
        String message = "";
        String showPhoto = "";

        if(intent != null) {
            if (intent.getExtras().containsKey("shop_idx")) {
                shop_idx = intent.getStringExtra("shop_idx");
            }
            if (intent.getExtras().containsKey("phone")) {
                phone = intent.getStringExtra("phone");
            }
            if (intent.getExtras().containsKey("showPhoto")) {
                showPhoto = intent.getStringExtra("showPhoto");
            }
            if (intent.getExtras().containsKey("message")) {
                message = intent.getStringExtra("message");
            }
        }

        // Only the exact string "Y" turns photos on; "y" or "" gives false.
        loadGuestInfo(shop_idx, phone, message, (showPhoto.equals("Y")));

        // Not sticky: a restart without an intent would look up empty fields.
        return START_NOT_STICKY;
    }

    /**
     * Static, so it is shared by every instance in the process; it holds the overlay registered as
     * the current popup so that the next callPopup can remove it first. It is only set when the
     * "duplicateAllowed" preference is "N".
     */
    private static View sActivePopUpView;
    /**
     * Does nothing unless both a tracked popup and a window manager exist; after removal the slot
     * is cleared so the same view is not removed twice.
     */
    private void closeExistingPopup() {
        if (sActivePopUpView != null && mWindowManager != null) {
            // 현재 표시된 팝업이 있다면 닫습니다.
            mWindowManager.removeView(sActivePopUpView);
            sActivePopUpView = null;
        }
    }

    /**
     * The popup most recently inflated by callPopup; each call overwrites it, which is why the
     * buttons capture their own copy.
     */
    private View mPopUpView;
    private LinearLayout root;

    /**
     * Asynchronous POST. The callback runs on an OkHttp thread, so the popup is posted to the main
     * looper. "sms" is "1" only when there is SMS text. A network failure or non-2xx response is
     * logged, and the service stops.
     */
    private void loadGuestInfo(String shop_idx, String phone, String message, boolean showPhoto){

        OkHttpClient client = new OkHttpClient();

        String url = "https://salon-manager.example/app/pcnew/guest_info_non_session.php";

        RequestBody formBody = new FormBody.Builder()
                .add("shopIdx", shop_idx)
                .add("phone", phone)
                .add("sms", (message.length() > 0) ? "1" : "")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // Add callback to handle the asynchronous request
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                stopForeground(true);
                stopSelf();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the successful branch hands data on; the body text is read once here, and
                // string() also closes the body.
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    Log.d("CallPopUp","result::> "+response);
                    Log.d("CallPopUp", responseData);

                    try {
                        // The JSON is parsed on the OkHttp thread; if parsing fails, only the
                        // stack trace is logged and nothing is posted.
                        JSONObject obj = new JSONObject(responseData);
                        // 팝업은 메인 스레드에서 표시
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // View and WindowManager work must happen on the main looper, so callPopup
                        // is posted there with the parsed object and the original request values.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("CallPopUp","shop_idx "+shop_idx);
                                Log.d("CallPopUp","phone "+phone);
                                Log.d("CallPopUp","message "+message);
                                callPopup(obj, shop_idx, phone, message, showPhoto);
                            }
                        });

                    } catch (JSONException e){
                        e.printStackTrace();
                    }

                } else {
                    Log.e("CallPopUp","Response error: " + response.code());
                    response.close();
                    stopForeground(true);
                    stopSelf();
                }
            }
        };

        // Execute the request
        client.newCall(request).enqueue(callback);

    }
    /**
     * Posts the same shop index, under the field name "storeID" rather than "shopIdx", together
     * with the phone to the delete endpoint. The caller supplies the callback; both callers in
     * callPopup close the response and stop the service there.
     */
    private void guestCallDelete(String shop_idx, String phone, Callback callback){

        OkHttpClient client = new OkHttpClient();

        String url = "https://salon-manager.example/app/pcnew/guest_call_delete.php";

        RequestBody formBody = new FormBody.Builder()
                .add("storeID", shop_idx)
                .add("phone", phone)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // Execute the request
        client.newCall(request).enqueue(callback);
    }

    /**
     * Runs on the main thread. It builds window parameters, inflates the popup, wires the four
     * buttons, fills fields from obj, and sets callShow. If callShow is true, it then replaces any
     * tracked popup with this one. Branches that should show nothing return early or leave
     * callShow false.
     */
    private void callPopup(JSONObject obj, String shop_idx, String phone, String message, boolean showPhoto){

        int windowType;
        boolean callShow = true;

        Log.d("CallPopUp", "step 1");

        NumberFormat formatter = NumberFormat.getNumberInstance();

        // TYPE_APPLICATION_OVERLAY is the overlay type required from API 26; earlier versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Full width and only as tall as its content. FLAG_NOT_FOCUSABLE keeps key input with the
        // app underneath, and the lock-screen and screen-on flags let the popup appear while the
        // device is locked or dark.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                ),
                PixelFormat.TRANSLUCENT
        );
        windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        // Inflated with a null parent, so the layout's root size comes from windowParams when the
        // view is added.
        mPopUpView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.customer_view_popup, null);
        // The buttons remove this popup, not whichever one mPopUpView holds by then.
        final View popUpView = mPopUpView;

        Log.d("CallPopUp", "step 2");

        // 레이아웃 xml
        LinearLayout btClose = mPopUpView.findViewById(R.id.btClose);
        LinearLayout btInfo = mPopUpView.findViewById(R.id.btInfo);
        LinearLayout btReserve = mPopUpView.findViewById(R.id.btReserve);
        LinearLayout btWriteGuest = mPopUpView.findViewById(R.id.btWriteGuest);
        LinearLayout btReserveGuest = mPopUpView.findViewById(R.id.btReserveGruest);
        LinearLayout llInfo = mPopUpView.findViewById(R.id.llInfo);
        LinearLayout llInfo2 = mPopUpView.findViewById(R.id.llInfo2);
        LinearLayout llGuest = mPopUpView.findViewById(R.id.llGuest);
        ImageView ivProfile = mPopUpView.findViewById(R.id.ivProfile);
        ImageView ivSex = mPopUpView.findViewById(R.id.ivSex);
        TextView tvName = mPopUpView.findViewById(R.id.tvName);
        TextView tvPhone = mPopUpView.findViewById(R.id.tvPhone);
        TextView tvPoint = mPopUpView.findViewById(R.id.tvPoint);
        TextView tvCredit = mPopUpView.findViewById(R.id.tvCredit);
        TextView tvComm = mPopUpView.findViewById(R.id.tvComm);
        TextView tvReservePrice = mPopUpView.findViewById(R.id.tvReservePrice);
        TextView tvManager = mPopUpView.findViewById(R.id.tvManager);
        TextView tvClass = mPopUpView.findViewById(R.id.tvClass);
        TextView tvService = mPopUpView.findViewById(R.id.tvService);
        TextView tvServiceDate = mPopUpView.findViewById(R.id.tvServiceDate);
        TextView tvMemo = mPopUpView.findViewById(R.id.tvMemo);
        TextView tvReserveDate = mPopUpView.findViewById(R.id.tvReserveDate);
        TextView tvCancel = mPopUpView.findViewById(R.id.tvCancel);
        TextView tvSmsContent = mPopUpView.findViewById(R.id.tvSmsContent);

        LinearLayout [] llUtils = new LinearLayout[3];

        llUtils[0] = mPopUpView.findViewById(R.id.llUtils1);
        llUtils[1] = mPopUpView.findViewById(R.id.llUtils2);
        llUtils[2] = mPopUpView.findViewById(R.id.llUtils3);

        TextView [] tvUtils = new TextView[3];

        tvUtils[0] = mPopUpView.findViewById(R.id.tvUtils1);
        tvUtils[1] = mPopUpView.findViewById(R.id.tvUtils2);
        tvUtils[2] = mPopUpView.findViewById(R.id.tvUtils3);

        // 메세지 비활성화
        for(int i=0;i<3;i++){
            llUtils[i].setVisibility(View.GONE);
        }

        // Removes the view captured when this popup was built, clears the shared slot and stops
        // the service, without opening any screen.
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWindowManager.removeView(popUpView);
                sActivePopUpView = null;
                stopSelf();
            }
        });

        // Stores state "guest", the member idx and the phone in "yonggam" for MainActivity, then
        // opens it. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
        // context. If "guest_info" or its idx is missing, the exception is logged and the popup
        // stays open.
        btInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    SharedPreferences prefs = getSharedPreferences("yonggam", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    JSONObject obj_member = obj.getJSONObject("guest_info");
                    editor.putString("state", "guest");
                    editor.putString("idx", obj_member.getString("idx"));
                    editor.putString("phone", phone);
                    // apply() updates the in-memory preferences at once, so MainActivity reads the
                    // new values even though the disk write is asynchronous.
                    editor.apply();
                    Intent intent = new Intent(CallPopUp.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    mWindowManager.removeView(popUpView);
                    sActivePopUpView = null;
                    stopSelf();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same flow as btInfo, but with state "reserve", so MainActivity opens a reservation for
        // the known member.
        btReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    SharedPreferences prefs = getSharedPreferences("yonggam", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    JSONObject obj_member = obj.getJSONObject("guest_info");
                    editor.putString("state", "reserve");
                    editor.putString("idx", obj_member.getString("idx"));
                    editor.putString("phone", phone);
                    editor.apply();
                    Intent intent = new Intent(CallPopUp.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    mWindowManager.removeView(popUpView);
                    sActivePopUpView = null;
                    stopSelf();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Non-member path with state "guestWrite" and an empty idx; it touches no JSON, so it
        // cannot fail on a missing member.
        btWriteGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = getSharedPreferences("yonggam", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("state", "guestWrite");
                editor.putString("idx", "");
                editor.putString("phone", phone);
                editor.apply();
                Intent intent = new Intent(CallPopUp.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                mWindowManager.removeView(popUpView);
                sActivePopUpView = null;
                stopSelf();
            }
        });

        // Uses state "reserve" like btReserve, but with an empty idx, which marks the reservation
        // as being for someone without a member record.
        btReserveGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = getSharedPreferences("yonggam", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("state", "reserve");
                editor.putString("idx", "");
                editor.putString("phone", phone);
                editor.apply();
                Intent intent = new Intent(CallPopUp.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                mWindowManager.removeView(popUpView);
                sActivePopUpView = null;
                stopSelf();
            }
        });

        try {
            Log.d("CallPopUp","step 3");
            // The member branch runs only when "guest_info" is present and is not JSON null, empty
            // or the text "null".
            if(obj.has("guest_info") && !isNullOrEmpty(obj, "guest_info")){
                Log.d("CallPopUp", "step 4");
                // 등록된 회원
                JSONObject obj_member = obj.getJSONObject("guest_info");

                llInfo.setVisibility(View.VISIBLE);
                llInfo2.setVisibility(View.VISIBLE);
                llGuest.setVisibility(View.GONE);

                if(message.length() > 0){
                    tvSmsContent.setVisibility(View.VISIBLE);
                    tvSmsContent.setText(message);
                }
                // Any sex value other than "F", including a missing one, gets the male default
                // avatar.
                Glide.with(this).load((obj_member.getString("sex").equals("F") ? getDrawable(R.drawable.user_default_woman) : getDrawable(R.drawable.user_default_man))).transform(new CircleCrop()).into(ivProfile);

                // colorType "A" to "D" each map to a fixed background tint. An empty colorType
                // falls back to a tint chosen by sex, with 5-pixel padding. Any other value leaves
                // the background as the layout set it.
                if (showPhoto) {
                    String colorType = obj_member.getString("m_colorType");

                    if (colorType.equals("A")) {
                        ivProfile.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2E9C2E")));
                    } else if (colorType.equals("B")) {
                        ivProfile.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#6666D4")));
                    } else if (colorType.equals("C")) {
                        ivProfile.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF6F6F")));
                    } else if (colorType.equals("D")) {
                        ivProfile.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#585858")));
                    } else if (obj_member.getString("sex").equals("F") && colorType.equals("")) {
                        ivProfile.setPadding(5,5,5,5);
                        ivProfile.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ee6ebb")));
                    } else if (obj_member.getString("sex").equals("M") && colorType.equals("")) {
                        ivProfile.setPadding(5,5,5,5);
                        ivProfile.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0081cb")));
                    }
                    // A non-empty picture name starts a second Glide load into the same ImageView,
                    // which replaces the default-avatar request. The URL is built from the
                    // member's storeID and the file name.
                    if (obj_member.getString("memberPicture").length() > 0) {
                        String memberPicture = "https://salon-manager.example/file/memberPicture/"+obj_member.getString("storeID")+"/"+obj_member.getString("memberPicture");
                        Glide.with(this).load(memberPicture).transform(new CircleCrop()).into(ivProfile);
                    }

                }

                // A member number of "0" is dropped; "12" becomes "(12)", so the name line reads
                // the name followed by " (12)".
                String memNum = obj_member.getString("memNum");
                memNum = memNum.equals("0")? "" : "(" + memNum + ")";

                if(!isNullOrEmpty(obj_member, "name")){
                    tvName.setText(obj_member.getString("name") + " " + memNum);
                }
                if(!isNullOrEmpty(obj_member, "phone")){
                    tvPhone.setText(obj_member.getString("phone"));
                }
                if(!isNullOrEmpty(obj_member, "sex")){
                    ivSex.setImageResource(obj_member.getString("sex").equals("F") ? R.drawable.wonam_icon : R.drawable.man_icon);
                }
                if(!isNullOrEmpty(obj_member, "point")){
                    tvPoint.setText(obj_member.getString("point"));
                }
                if(!isNullOrEmpty(obj_member, "creditMoney")){
                    tvCredit.setText(obj_member.getString("creditMoney"));
                }
                if(!isNullOrEmpty(obj_member, "commMoney")){
                    tvComm.setText(obj_member.getString("commMoney"));
                }
                if(!isNullOrEmpty(obj_member, "empName")){
                    tvManager.setText(obj_member.getString("empName"));
                }
                if(!isNullOrEmpty(obj_member, "gradeTitle")){
                    tvClass.setText(obj_member.getString("gradeTitle"));
                }
                if(!isNullOrEmpty(obj_member, "resentMenu")){
                    tvService.setText(obj_member.getString("resentMenu"));
                }
                if(!isNullOrEmpty(obj_member, "visitDate")){
                    // visitDate is read as a date only, while lastReserve below uses the default
                    // input "yyyy-MM-dd HH:mm". The output pattern adds the weekday name in the
                    // device locale.
                    tvServiceDate.setText(changeDateFormat(obj_member.getString("visitDate"), "yy.MM.dd (E)", "yyyy-MM-dd"));
                }
                if(!isNullOrEmpty(obj_member, "comment")){
                    tvMemo.setText(obj_member.getString("comment"));
                }
                if(!isNullOrEmpty(obj_member, "lastReserve")){
                    tvReserveDate.setText(changeDateFormat(obj_member.getString("lastReserve"), "yy.MM.dd (E) HH:mm"));
                }
                if(!isNullOrEmpty(obj_member, "reserveCancel")){
                    tvCancel.setText("불이행 " + obj_member.getString("reserveCancel") + "회");
                }
                if (obj_member.getString("reserveCancel").equals("0")) {
                    tvCancel.setText("");
                }

                // 예약 날짜가 지난 경우 글씨 색상 변화
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date targetDate = dateFormat.parse(obj_member.getString("lastReserve"));
                    Date currentDate = new Date();

                    if (targetDate.after(currentDate)) {
                        // targetDate가 현재 날짜보다 이후일 경우
                        tvReserveDate.setTextColor(Color.parseColor("#000000"));
                    } else {
                        // targetDate가 현재 날짜보다 이전이거나 같을 경우
                        tvReserveDate.setTextColor(Color.parseColor("#fa8ee5"));
                    }
                } catch (Exception e) {
                    // 날짜를 읽지 못하면 색상을 그대로 둡니다.
                }

                // The text set above, or the layout's default text if the field was skipped, is
                // parsed back and reformatted with locale grouping; 12000 becomes "12,000" in a
                // locale that groups with commas.
                int point = Integer.parseInt(tvPoint.getText().toString());
                tvPoint.setText(formatter.format(point));

                int credit = Integer.parseInt(tvCredit.getText().toString());
                tvCredit.setText(formatter.format(credit));

                int comm = Integer.parseInt(tvComm.getText().toString());
                tvComm.setText(formatter.format(comm));

                // 최근 발송 메시지
                if (!isNullOrEmpty(obj_member, "util")) {
                    JSONArray obj_util = obj_member.getJSONArray("util");

                    for(int i=0;i<obj_util.length();i++){
                        JSONObject utilValues = obj_util.getJSONObject(i);
                        if (i < 3) {
                            llUtils[i].setVisibility(View.VISIBLE);
                            tvUtils[i].setText(utilValues.getString("title"));
                        }
                    }
                }

                callShow = true;

            }else{
                Log.d("CallPopUp", "step 5");
                // The fallback name comes back both when no contact matches and when READ_CONTACTS
                // is not granted, so without that permission every unknown number is treated as
                // absent from the phonebook.
                if (getContactNameByPhoneNumber(this, phone).equals("이름없음")) {
                    // 미등록 회원
                    llInfo.setVisibility(View.GONE);
                    llInfo2.setVisibility(View.GONE);
                    llGuest.setVisibility(View.VISIBLE);

                    SharedPreferences prefs = getSharedPreferences("yonggam", MODE_PRIVATE);
                    // "showGuest" defaults to "Y". A non-member card is shown only when it is "Y"
                    // and there is no SMS text.
                    String showGuestFetch = prefs.getString("showGuest", "Y");
                    if (showGuestFetch.equals("Y") && message.length() == 0) {
                        tvName.setText("비회원");
                        tvPhone.setText(phone);
                        ivSex.setVisibility(View.GONE);

                        callShow = true;
                    } else {
                        // With guests turned off, the server is asked to delete the call record
                        // and the service stops in the callback. Returning here skips the rest, so
                        // no overlay is added.
                        if (!showGuestFetch.equals("Y")) {
                            guestCallDelete(shop_idx, phone, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                    stopForeground(true);
                                    stopSelf();
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    response.close();
                                    stopForeground(true);
                                    stopSelf();
                                }
                            });

                            return;
                        }

                        // Reached when guests are shown but SMS text is present: nothing is
                        // displayed or deleted, and the service stops at once.
                        stopForeground(true);
                        stopSelf();
                        return;
                    }
                }else{
                    // 전화번호부 등록된 고객
                    callShow = false;

                    if (message.length() == 0) {
                        // 현재 표시된 팝업이 있다면 닫습니다.
                        if (sActivePopUpView != null) {
                            closeExistingPopup();
                        }

                        guestCallDelete(shop_idx, phone, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                stopForeground(true);
                                stopSelf();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                response.close();
                                stopForeground(true);
                                stopSelf();
                            }
                        });

                        return;
                    }

                    stopForeground(true);
                    stopSelf();
                }
            }

            // The deposit is formatted like the point fields; if "depositMoney" is missing, the
            // layout's default text is parsed instead.
            if(!isNullOrEmpty(obj, "unused_deposit")){
                JSONObject obj_member = obj.getJSONObject("unused_deposit");

                if(!isNullOrEmpty(obj_member, "depositMoney"))
                    tvReservePrice.setText(obj_member.getString("depositMoney"));

                int reservePrice = Integer.parseInt(tvReservePrice.getText().toString());
                tvReservePrice.setText(formatter.format(reservePrice));
            }

            // 비어있는 부분 감추기
            if(tvPoint.getText().toString().equals("0"))
                mPopUpView.findViewById(R.id.llPoint).setVisibility(View.GONE);
            if(tvComm.getText().toString().equals("0"))
                mPopUpView.findViewById(R.id.llComm).setVisibility(View.GONE);
            if(tvReservePrice.getText().toString().equals("0"))
                mPopUpView.findViewById(R.id.llReservePrice).setVisibility(View.GONE);
            if(tvClass.getText().toString().equals(""))
                mPopUpView.findViewById(R.id.llClass).setVisibility(View.GONE);

            if(!tvSmsContent.getText().toString().equals(""))
                llInfo.setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Log.d("CallPopUp", "step 6" + callShow);
            // Closing the tracked popup first keeps at most one tracked overlay on screen at a
            // time.
            if (callShow) {
                // 현재 표시된 팝업이 있다면 닫습니다.
                if (sActivePopUpView != null) {
                    Log.d("CallPopUp", "static view alive");
                    closeExistingPopup();
                }
                SharedPreferences prefs = getSharedPreferences("yonggam", MODE_PRIVATE);
                // "duplicateAllowed" defaults to "N". Only then is the new popup tracked, so the
                // next call removes it. Otherwise it stays untracked until one of its own buttons
                // removes it.
                String showDuplicateAllowed = prefs.getString("duplicateAllowed", "N");
                Log.d("CallPopUp", "duplicateAllowed Status : "+ showDuplicateAllowed);

                if (mPopUpView != null) {
                    Log.d("CallPopUp", "not null mPopupView");
                }

                Log.d("CallPopUp", "not null mWindowParams");

                // addView throws when the overlay cannot be attached, for example without the
                // draw-over-other-apps permission; the exception is caught below and only logged.
                mWindowManager.addView(mPopUpView, windowParams);
                if (showDuplicateAllowed.equals("N")) {
                    sActivePopUpView = mPopUpView;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses "yyyy-MM-dd HH:mm" as the input pattern; for example, lastReserve is shown as "yy.MM.dd
     * (E) HH:mm".
     */
    public static String changeDateFormat(String dateText, String outputFormat){
        return changeDateFormat(dateText, outputFormat, "yyyy-MM-dd HH:mm");
    }

    /**
     * dateText is parsed with inputFormat and re-rendered with outputFormat. If parsing fails, the
     * input text is returned unchanged. parse(String) stops once the pattern is matched, so
     * trailing text such as seconds is ignored.
     */
    public static String changeDateFormat(String dateText, String outputFormat, String inputFormat){

        // Both formats use the device locale, so weekday names in the output follow the system
        // language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(inputFormat, Locale.getDefault());
        SimpleDateFormat newDateFormat = new SimpleDateFormat(outputFormat, Locale.getDefault());

        try {
            Date date = dateFormat.parse(dateText);
            return newDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateText;
    }

    /**
     * isNull is true for a missing key or a JSON null. Otherwise the value's string form is
     * checked, so {"name":""} and {"name":"null"} count as empty, while {"point":0} gives "0" and
     * does not.
     */
    public boolean isNullOrEmpty(JSONObject obj, String key) {
        if (obj.isNull(key)) {
            return true;
        } else {
            String value = obj.optString(key);
            return value == null || value.isEmpty() || value.equals("null");
        }
    }

    /**
     * Looks up the phone number through PhoneLookup's filter URI and returns the display name of
     * the first match. It returns the fallback string when the permission is missing, the cursor
     * is null or there is no row. Uri.encode escapes characters such as '+' and '#' so the number
     * stays one path segment.
     */
    public static String getContactNameByPhoneNumber(Context context, String phoneNumber) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "이름없음";
        }

        String name = "이름없음";

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };
        Cursor cursor = cr.query(uri, projection, null, null, null);

        if (cursor != null) {
            int nameIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

            if (cursor.moveToFirst()) {
                name = cursor.getString(nameIdx);
            }

            cursor.close();
        }

        return name;
    }




    /**
     * Drops the foreground notification and lets initWindowManager remove the current popup when
     * its conditions hold.
     */
    @Override
    public void onDestroy() {
        // Notification 제거, remove
        stopForeground(true);
        stopSelf();
        initWindowManager();
        super.onDestroy();
    }


    /**
     * Removes mPopUpView only when both mWindowManager and mWindowParams are set, and then clears
     * the shared slot.
     */
    private void initWindowManager() {
        if (mWindowManager != null && mWindowParams != null) {
            // 오버레이 객체 삭제
            mWindowManager.removeView(mPopUpView);
            sActivePopUpView = null;
        }
    }

    /**
     * Called only on O and later, since NotificationChannel needs API 26. Creating a channel whose
     * id already exists does not change its importance. The notification is ongoing and uses
     * minimum priority, so it stays out of the way during the lookup.
     */
    private static Notification getChannelNotification(Service service) {
        String NOTIFICATION_CHANNEL_ID = "com.galvera.yonggambeautymng";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("고객정보 확인중")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory("service")
                .build();
        return notification;
    }

    // 이 서비스가 Foreground 서비스로 실행 중인지 확인한다.
    private boolean isServiceRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (getClass().getName().equals(serviceInfo.service.getClassName()) && serviceInfo.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used before API 26, where builders take no channel id. Assigning FLAG_AUTO_CANCEL with "="
     * replaces whatever flags the builder set on the built notification.
     */
    public static Notification getNotification(Context context) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle("살롱매니저")
                .setContentText("고객정보 확인중")
                .setAutoCancel(true)
                .setWhen(0)
                .setTicker("")
                ;
        Notification notify = notification.build();
        notify.flags = Notification.FLAG_AUTO_CANCEL;

        return notify;
    }

}
