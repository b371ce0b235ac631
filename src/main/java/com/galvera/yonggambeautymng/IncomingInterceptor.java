package com.galvera.yonggambeautymng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Handles both SMS broadcasts and phone-state broadcasts. Both paths end in sms_in, which decides
 * whether the popup is shown.
 */
public class IncomingInterceptor extends BroadcastReceiver {

	private SipManager sipManager;
	private SipProfile sipProfile;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		String type = intent.getType();
		
		Log.d("galvera", "Call RingRing ~");

		
		// 앱 설정 로드
		SharedPreferences prefs = context.getSharedPreferences("yonggam", Context.MODE_PRIVATE);
		

		// 1. 문자 수신
		String showSms = prefs.getString("showSms","Y");
		// SMS handling returns here, so the phone-state branch below never runs for an SMS.
		if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
			String sPhone = "";
			String smsBody = "";
			Bundle bundle = intent.getExtras();
		
			if (bundle != null) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				Log.d("galvera", "pdus : " + pdus);

				SmsMessage[] msgs = new SmsMessage[pdus.length];
				Log.d("galvera", "msgs : " + msgs);

				// A multipart message arrives as several PDUs. The bodies are joined in order, and
				// the sender of the last PDU is kept.
				for (int i = 0; i < (pdus.length); i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					sPhone = msgs[i].getOriginatingAddress();
					smsBody = smsBody + msgs[i].getMessageBody().toString();
				} // end for
				
				// SMS
				if( showSms.equals("Y") ) sms_in(context, sPhone, smsBody);

			} // end if

			return;
		} // end if

		// 2. 전화 수신 모니터링 
		String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Log.d("galvera", "state ::::: " + phoneState);
		// Only RINGING leads to a popup. The other states only log.
		if( null != phoneState ){
	        if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)){
	            // 통화 종료 후 구현
	        	Log.d("galvera", "state : 통화 종료 후 구현 ...");
	        } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
	            // 통화 벨 울릴 시 구현
	        	call_in(context, intent);
	        	Log.d("galvera", "state : 통화 벨 울릴 시 구현 ...");
	        } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
	            // 통화 중 상태일 때 구현
	        	Log.d("galvera", "state : 통화 중 상태일 때 구현 ...");
	        } else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){
	            // 전화를 걸때 상태 구현
	        	Log.d("galvera", "state : 전화를 걸때 상태 구현 ...");
	        }
		}
		
	}

	// 전화 로직
	private void call_in(Context context, Intent intent) {
		
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		Log.d("galvera", "state : " + state);
		Log.d("galvera", "phoneNumber : " + phoneNumber);
		
		if( TelephonyManager.EXTRA_STATE_RINGING.equals(state) ){
			sms_in(context, phoneNumber, "");
		}
		
	}
	
	// 알림 로직
	public static void noti_in(Context context, String phoneNumber, String msg) {
		
		// Notification-driven calls go through the same settings and number filtering as SMS and
		// calls.
		Log.d("galvera", "[ noti_in ]" + phoneNumber);
		sms_in(context, phoneNumber, msg);
	}
	
	// 문자 로직
	private static void sms_in(Context context, String phoneNumber, String msg) { 
		Log.d("galvera", "sms_in >>> " + phoneNumber);

		// A null number ends here, before any setting is read.
		if( null == phoneNumber ) return;

		// 전화번호 정제
		String newPhone = phoneNumber.replaceAll("#", "");
		
		// 앱 설정 로드
		SharedPreferences prefs = context.getSharedPreferences("yonggam", Context.MODE_PRIVATE);
		String shopIdx              = prefs.getString("shopIdx",null);
		String showPopup   = prefs.getString("showPopup","Y");
		String showPhoto   = prefs.getString("showPhoto","Y");
		
		// shopIdx 가 없거나 popup 설정값이 N 이면 exit
		if( null == shopIdx || shopIdx.equals("") ) return;
		if( null != showPopup && showPopup.equals("N") ) return;

		// 전화번호 2차 정제 & 로직 분기
		if( newPhone.equals("") ){
			
			// 값이 없을 때 exit 
			return;
			
		} else if( newPhone.length() >= 11 ){
			
			// 뒤에서 11자리가 010 으로 시작하는 휴대폰만 정보 조회 진행
			String phone = newPhone.substring(newPhone.length() - 11);
			
			// Numbers shorter than 11 characters are ignored. For example, "01012345678" passes,
			// while "+821012345678" yields "21012345678" and is skipped.
			if( phone.startsWith("010") ){
				// 하이픈(-) 추가
				String formattedNumber = PhoneNumberUtils.formatNumber(newPhone);
				
				// service 재시작 by phone
				context.stopService(new Intent(context, CallPopUp.class));

				// 화면 표시 
				Intent serviceIntent = new Intent(context, CallPopUp.class);
				// The service was stopped just above, so it starts again with these extras.
				serviceIntent.putExtra("shop_idx",shopIdx);
				serviceIntent.putExtra("phone",formattedNumber);
				serviceIntent.putExtra("showPhoto",showPhoto);
				serviceIntent.putExtra("message",msg);
				
				// v26 이상에서 가능한 구문
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// A service started this way must call startForeground shortly after starting,
					// or the system stops the app.
					context.startForegroundService(serviceIntent);
				} else {
					context.startService(serviceIntent);
				}
				
			} // end if(010 확인)
			
		} // end if(전화번호 확인)
		
	}
}
