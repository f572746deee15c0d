/*
 * Stand-in for the app's servers, which can't be had here: one plain-JVM program on one localhost port
 * (the port that res/raw/settings.xml names). It serves the web pages (terms, help, registration) and
 * hands each server path to its stand-in.
 * Run alone: java -cp target/test-classes:<kxml2 jar> stubserver.StubServer [port] [dataDir]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int PORT = 18090;

    /** What only a test's own call sets (/stub/set?name=value), e.g. a paid billing answer or a newer version. */
    static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "target/stub-data");
        dataDir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        for (String page : new String[] {"terms", "help", "register", "generic", "cos"}) {
            server.createContext("/" + page + ".html", ex -> send(ex, 200, "text/html",
                    ("<html><body><h1>" + page + "</h1><p>Page served by the stub server.</p></body></html>")
                            .getBytes(StandardCharsets.UTF_8)));
        }
        server.createContext("/stub/set", ex -> {
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                SETTINGS.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            send(ex, 200, "text/plain", new byte[0]);
        });
        server.createContext("/syncml.osp", SyncMLServer::handle);
        server.createContext("/blacklist", SyncMLServer::blacklist);

        server.createContext("/ssomanager.osp", SettingsServer::handle);

        server.createContext("/media/", new MediaServer(new File(dataDir, "media")));
        server.createContext("/pricing", new BillingStub());

        ServicesStub.register(server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server on http://localhost:" + port + "/, data in " + dataDir);
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
