/*
 * Stand-in for three small servers of the app: the update check (AutoUpdate feature value, /update), the usage
 * statistics server (Statistics feature value, /statistics) and the HTTPS-failure log (HTTPSFailureLogging feature
 * value, /httpsfailure).
 * The update check names a newer version only when a test set one: /stub/set?update.mandatory=..,
 * update.optional=.., update.url=.. (an empty value unsets it). The statistics server and the log keep each request
 * that arrives; GET /statistics/received and /httpsfailure/received list them as plain text.
 * /stub/set?statistics.fail=n makes the next n statistics requests fail with 500 (they are listed too); with
 * statistics.failfor=text only requests whose path and query hold that text count (e.g. one app's cid=...).
 * The next port (18091) stands in for a server without HTTPS: it answers whatever arrives, a TLS handshake too, with a
 * plain-HTTP 400, so an https URL to it fails its handshake (the trigger of the HTTPS-failure log). The JDK server
 * on the main port can't serve for this: it waits for a request line that a TLS handshake never sends.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ServicesStub {

    private static final List<String> STATISTICS = new CopyOnWriteArrayList<>();
    private static final List<String> HTTPS_FAILURES = new CopyOnWriteArrayList<>();

    static void register(HttpServer server) {
        server.createContext("/update", ServicesStub::update);
        server.createContext("/statistics", ex -> record(ex, STATISTICS, "/statistics/received"));
        server.createContext("/httpsfailure", ex -> record(ex, HTTPS_FAILURES, "/httpsfailure/received"));
        try {
            ServerSocket noTls = new ServerSocket(server.getAddress().getPort() + 1, 50, InetAddress.getByName("localhost"));
            Thread t = new Thread(() -> {
                while (true) {
                    try (Socket s = noTls.accept()) {
                        s.getInputStream().read(new byte[8192]);
                        s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException e) {
                        // the caller went away: serve the next one
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            System.out.println("no plain-HTTP stand-in on port " + (server.getAddress().getPort() + 1) + ": " + e);
        }
    }

    private static void update(HttpExchange ex) throws IOException {
        StringBuilder xml = new StringBuilder("<UpdateInfo>");
        tag(xml, "MandatoryUpdateVersion", "update.mandatory");
        tag(xml, "OptionalUpdateVersion", "update.optional");
        tag(xml, "DownloadUrl", "update.url");
        xml.append("</UpdateInfo>");
        StubServer.send(ex, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void tag(StringBuilder xml, String tag, String setting) {
        String value = StubServer.SETTINGS.getOrDefault(setting, "");
        if (!value.isEmpty()) {
            xml.append('<').append(tag).append('>').append(value).append("</").append(tag).append('>');
        }
    }

    private static void record(HttpExchange ex, List<String> store, String listPath) throws IOException {
        if (ex.getRequestURI().getPath().equals(listPath)) {
            StubServer.send(ex, 200, "text/plain", String.join("\n", store).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int code = 200;
        if (store == STATISTICS) {
            synchronized (StubServer.SETTINGS) {
                int fail = Integer.parseInt(StubServer.SETTINGS.getOrDefault("statistics.fail", "0"));
                if (fail > 0 && ex.getRequestURI().toString().contains(StubServer.SETTINGS.getOrDefault("statistics.failfor", ""))) {
                    StubServer.SETTINGS.put("statistics.fail", String.valueOf(fail - 1));
                    code = 500;
                }
            }
        }
        String body = new String(StubServer.readBody(ex), StandardCharsets.UTF_8);
        // One line per request: status, method, path and query, then the body with its line ends shown as " | ".
        store.add(code + " " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + (body.isEmpty() ? "" : " " + body.replace("\r\n", " | ")));
        StubServer.send(ex, code, "text/plain", new byte[0]);
    }
}
