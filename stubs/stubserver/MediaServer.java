/*
 * Stand-in for the media server at MediaSyncURL (/media/): sign-in with a SAML response that SamlStub
 * issued (302 + session cookie), quota check, chunked upload (files/chunk, PUT with Content-Range,
 * HEAD for the status, DELETE to cancel), list (files/filter?picture|movie|music=true), thumbnail
 * (a plain still for a video), download with resume, transaction log and logout. Files are kept on disk
 * under <dataDir>/media, each account's apart.
 * 403 for a session that is unknown or expired; a test expires every session begun so far with
 * /stub/set?media.expireBefore=<epoch ms>, and makes the server too busy (503) for chunks above a size
 * with /stub/set?media.maxChunk=<bytes>.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Sessions are kept in two maps keyed by a random token: the time the session began and the
 * account it signed in. Any path but authenticate needs a cookie token under 30 minutes old and
 * newer than media.expireBefore. An upload is a properties file plus a data file under uploads
 * until its bytes reach the Content-Range total. It then moves into the account's folder under the
 * id of a kept file with the same folder and name, or a new id. Listing, thumbnails, downloads and
 * the quota check all read that folder's .properties files and data files.
 */
public class MediaServer implements HttpHandler {

    private static final long SESSION_MS = 30 * 60 * 1000;
    private static final long QUOTA = 1024L * 1024 * 1024;
    private static final Pattern COOKIE = Pattern.compile("JSESSIONID=([0-9a-f]+)");

    /** Session token -> time it began. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** Session token -> the account it signed in, whose files it sees. */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final File files;
    private final File uploads;
    private final File transactions;

