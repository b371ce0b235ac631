/*
 * Posts a shop index and phone number, taken from each received intent, to a fixed guest-info
 * endpoint on an IntentService worker thread and logs the reply. Intents are handled one at a time
 * in arrival order, and a network failure is only printed, never retried.
 */
package com.galvera.yonggambeautymng;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkService extends IntentService {
    private static final String TAG = "galvera";

    public NetworkService() {
        super("NetworkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "http ");
        // IntentService can hand over a null intent, in which case nothing is sent.
        if (intent != null) {
            String shopIdx = intent.getStringExtra("shop_idx");
            String phone = intent.getStringExtra("phone");

            try {
                // For shop_idx "7" and phone "010-1234-5678" the body is {"shopIdx": "7", "phone":
                // "010-1234-5678", "sms": "0"}; a missing extra becomes the quoted text "null".
                String data = "{\"shopIdx\": \"" + escapeJson(shopIdx) + "\", \"phone\": \"" + escapeJson(phone) + "\", \"sms\": \"0\"}";

                String response = sendPostRequest("https://salon.example/app/pc/guest_info_non_session.php", data);
                Log.d(TAG, "Response: " + response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // JSON 문자열 값 이스케이프 (null 은 "null" 로 유지)
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b becomes a\"b.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String sendPostRequest(String urlString, String data) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.writeBytes(data);
        wr.flush();
        wr.close();

        // A status of 400 or above makes getInputStream throw IOException, which onHandleIntent
        // catches.
        int responseCode = connection.getResponseCode();

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();

        // Lines are concatenated without separators, so the logged reply has no line breaks.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        connection.disconnect();

        return response.toString();
    }
}
