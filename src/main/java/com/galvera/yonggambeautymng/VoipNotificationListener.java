/*
 * Watches every notification the system posts to this listener and ignores all but those from one
 * fixed package. When such a notification's title looks like a phone number, its digits go to
 * IncomingInterceptor.noti_in, so a VoIP call triggers the same caller popup as a regular call.
 * The system calls onNotificationPosted only after the user grants notification access; all other
 * work here is logging.
 */
package com.galvera.yonggambeautymng;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class VoipNotificationListener extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d("galvera", "salon app onNotificationPosted check");
        Notification notification = sbn.getNotification();

        if (notification != null) {

            String appName = sbn.getPackageName();
            Log.d("galvera", "sbn getPackageName : " + appName);

            // The package name must match exactly; notifications from any other app end here.
            if( !appName.equals("com.skt.nugu.apollo") ) return;

            Log.d("galvera", "notification Id : " + sbn.getId());
            Log.d("galvera", "Channel ID : " + sbn.getNotification().getChannelId());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Log.d("galvera", "CODE > o ID: " + sbn.getNotification().getChannelId());
            }

            Bundle extras = notification.extras;
        
            Log.d("galvera", "-------------------------------\n\n");
            // The ternary keeps title null when the extra is absent, so the regex check below is
            // skipped rather than run on "null".
            String title = extras.getCharSequence(Notification.EXTRA_TITLE) != null
                    ? extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                    : null;
            String body = extras.getCharSequence(Notification.EXTRA_TEXT) != null
                    ? extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                    : null;

            String message = "11 VoIP 통화 알림 감지: " + appName + " |<>| " + title + " |<>| " + body;
            Log.d("galvera", message);

            // 제목이 전화번호 형식일 때만 처리
            if (title != null && title.matches("\\d{2,4}-?\\d{3,4}-?\\d{4}")) {
                Log.d("galvera", "22 VoIP 통화 알림 감지: " + title + ", " + body);
                handleVoipCall(title.replaceAll("-", ""));
            }
            
        }

    }

    private void handleVoipCall(String phoneNumber) {
        Log.d("galvera", "VoIP 전화번호 처리: " + phoneNumber);
        if( null != phoneNumber && !phoneNumber.isEmpty() ){
            Log.d("galvera", "NOTI_IN");
            // noti_in forwards to sms_in with an empty message, which still checks the stored shop
            // index and popup setting before showing anything.
            IncomingInterceptor.noti_in(getApplicationContext(), phoneNumber, "");
        }
    }
}
