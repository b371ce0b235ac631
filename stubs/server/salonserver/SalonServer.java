/*
 * Stand-in for the salon server (salon-manager.example and salon.example), which can't be had
 * here. An okhttp3 MockWebServer on 127.0.0.1 serves the data in stubs/data: guest lookups,
 * deleting recorded calls and member pictures. It is also the HTTPS proxy that the app reaches it
 * through, so the app's URLs stay as written: start() sets https.proxyHost/https.proxyPort and a
 * trust store holding the stand-in's certificate.
 */
package salonserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalonServer extends Dispatcher {
    private static final String KEY_PAIR = "salonserver.keyPair";
    private static final String CERTIFICATE = "salonserver.certificate";

    private final MockWebServer server = new MockWebServer();
    private final File dataDir;
    private final JSONObject shops;
    /** Calls looked up and not deleted yet, as "shop:digits of the phone". */
    public final List<String> recordedCalls = new ArrayList<>();
    private final BlockingQueue<RecordedRequest> answered = new LinkedBlockingQueue<>();

    public SalonServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        String data = new String(Files.readAllBytes(new File(dataDir, "salon.json").toPath()), StandardCharsets.UTF_8);
        shops = new JSONObject(data).getJSONObject("shops");
    }

    /** Starts on 127.0.0.1 and points this JVM's HTTPS at it. */
    public static SalonServer start() throws Exception {
        SalonServer salon = new SalonServer(new File("stubs/data"));
        HeldCertificate certificate = certificate();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        salon.server.useHttps(serverCertificates.sslSocketFactory(), true);
        salon.server.setProtocolNegotiationEnabled(false);
        salon.server.setDispatcher(salon);
        salon.server.start(InetAddress.getByName("127.0.0.1"), 0);

        File trustStore = new File("target/salon-truststore.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("salon", certificate.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, "salonpass".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "salonpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(salon.server.getPort()));
        return salon;
    }

    /**
     * One certificate for the whole JVM: HttpsURLConnection keeps the first default trust it sees,
     * and each Robolectric sandbox loads this class anew, so the JDK objects live in the system
     * properties.
     */
    private static HeldCertificate certificate() {
        Map<Object, Object> properties = System.getProperties();
        if (!properties.containsKey(CERTIFICATE)) {
            HeldCertificate made = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("salon-manager.example")
                    .addSubjectAlternativeName("salon.example")
                    .build();
            properties.put(KEY_PAIR, made.keyPair());
            properties.put(CERTIFICATE, made.certificate());
        }
        return new HeldCertificate((KeyPair) properties.get(KEY_PAIR), (X509Certificate) properties.get(CERTIFICATE));
    }

    public String firstShop() {
        return shops.keys().next();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The next request that the salon server has answered (proxy tunnels left out), or null. */
    public RecordedRequest takeRequest(long seconds) throws InterruptedException {
        return answered.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return peek();
        }
        MockResponse response = answer(request);
        answered.add(request);
        return response;
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        String body = request.getBody().clone().readUtf8();
        try {
            if (path.equals("/app/pcnew/guest_info_non_session.php")) {
                Map<String, String> form = form(body);
                return json(guestInfo(form.get("shopIdx"), form.get("phone")));
            }
            if (path.equals("/app/pc/guest_info_non_session.php")) {
                JSONObject posted = new JSONObject(body);
                return json(guestInfo(posted.getString("shopIdx"), posted.getString("phone")));
            }
            if (path.equals("/app/pcnew/guest_call_delete.php")) {
                Map<String, String> form = form(body);
                return json(new JSONObject().put("deleted", deleteCalls(form.get("storeID"), form.get("phone"))));
            }
            if (path.startsWith("/file/memberPicture/")) {
                File picture = new File(new File(dataDir, "memberPicture"), path.substring("/file/memberPicture/".length()));
                if (picture.isFile()) {
                    return new MockResponse().setHeader("Content-Type", "image/jpeg")
                            .setBody(new Buffer().write(Files.readAllBytes(picture.toPath())));
                }
            }
            return new MockResponse().setResponseCode(404);
        } catch (JSONException | IOException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    /** {"guest_info": the shop's guest with the same phone digits or "", "unused_deposit": {"depositMoney"} or ""}. */
    private synchronized JSONObject guestInfo(String shopIdx, String phone) throws JSONException {
        String digits = digits(phone);
        recordedCalls.add(shopIdx + ":" + digits);
        JSONObject answer = new JSONObject().put("guest_info", "").put("unused_deposit", "");
        JSONObject shop = shops.optJSONObject(String.valueOf(shopIdx));
        if (shop == null) {
            return answer;
        }
        JSONArray guests = shop.getJSONArray("guests");
        for (int i = 0; i < guests.length(); i++) {
            JSONObject guest = guests.getJSONObject(i);
            if (digits(guest.getString("phone")).equals(digits)) {
                answer.put("guest_info", guest);
                String deposit = shop.getJSONObject("unusedDeposits").optString(guest.getString("idx"), "");
                if (!deposit.isEmpty()) {
                    answer.put("unused_deposit", new JSONObject().put("depositMoney", deposit));
                }
                break;
            }
        }
        return answer;
    }

    private synchronized int deleteCalls(String storeID, String phone) {
        String call = storeID + ":" + digits(phone);
        int deleted = 0;
        while (recordedCalls.remove(call)) {
            deleted++;
        }
        return deleted;
    }

    private static String digits(String phone) {
        return String.valueOf(phone).replaceAll("[^0-9]", "");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static MockResponse json(JSONObject answer) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer.toString());
    }
}