    public MediaServer(File dir) {
        files = new File(dir, "files");
        uploads = new File(dir, "uploads");
        files.mkdirs();
        uploads.mkdirs();
        transactions = new File(dir, "transactions.log");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/media/".length());
        String method = ex.getRequestMethod();
        byte[] body = StubServer.readBody(ex);
        if (path.equals("authenticate")) {
            authenticate(ex, body);
            return;
        }
        String session = session(ex);
        if (session == null) {
            StubServer.send(ex, 403, "text/plain", "session unknown or expired".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] parts = path.split("/");
        File store = new File(files, URLEncoder.encode(accounts.get(session), "UTF-8"));
        store.mkdirs();
        if (path.equals("logout")) {
            sessions.remove(session);
            StubServer.send(ex, 200, "text/plain", "signed out".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("quota/check")) {
            long size = Long.parseLong(form(body).getOrDefault("filesize", "0"));
            StubServer.send(ex, used(store) + size > quota() ? 507 : 200, null, new byte[0]);
        } else if (path.equals("transaction")) {
            try (FileOutputStream out = new FileOutputStream(transactions, true)) {
                out.write(body);
                out.write('\n');
            }
            StubServer.send(ex, 200, null, new byte[0]);
        } else if (path.equals("files/filter")) {
            list(ex, store);
        } else if (path.equals("files/chunk") && method.equals("POST")) {
            initiate(ex, body);
        } else if (parts.length == 3 && path.startsWith("files/chunk/")) {
            chunk(ex, store, parts[2], method, body);
        } else if (parts.length == 3 && parts[2].equals("thumbnail") && meta(store, parts[1]) != null) {
            Properties p = meta(store, parts[1]);
            if (p.getProperty("type").startsWith("image/")) {
                StubServer.send(ex, 200, p.getProperty("type"), Files.readAllBytes(new File(store, parts[1]).toPath()));
            } else if (p.getProperty("type").startsWith("video/")) {
                // a plain dark still stands for the video's frame
                BufferedImage still = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                Graphics g = still.getGraphics();
                g.setColor(Color.DARK_GRAY);
                g.fillRect(0, 0, 96, 96);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(still, "png", png);
                StubServer.send(ex, 200, "image/png", png.toByteArray());
            } else {
                StubServer.send(ex, 404, null, new byte[0]);
            }
        } else if (parts.length == 2 && parts[0].equals("files") && meta(store, parts[1]) != null) {
            download(ex, store, parts[1]);
        } else {
            StubServer.send(ex, 404, null, new byte[0]);
        }
    }

    private void authenticate(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> form = form(body);
        String account = SamlStub.account(form.get("SAMLResponse"));
        if (account == null) {
            StubServer.send(ex, 403, "text/plain", "assertion not issued here".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, System.currentTimeMillis());
        accounts.put(token, account);
        ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + token);
        ex.getResponseHeaders().set("Location", String.valueOf(form.get("RelayState")));
        StubServer.send(ex, 302, null, new byte[0]);
    }

    private String session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = COOKIE.matcher(cookie == null ? "" : cookie);
        while (m.find()) {
            Long begun = sessions.get(m.group(1));
            long expireBefore = Long.parseLong(StubServer.SETTINGS.getOrDefault("media.expireBefore", "0"));
            if (begun != null && begun > expireBefore && begun > System.currentTimeMillis() - SESSION_MS) {
                return m.group(1);
            }
        }
        return null;
    }

    private void list(HttpExchange ex, File store) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        StringBuilder json = new StringBuilder("{\"files\":[");
        File[] all = store.listFiles((d, n) -> n.endsWith(".properties"));
        for (File f : all == null ? new File[0] : all) {
            String id = f.getName().replace(".properties", "");
            Properties p = meta(store, id);
            String type = p.getProperty("type");
            if (query.contains("picture=true") && type.startsWith("image/")
                    || query.contains("movie=true") && type.startsWith("video/")
                    || query.contains("music=true") && type.startsWith("audio/")) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(fileJson(store, id, p));
            }
        }
        StubServer.send(ex, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void initiate(HttpExchange ex, byte[] bytes) throws IOException {
        String body = new String(bytes, StandardCharsets.UTF_8);
        Properties p = new Properties();
        p.setProperty("name", jsonValue(body, "filename"));
        p.setProperty("size", jsonValue(body, "filesize"));
        p.setProperty("folder", body.contains("\"folderid\"") ? jsonValue(body, "folderid") : "root");
        String uid = UUID.randomUUID().toString().replace("-", "");
        store(p, new File(uploads, uid + ".properties"));
        new File(uploads, uid).createNewFile();
        ex.getResponseHeaders().set("Location", "/files/chunk/" + uid);
        StubServer.send(ex, 201, null, new byte[0]);
    }

    private void chunk(HttpExchange ex, File store, String uid, String method, byte[] body) throws IOException {
        File data = new File(uploads, uid);
        File metaFile = new File(uploads, uid + ".properties");
        if (!metaFile.exists()) {
            StubServer.send(ex, 404, null, new byte[0]);
            return;
        }
        if (method.equals("DELETE")) {
            data.delete();
            metaFile.delete();
            StubServer.send(ex, 200, null, new byte[0]);
        } else if (method.equals("HEAD")) {
            if (data.length() > 0) {
                ex.getResponseHeaders().set("Range", "0-" + (data.length() - 1));
            }
            StubServer.send(ex, data.length() > 0 ? 308 : 204, null, new byte[0]);
        } else {
            // Content-Range: <from>-<to>/<total>, inclusive, no unit
            String[] range = ex.getRequestHeaders().getFirst("Content-Range").split("[-/]");
            long from = Long.parseLong(range[0]);
            long total = Long.parseLong(range[2]);
            long maxChunk = Long.parseLong(StubServer.SETTINGS.getOrDefault("media.maxChunk", String.valueOf(Long.MAX_VALUE)));
            if (from > data.length() || body.length > maxChunk) {
                StubServer.send(ex, 503, null, new byte[0]);
                return;
            }
            try (RandomAccessFile out = new RandomAccessFile(data, "rw")) {
                out.seek(from);
                out.write(body);
                out.setLength(from + body.length);
            }
            if (data.length() < total) {
                StubServer.send(ex, 206, null, new byte[0]);
                return;
            }
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(metaFile)) {
                p.load(in);
            }
            String id = replaceable(store, p.getProperty("folder"), p.getProperty("name"));
            p.setProperty("size", String.valueOf(data.length()));
            String type = type(p.getProperty("name"));
            p.setProperty("type", type == null ? "application/octet-stream" : type);
            File target = new File(store, id);
            target.delete();
            data.renameTo(target);
            store(p, new File(store, id + ".properties"));
            metaFile.delete();
            StubServer.send(ex, 201, "application/json", fileJson(store, id, p).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void download(HttpExchange ex, File store, String id) throws IOException {
        Properties p = meta(store, id);
        File data = new File(store, id);
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(data.lastModified()), ZoneOffset.UTC));
        String range = ex.getRequestHeaders().getFirst("Range");
        String since = ex.getRequestHeaders().getFirst("If-Unmodified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()
                < data.lastModified() / 1000) {
            StubServer.send(ex, 412, null, new byte[0]);
            return;
        }
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("[^0-9-]", "").split("-")[0]);
        byte[] all = Files.readAllBytes(data.toPath());
        byte[] part = java.util.Arrays.copyOfRange(all, (int) Math.min(from, all.length), all.length);
        ex.getResponseHeaders().set("Last-Modified", lastModified);
        ex.getResponseHeaders().set("x-storage-filename", URLEncoder.encode(p.getProperty("name"), "UTF-8"));
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        }
        StubServer.send(ex, range == null ? 200 : 206, p.getProperty("type"), part);
    }

    /** A file's media type by its name, as a phone types the app's image, video and audio types (the JDK lacks some). */
    public static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return Map.of("3gp", "video/3gpp", "avi", "video/x-msvideo", "mid", "audio/midi").getOrDefault(ext,
                URLConnection.guessContentTypeFromName(name));
    }

    /** The id of a kept file with this name in this folder, which an upload overwrites (copy mode 3), or a new id. */
    private String replaceable(File store, String folder, String name) throws IOException {
        File[] all = store.listFiles((d, n) -> n.endsWith(".properties"));
        for (File f : all == null ? new File[0] : all) {
            String id = f.getName().replace(".properties", "");
            Properties p = meta(store, id);
            if (folder.equals(p.getProperty("folder")) && name.equals(p.getProperty("name"))) {
                return id;
            }
        }
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String fileJson(File store, String id, Properties p) {
        File data = new File(store, id);
        String folder = p.getProperty("folder");
        String fullPath = (folder.equals("root") ? "/" : "/" + folder + "/") + p.getProperty("name");
        return "{\"id\":\"" + id + "\",\"name\":\"" + escape(p.getProperty("name")) + "\",\"fullPath\":\""
                + escape(fullPath) + "\",\"size\":" + p.getProperty("size") + ",\"date\":\""
                + Instant.ofEpochMilli(data.lastModified()) + "\",\"parentFolderId\":\"" + escape(folder)
                + "\",\"deleted\":false}";
    }

    private Properties meta(File store, String id) throws IOException {
        File f = new File(store, id + ".properties");
        if (id.contains(".") || !f.exists()) {
            return null;
        }
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    private static void store(Properties p, File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    private long used(File store) throws IOException {
        long used = 0;
        File[] all = store.listFiles((d, n) -> !n.endsWith(".properties"));
        for (File f : all == null ? new File[0] : all) {
            used += f.length();
        }
        return used;
    }

    private static long quota() {
        return Long.parseLong(StubServer.SETTINGS.getOrDefault("media.quota", String.valueOf(QUOTA)));
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    /** The value of a top-level key of the client's flat JSON object, string or number. */
    private static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) {
            return "";
        }
        if (m.group(2) == null) {
            return m.group(1);
        }
        StringBuilder s = new StringBuilder();
        String v = m.group(2);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\') {
                c = v.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(v.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            s.append(c);
        }
        return s.toString();
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
