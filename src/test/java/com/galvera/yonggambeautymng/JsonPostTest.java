/*
 * Checks the JSON posting code through its results on SalonServer. NetworkService builds a lookup
 * from its intent extras and posts it, and HttpClient.sendPostRequest either returns the answer
 * body or throws. Paths, bodies and headers are read back from the server.
 */
package com.galvera.yonggambeautymng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

import okhttp3.mockwebserver.RecordedRequest;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class JsonPostTest {
    private SalonServer salon;

    @Before
    public void setUp() throws Exception {
        salon = SalonServer.start();
    }

    @After
    public void tearDown() throws Exception {
        salon.stop();
    }

    @Test
    public void networkServicePostsTheJsonTextAndLogsTheAnswer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkService.class)
                .putExtra("shop_idx", "7").putExtra("phone", "010-1234-5678");
        Robolectric.buildService(NetworkService.class, intent).create().startCommand(0, 1);

        RecordedRequest posted = salon.takeRequest(10);
        // NetworkService posts to /app/pc, not the /app/pcnew path of CallPopUp's form posts, and
        // sends sms as "0".
        assertEquals("/app/pc/guest_info_non_session.php", posted.getPath());
        assertEquals("{\"shopIdx\": \"7\", \"phone\": \"010-1234-5678\", \"sms\": \"0\"}", posted.getBody().readUtf8());
        // The answer is only logged, under tag galvera with a "Response: " prefix, so the test
        // polls the log for member idx 101.
        CallPopUpTest.idleUntil(() -> ShadowLog.getLogsForTag("galvera").stream()
                .anyMatch(log -> log.msg.startsWith("Response: ") && log.msg.contains("\"idx\":\"101\"")));
    }

    @Test
    public void sendPostRequestReturnsTheBodyOrThrows() throws Exception {
        // The post reaches SalonServer, as the recorded request below shows, and the returned body
        // is the raw JSON text.
        String body = HttpClient.sendPostRequest("https://salon.example/app/pc/guest_info_non_session.php",
                "{\"shopIdx\": \"12\", \"phone\": \"01055556666\"}");
        assertEquals("201", new JSONObject(body).getJSONObject("guest_info").getString("idx"));
        assertEquals("application/json", salon.takeRequest(5).getHeader("Content-Type"));

        // A path the server does not serve leads to an IOException rather than an empty body.
        assertThrows(IOException.class, () -> HttpClient.sendPostRequest("https://salon.example/app/pc/none.php", "{}"));
    }
}
