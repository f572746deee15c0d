/*
 * Stand-in for the SAML sign-in at SSOManagerURL (APIIDs AUTH-SAML-ASSERTION and AUTH-SAML-LOGOUT).
 * It issues opaque SAML responses for a live session (SID) of the settings server and names the
 * media server's consumer URL; the media server (MediaServer) accepts only responses issued here,
 * each for its session's account. The settings stand-in owns the path and hands these APIIDs over.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SamlStub {

    /** Issued SAML response -> the account whose session (SID) it was issued for. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    static boolean handle(HttpExchange ex, String apiid, Map<String, String> params) throws IOException {
        String base = "http://localhost:" + ex.getLocalAddress().getPort() + "/media/";
        if ("AUTH-SAML-ASSERTION".equals(apiid)) {
            String account = SettingsServer.SESSIONS.get(String.valueOf(params.get("SID")));
            if (account == null) {
                StubServer.send(ex, 200, "application/json", "{\"data\":{\"error\":\"1\"}}".getBytes(StandardCharsets.UTF_8));
                return true;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            ISSUED.put(token, account);
            String json = "{\"data\":{\"error\":\"0\",\"url\":\"" + base + "authenticate\",\"SAMLResponse\":\"" + token + "\"}}";
            StubServer.send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if ("AUTH-SAML-LOGOUT".equals(apiid)) {
            ex.getResponseHeaders().set("Location", base + "logout");
            StubServer.send(ex, 302, null, new byte[0]);
            return true;
        }
        return false;
    }

    /** The account a SAML response issued here signs in, or null. */
    static String account(String samlResponse) {
        return samlResponse == null ? null : ISSUED.get(samlResponse);
    }
}
