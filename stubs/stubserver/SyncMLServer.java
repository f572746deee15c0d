/*
 * Stand-in for the SyncML 1.2 server (BaseURL + /syncml.osp) and its contact account/group blacklist URL.
 * Speaks WBXML through kxml2's org.kxml2.wap classes, checks basic auth against Accounts (or a session id the
 * settings server issued), keeps every item per account and server database, with each device's LUID->GUID map and
 * anchor, and answers alerts (508 when the device's last anchor is not the one kept), chunks (213), Maps and
 * restores (its own Sync with Adds of what is kept). Kept in memory for the server's run; GET ?clear forgets all.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.syncml.SyncML;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncMLServer {

    static final String[] PAGE0 = SyncML.TAG_TABLE_0.clone();
    static {
        PAGE0[0x33 - 5] = "NumberOfChanges"; // kxml names 0x33 "NumberOfChanged"; the client's SyncMLTags says ...Changes
    }
    static final int MAX_MSG = 65536; // what this server takes in one message; clients chunk larger items

    static final class Node {
        final String name;
        String text;
        final List<Node> kids = new ArrayList<>();

        Node(String name) {
            this.name = name;
        }

        Node kid(String n) {
            for (Node k : kids) {
                if (k.name.equals(n)) {
                    return k;
                }
            }
            return null;
        }

        String at(String... path) {
            Node n = this;
            for (String p : path) {
                n = n == null ? null : n.kid(p);
            }
            return n == null ? null : n.text;
        }
    }

    static final class Session {
        String login;
        final Map<String, String> modes = new HashMap<>(); // serverDB -> sync type in force
        final Map<String, String[]> dbs = new HashMap<>();  // serverDB -> {clientDB, next anchor}
        final Map<String, StringBuilder> chunks = new HashMap<>();
        List<String[]> out; // {serverDB, guid, data already sent}: what still goes to the client
        int maxMsg = MAX_MSG;
    }

    // account/serverDB -> guid -> {type, data}; account/device/serverDB -> luid -> guid; same key -> anchor
    static final Map<String, Map<String, String[]>> ITEMS = new HashMap<>();
    static final Map<String, Map<String, String>> LUIDS = new HashMap<>();
    static final Map<String, String> ANCHORS = new HashMap<>();
    static final Map<String, Session> SESSIONS = new HashMap<>();
    static int guids;

    public static synchronized void handle(HttpExchange ex) throws IOException {
        if ("clear".equals(ex.getRequestURI().getQuery())) {
            ITEMS.clear();
            LUIDS.clear();
            ANCHORS.clear();
            SESSIONS.clear();
            StubServer.send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        try {
            Node msg = parse(StubServer.readBody(ex));
            StubServer.send(ex, 200, "application/vnd.syncml+wbxml", answer(msg));
        } catch (Exception e) {
            e.printStackTrace();
            StubServer.send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The blacklist the client fetches before a sync: "VERSION: n" then one line per entry kept under "blacklist". */
    public static void blacklist(HttpExchange ex) throws IOException {
        StubServer.readBody(ex);
        String list = StubServer.SETTINGS.getOrDefault("blacklist", "");
        StubServer.send(ex, 200, "text/plain", ("VERSION: " + list.hashCode() + "\n" + list).getBytes(StandardCharsets.UTF_8));
    }

    static Node parse(byte[] body) throws Exception {
        WbxmlParser p = new WbxmlParser();
        p.setTagTable(0, PAGE0);
        p.setTagTable(1, SyncML.TAG_TABLE_1);
        p.setInput(new ByteArrayInputStream(body), null);
        List<Node> stack = new ArrayList<>();
        Node root = null;
        for (int t = p.nextToken(); t != XmlPullParser.END_DOCUMENT; t = p.nextToken()) {
            Node top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (t == XmlPullParser.START_TAG) {
                Node n = new Node(p.getName());
                if (top == null) {
                    root = n;
                } else {
                    top.kids.add(n);
                }
                stack.add(n);
            } else if (t == XmlPullParser.END_TAG) {
                stack.remove(stack.size() - 1);
            } else if (t == WbxmlParser.WAP_EXTENSION && p.getWapCode() == Wbxml.OPAQUE) {
                top.text = new String((byte[]) p.getWapExtensionData(), StandardCharsets.ISO_8859_1);
            } else if (t == XmlPullParser.TEXT && top != null) {
                top.text = p.getText();
            }
        }
        return root;
    }

    static byte[] answer(Node msg) throws IOException {
        Node hdr = msg.kid("SyncHdr");
        Node body = msg.kid("SyncBody");
        String device = hdr.at("Source", "LocURI");
        String msgId = hdr.at("MsgID");
        String sessionKey = device + "/" + hdr.at("SessionID");
        Session s = SESSIONS.get(sessionKey);
        String hdrStatus = "200";
        if (hdr.kid("Cred") != null) {
            String[] lp = new String(Base64.getDecoder().decode(hdr.at("Cred", "Data").trim()), StandardCharsets.ISO_8859_1)
                    .split(":", 2);
            String login = lp[0].isEmpty() ? sidLogin(lp[1]) : lp[0];
            boolean ok = login != null && (lp[0].isEmpty() || Accounts.check(login, lp[1]));
            hdrStatus = ok ? "212" : "401";
            s = ok ? new Session() : null;
            if (ok) {
                s.login = login;
                SESSIONS.put(sessionKey, s);
            }
        } else if (s == null) {
            hdrStatus = "407";
        }
        String maxMsg = hdr.at("Meta", "MaxMsgSize");
        if (s != null && maxMsg != null) {
            s.maxMsg = Integer.parseInt(maxMsg);
        }

        Out o = new Out();
        o.start("SyncML").start("SyncHdr").put("VerDTD", "1.2").put("VerProto", "SyncML/1.2")
                .put("SessionID", hdr.at("SessionID")).put("MsgID", msgId)
                .start("Target").put("LocURI", device).end().start("Source").put("LocURI", hdr.at("Target", "LocURI")).end()
                .start("Meta").put("MaxMsgSize", String.valueOf(MAX_MSG)).end().end().start("SyncBody");
        o.status(msgId, "0", "SyncHdr", hdrStatus, hdr.at("Target", "LocURI"), device);
        if (s == null) {
            o.start("Chal").start("Meta").put("Type", "syncml:auth-basic").put("Format", "b64").end().end().end();
            return o.finish(true);
        }
        o.end();
        String acc = s.login + "/";
        boolean init = false;
        boolean sync = false;
        for (Node c : body.kids) {
            String id = c.at("CmdID");
            if (c.name.equals("Put")) {
                o.status(msgId, id, "Put", "200", null, null).end();
            } else if (c.name.equals("Alert")) {
                init = true;
                String code = c.at("Data");
                String clientDb = c.at("Item", "Source", "LocURI");
                String db = c.at("Item", "Target", "LocURI");
                String key = acc + device + "/" + db;
                boolean known = c.at("Item", "Meta", "Anchor", "Last").equals(ANCHORS.get(key));
                boolean slow = (code.equals("200") || code.equals("202")) && !known;
                String mode = slow ? (code.equals("200") ? "201" : "203") : code;
                s.modes.put(db, mode);
                s.dbs.put(db, new String[] {clientDb, c.at("Item", "Meta", "Anchor", "Next")});
                Map<String, String> luids = LUIDS.computeIfAbsent(key, k -> new HashMap<>());
                if (!mode.equals("200") && !mode.equals("202") && !(mode.equals("240") && known)) {
                    if (mode.equals("203")) { // the client's data replaces what this device had sent
                        items(acc + db).keySet().removeAll(luids.values());
                    }
                    luids.clear(); // the device holds nothing the server knows of
                }
                o.status(msgId, id, "Alert", slow ? "508" : "200", clientDb, db).end();
            } else if (c.name.equals("Sync")) {
                sync = true;
                String db = c.at("Target", "LocURI");
                o.status(msgId, id, "Sync", "200", c.at("Source", "LocURI"), db).end();
                for (Node cmd : c.kids) {
                    if (cmd.kid("Item") != null) {
                        String code = change(s, acc, device, db, cmd);
                        o.status(msgId, cmd.at("CmdID"), cmd.name, code, cmd.at("Item", "Source", "LocURI"), null).end();
                    }
                }
            } else if (c.name.equals("Map")) {
                String db = c.at("Target", "LocURI");
                Map<String, String> luids = LUIDS.computeIfAbsent(acc + device + "/" + db, k -> new HashMap<>());
                for (Node mi : c.kids) {
                    if (mi.name.equals("MapItem")) {
                        luids.put(mi.at("Source", "LocURI"), mi.at("Target", "LocURI"));
                    }
                }
                o.status(msgId, id, "Map", "200", c.at("Source", "LocURI"), db).end();
            }
        }
        boolean clientFinal = body.kid("Final") != null;
        if (sync && clientFinal && s.out == null) {
            s.out = new ArrayList<>();
            for (Map.Entry<String, String[]> e : s.dbs.entrySet()) {
                String db = e.getKey();
                String key = acc + device + "/" + db;
                ANCHORS.put(key, e.getValue()[1]);
                String mode = s.modes.get(db);
                // Only Adds go out, and only for items the device has no LUID for; server-side
                // edits and deletes of items the device already maps are never sent, whereas a
                // SyncML 1.2 server sends Replace and Delete commands for those.
                if (mode.equals("200") || mode.equals("201") || mode.equals("205") || mode.equals("240")) {
                    Map<String, String> luids = LUIDS.get(key);
                    for (String guid : items(acc + db).keySet()) {
                        if (!luids.containsValue(guid)) {
                            s.out.add(new String[] {db, guid, ""});
                        }
                    }
                    s.out.add(new String[] {db, null, null}); // marks the db's Sync even when nothing goes
                }
            }
        }
        boolean done = init || s.out == null || send(s, acc, o);
        return o.finish(clientFinal && done);
    }

    /** The login a settings-server session id (Cred ":" + sid, SettingsSavedRemotely version2) was issued to. */
    static String sidLogin(String sid) {
        return SettingsServer.SESSIONS.get(sid);
    }

    static Map<String, String[]> items(String accDb) {
        return ITEMS.computeIfAbsent(accDb, k -> new LinkedHashMap<>());
    }

    /** A client Replace/Add/Delete: stores it and gives the status code. */
    static String change(Session s, String acc, String device, String db, Node cmd) {
        Map<String, String[]> items = items(acc + db);
        Map<String, String> luids = LUIDS.get(acc + device + "/" + db);
        Node item = cmd.kid("Item");
        String luid = item.at("Source", "LocURI");
        String guid = luids.get(luid);
        if (cmd.name.equals("Delete")) {
            luids.remove(luid);
            if (guid == null) {
                return "211";
            }
            if (!s.modes.get(db).equals("240")) { // a non-destructive restore keeps the server's copy
                items.remove(guid);
            }
            return "200";
        }
        StringBuilder data = s.chunks.computeIfAbsent(db + "/" + luid, k -> new StringBuilder());
        data.append(item.at("Data") == null ? "" : item.at("Data"));
        // Chunks are joined by LUID with no check against the Meta Size that a first chunk
        // announces, so this stub never answers 424 (size mismatch), which SyncML 1.2 has a server
        // return when the joined data differs from that size.
        if (item.kid("MoreData") != null) {
            return "213";
        }
        s.chunks.remove(db + "/" + luid);
        String type = cmd.at("Meta", "Type") != null ? cmd.at("Meta", "Type") : item.at("Meta", "Type");
        String quota = StubServer.SETTINGS.get("syncmlMaxItems"); // a test's own limit: more items get 420 (full)
        if (quota != null && !quota.isEmpty() && (guid == null || !items.containsKey(guid)) && items.size() >= Integer.parseInt(quota)) {
            return "420";
        }
        if (guid == null || !items.containsKey(guid)) {
            if (s.modes.get(db).equals("201")) { // a slow sync maps an item already kept with the same data
                for (Map.Entry<String, String[]> e : items.entrySet()) {
                    if (e.getValue()[1].equals(data.toString()) && !luids.containsValue(e.getKey())) {
                        luids.put(luid, e.getKey());
                        return "200";
                    }
                }
            }
            guid = "g" + (++guids);
            luids.put(luid, guid);
            items.put(guid, new String[] {type, data.toString()});
            return "201";
        }
        items.put(guid, new String[] {type, data.toString()});
        return "200";
    }

    /** Writes the server's Syncs from the session's queue into o, up to the client's message size; true when all went. */
    static boolean send(Session s, String acc, Out o) throws IOException {
        String openDb = null;
        for (Iterator<String[]> it = s.out.iterator(); it.hasNext(); ) {
            String[] e = it.next();
            if (!e[0].equals(openDb)) {
                if (openDb != null) {
                    o.end();
                }
                openDb = e[0];
                o.start("Sync").put("CmdID", o.id())
                        .start("Target").put("LocURI", s.dbs.get(openDb)[0]).end()
                        .start("Source").put("LocURI", openDb).end();
            }
            if (e[1] == null) {
                it.remove();
                continue;
            }
            String[] kept = items(acc + e[0]).get(e[1]);
            if (kept == null) {
                it.remove();
                continue;
            }
            int room = s.maxMsg * 9 / 10 - o.size - 200;
            if (room < 200) {
                break;
            }
            String rest = kept[1].substring(e[2].length());
            boolean more = rest.length() > room;
            String part = more ? rest.substring(0, room) : rest;
            o.start("Add").put("CmdID", o.id()).start("Meta").put("Type", kept[0]).end()
                    .start("Item").start("Source").put("LocURI", e[1]).end().put("Data", part);
            if (more) {
                o.start("MoreData").end();
                e[2] += part;
            } else {
                it.remove();
            }
            o.end().end();
            if (more) {
                break;
            }
        }
        if (openDb != null) {
            o.end();
        }
        return s.out.isEmpty();
    }

    /** A WBXML writer with the SyncML tables; every value goes out as opaque ISO-8859-1 bytes, as the client reads them. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final WbxmlSerializer w = new WbxmlSerializer();
        final List<String> open = new ArrayList<>();
        int ids;
        int size; // bytes written so far, near enough: the serializer holds back its last tag

        String id() {
            return String.valueOf(++ids);
        }

        Out() throws IOException {
            w.setTagTable(0, PAGE0);
            w.setTagTable(1, SyncML.TAG_TABLE_1);
            w.setOutput(buf, null);
            w.startDocument("UTF-8", null);
        }

        Out start(String tag) throws IOException {
            w.startTag(null, tag);
            open.add(tag);
            size += 2;
            return this;
        }

        Out end() throws IOException {
            w.endTag(null, open.remove(open.size() - 1));
            return this;
        }

        Out put(String tag, String value) throws IOException {
            start(tag);
            w.writeWapExtension(Wbxml.OPAQUE, value.getBytes(StandardCharsets.ISO_8859_1));
            size += value.length() + 4;
            return end();
        }

        /** Opens a Status; the caller ends it (after any Chal or Item). */
        Out status(String msgRef, String cmdRef, String cmd, String code, String sourceRef, String targetRef)
                throws IOException {
            start("Status").put("CmdID", id()).put("MsgRef", msgRef)
                    .put("CmdRef", cmdRef).put("Cmd", cmd);
            if (targetRef != null) {
                put("TargetRef", targetRef);
            }
            if (sourceRef != null) {
                put("SourceRef", sourceRef);
            }
            return put("Data", code);
        }

        byte[] finish(boolean fin) throws IOException {
            if (fin) {
                start("Final").end();
            }
            while (!open.isEmpty()) {
                end();
            }
            w.endDocument();
            byte[] b = buf.toByteArray();
            // kxml writes WBXML 1.3 with an unknown public id (03 01); the client reads 1.0-1.2 only:
            // 02 and the SyncML 1.2 public id 0x1201 (A4 01).
            byte[] r = new byte[b.length + 1];
            r[0] = 0x02;
            r[1] = (byte) 0xA4;
            r[2] = 0x01;
            System.arraycopy(b, 2, r, 3, b.length - 2);
            return r;
        }
    }
}
