/*
 * Stand-in for the operator's user accounts, shared by the server stand-ins: each login with its password
 * and the settings the settings server keeps for it. A test may add an account with its own call
 * /stub/set?account.<login>=<password>.
 */
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    /** Login -> password; seeded with one demo account (demo/demo). */
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>(Map.of("demo", "demo"));

    /** Login (or MSISDN for a seamless login) -> the settings the settings server keeps for it. */
    private static final Map<String, Map<String, String>> SETTINGS = new ConcurrentHashMap<>();

    static boolean check(String login, String password) {
        String known = login == null ? null : PASSWORDS.getOrDefault(login, StubServer.SETTINGS.get("account." + login));
        return known != null && known.equals(password);
    }

    /** The account's settings, a new account starting with every type allowed and on, and automatic sync. */
    static Map<String, String> settings(String login) {
        return SETTINGS.computeIfAbsent(login, l -> {
            Map<String, String> m = new ConcurrentHashMap<>();
            for (String kv : ("COSContacts=0,COSCalendar=0,COSImages=0,COSVideos=0,COSSyncType=1,Contacts=1,Calendar=1,"
                    + "Images=1,Videos=1,BackgroundSync=1").split(",")) {
                m.put(kv.split("=")[0], kv.split("=")[1]);
            }
            return m;
        });
    }
}
