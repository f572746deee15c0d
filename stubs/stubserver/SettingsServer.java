/*
 * Stand-in for the settings server at SSOManagerURL (/ssomanager.osp). It logs users in (Accounts) by login and
 * password or by a session id (SID) it issued, answers AUTH-SETTINGS-RETRIEVE with the account's stored settings in
 * the request's format (version0 "a=b&" form, version1/2 "Name: value" lines; version2 also gets the SID), stores
 * what AUTH-SETTINGS-UPDATE sends, and answers the seamless AUTH-MSISDN-MOBILEAPP request with AuthKey and
 * AuthRequestID. The binary SMS it then sends to the phone (to X-SMS-PORT) carries the SID encrypted with the
 * AuthKey; this stand-in keeps it in an outbox, which the SMS network (a test) fetches with GET ?sms=<MSISDN>.
 * AUTH-SAML-ASSERTION and AUTH-SAML-LOGOUT go to SamlStub. Replies end their lines with CRLF.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SettingsServer {

    /** Request parameters that are not settings. */
    private static final List<String> REQUEST_KEYS = List.of("Login", "Password", "Version", "SyncMLDevInfo",
            "Encryption", "Type", "APIID", "SID", "MobileAppID");

    /** SID -> login it was issued to. */
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    /** MSISDN -> text of the binary SMS sent to it. */
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();

    static void handle(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            String query = ex.getRequestURI().getQuery();
            String sms = query == null ? null : OUTBOX.remove(query.replaceFirst("^sms=", ""));
            StubServer.send(ex, sms == null ? 404 : 200, "text/plain", sms == null ? new byte[0] : sms.getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String body = new String(StubServer.readBody(ex), StandardCharsets.UTF_8);
        boolean lines = body.contains("\r\n");
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split(lines ? "\r\n" : "&")) {
            String[] kv = pair.split(lines ? ": " : "=", 2);
            if (kv.length == 2) {
                params.put(kv[0].trim(), kv[1].trim());
            }
        }
        String apiid = params.get("APIID");
        if (SamlStub.handle(ex, apiid, params)) {
            return;
        }
        if ("AUTH-MSISDN-MOBILEAPP".equals(apiid)) {
            reply(ex, msisdnLogin(ex));
            return;
        }
        String sid = params.get("SID");
        String login = sid != null && !sid.isEmpty() ? SESSIONS.get(sid)
                : Accounts.check(params.get("Login"), params.get("Password")) ? params.get("Login") : null;
        if (login == null || !("AUTH-SETTINGS-RETRIEVE".equals(apiid) || "AUTH-SETTINGS-UPDATE".equals(apiid))) {
            reply(ex, "ExceptionCode: 1\r\n");
            return;
        }
        Map<String, String> settings = Accounts.settings(login);
        StringBuilder out = new StringBuilder("ExceptionCode: 0\r\n");
        if ("AUTH-SETTINGS-UPDATE".equals(apiid)) {
            params.forEach((k, v) -> {
                if (!REQUEST_KEYS.contains(k)) {
                    settings.put("Appointments".equals(k) ? "Calendar" : k, v);
                }
            });
        } else {
            settings.forEach((k, v) -> out.append(k).append(": ").append(v).append("\r\n"));
            if (params.get("Version") == null) {
                out.append("Appointments: ").append(settings.get("Calendar")).append("\r\n");
            } else if ("2".equals(params.get("Version"))) {
                if (sid == null || sid.isEmpty()) {
                    sid = newId();
                    SESSIONS.put(sid, login);
                }
                out.append("SID: ").append(sid).append("\r\n");
            }
        }
        reply(ex, out.toString());
    }

    /** Issues a SID for the MSISDN of header X-MSISDN and puts the SMS that carries it into the outbox. */
    private static String msisdnLogin(HttpExchange ex) {
        String msisdn = ex.getRequestHeaders().getFirst("X-MSISDN");
        if (msisdn == null || msisdn.isEmpty()) {
            return "ExceptionCode: 1\r\n";
        }
        String sid = newId(), key = newId(), reqId = newId();
        SESSIONS.put(sid, msisdn);
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"),
                    new IvParameterSpec(new byte[8]));
            StringBuilder hex = new StringBuilder(newId() + newId());
            for (byte b : cipher.doFinal(sid.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            OUTBOX.put(msisdn, ex.getRequestHeaders().getFirst("X-CLIENT-URL-PREFIX") + "://getSID?reqId=" + reqId
                    + "&encryptedSID=" + hex);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return "ExceptionCode: 0\r\nAuthKey: " + key + "\r\nAuthRequestID: " + reqId + "\r\n";
    }

    private static String newId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        StubServer.send(ex, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }
}
