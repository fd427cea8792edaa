/*
 * Stand-in for the MySpace IM (MSIM) server that the client in com.zalrelix.eim.service.buddy
 * talks to; no such server can be had. Plain Java 17, JDK only, all state in memory.
 *
 * TCP on 127.0.0.1 speaking \key\value\...\final\ packets: the login challenge (lc 1) and its
 * check with the SHA-1/RC4 steps from the stored password, persist requests answered from each
 * account's store (profile, groups, contacts, lookups by id or name, settings, contact and group
 * changes, status text), bm relayed between logged-in users (messages, typing, zaps, status), each
 * account's block list and privacy mode, and ka every 30 seconds. HTTP on 127.0.0.1 serves the
 * accounts' pictures at /picture?<user id>.
 *
 * Start: java stubs/msim-server/MsimServer.java <port, 0 = free> <accounts file>
 * It prints "msim <tcp port> http <http port>". The accounts file has one entry a line:
 *   account <login name> <user id> <password> [picture file, relative to the accounts file]
 *   group <login name> <group id> <group name>
 *   contact <login name> <contact's user id> <group name, - for none> [nick name]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MsimServer {

    private static final String SEP = "\u001c";

    /** Error codes: unknown login name, wrong password, unknown user, bad request. */
    private static final int ERR_USER = 259, ERR_PASSWORD = 260, ERR_NO_SUCH_USER = 1, ERR_REQUEST = 2;

    static final class Contact {
        String group = "";
        String nick = "";
        int visibility = 1;
    }

    static final class Account {
        String login, id, password;
        byte[] picture;
        long pictureTime;
        final Map<String, String> groups = new LinkedHashMap<>(); // group id -> name
        final Map<String, Contact> contacts = new LinkedHashMap<>(); // user id -> contact
        final Set<String> blocked = new HashSet<>();
        int privacyMode = 655360;
        boolean showOnlyToList;
        int status;
        String statusText = "";
        Session session;
    }

    private final Map<String, Account> byId = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private int nextGroupId = 1000;
    private ServerSocket server;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        MsimServer s = new MsimServer();
        s.load(new File(args[1]));
        s.start(Integer.parseInt(args[0]));
        System.out.println("msim " + s.server.getLocalPort() + " http " + s.http.getAddress().getPort());
        System.out.flush();
    }

    private void load(File file) throws IOException {
        Map<String, Account> byLogin = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("account")) {
                Account a = new Account();
                a.login = f[1];
                a.id = f[2];
                a.password = f[3];
                if (f.length > 4) {
                    a.picture = Files.readAllBytes(new File(file.getAbsoluteFile().getParentFile(), f[4]).toPath());
                    a.pictureTime = file.lastModified();
                }
                byLogin.put(a.login, a);
                byId.put(a.id, a);
            } else if (f[0].equals("group")) {
                byLogin.get(f[1]).groups.put(f[2], f[3]);
            } else if (f[0].equals("contact")) {
                Contact c = new Contact();
                c.group = f[3].equals("-") ? "" : f[3];
                c.nick = f.length > 4 ? f[4] : "";
                byLogin.get(f[1]).contacts.put(f[2], c);
            }
        }
    }

    private void start(int port) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(port, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/picture", exchange -> {
            Account a;
            synchronized (this) {
                a = byId.get(exchange.getRequestURI().getQuery());
            }
            byte[] data = null == a ? null : a.picture;
            exchange.sendResponseHeaders(null == data ? 404 : 200, null == data ? -1 : data.length);
            if (null != data) {
                exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        http.start();
        timer.scheduleAtFixedRate(this::keepAlive, 30, 30, TimeUnit.SECONDS);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Session session = new Session(socket);
                    new Thread(session::run, "msim session").start();
                }
            } catch (IOException e) {
                // server socket closed
            }
        }, "msim accept");
        accept.start();
    }

    private synchronized void keepAlive() {
        for (Account a : byId.values()) {
            if (null != a.session) {
                a.session.send(packet("ka", ""));
            }
        }
    }

    // ---- wire format ------------------------------------------------------------------------

    static String escape(String v) {
        return v.replace("/", "/1").replace("\\", "/2");
    }

    static String unescape(String v) {
        return v.replace("/2", "\\").replace("/1", "/");
    }

    /** Builds \k\v\...\final\ from alternating keys and values, escaping the values. */
    static String packet(String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            b.append('\\').append(kv[i]).append('\\').append(escape(kv[i + 1]));
        }
        return b.append("\\final\\").toString();
    }

    /** Body items: maps of key=value pairs joined by 0x1C; a repeated first key starts an item. */
    static List<Map<String, String>> items(String body) {
        List<Map<String, String>> items = new ArrayList<>();
        if (null == body || body.isEmpty()) {
            return items;
        }
        String first = null;
        Map<String, String> item = null;
        for (String pair : body.split(SEP)) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (null == first) {
                first = key;
            }
            if (key.equals(first)) {
                item = new LinkedHashMap<>();
                items.add(item);
            }
            item.put(key, eq < 0 ? "" : pair.substring(eq + 1));
        }
        return items;
    }

    static String body(String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (b.length() > 0) {
                b.append(SEP);
            }
            b.append(kv[i]).append('=').append(kv[i + 1]);
        }
        return b.toString();
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    // ---- one client connection ----------------------------------------------------------------

    final class Session {
        private final Socket socket;
        private final Writer out;
        private final byte[] nonce = new byte[64];
        private Account account;
        private int sessionKey;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String packet) {
            try {
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        void run() {
            random.nextBytes(nonce);
            send("\\lc\\1\\nc\\" + Base64.getEncoder().encodeToString(nonce) + "\\id\\1\\final\\");
            StringBuilder buf = new StringBuilder();
            char[] chunk = new char[4096];
            try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                int n;
                while ((n = in.read(chunk)) >= 0) {
                    buf.append(chunk, 0, n);
                    int end;
                    while ((end = buf.indexOf("\\final\\")) >= 0) {
                        String[] tokens = buf.substring(1, end).split("\\\\", -1);
                        buf.delete(0, end + 7);
                        Map<String, String> p = new LinkedHashMap<>();
                        for (int i = 0; i + 1 < tokens.length; i += 2) {
                            p.put(tokens[i], tokens[i].equals("response") ? tokens[i + 1] : unescape(tokens[i + 1]));
                        }
                        synchronized (MsimServer.this) {
                            handle(tokens[0], p);
                        }
                    }
                }
            } catch (IOException e) {
                // connection gone
            }
            synchronized (MsimServer.this) {
                leave();
            }
        }

        private void error(int code, String text, boolean fatal) {
            if (fatal) {
                send(packet("error", "", "err", String.valueOf(code), "errmsg", text, "fatal", ""));
                close();
            } else {
                send(packet("error", "", "err", String.valueOf(code), "errmsg", text));
            }
        }

        private void handle(String type, Map<String, String> p) {
            if (type.equals("login2")) {
                login(p);
                return;
            }
            if (null == account || !String.valueOf(sessionKey).equals(p.get("sesskey"))) {
                error(ERR_REQUEST, "Not logged in or wrong session key", true);
                return;
            }
            switch (type) {
                case "persist": persist(p); break;
                case "bm": relay(p); break;
                case "status": setStatus(Integer.parseInt(p.get("status"))); break;
                case "addbuddy": addBuddy(p.get("newprofileid")); break;
                case "delbuddy": account.contacts.remove(p.get("delprofileid")); break;
                case "blocklist": blocklist(p.get("idlist")); break;
                case "logout": close(); break;
                default: break;
            }
        }

        /** Checks the answer to the challenge with the steps the client takes from the password. */
        private void login(Map<String, String> p) {
            Account a = null;
            for (Account each : byId.values()) {
                if (each.login.equalsIgnoreCase(p.get("username"))) {
                    a = each;
                }
            }
            if (null == a) {
                error(ERR_USER, "Unknown user name", true);
                return;
            }
            String pw = a.password.length() > 10 ? a.password.substring(0, 10) : a.password;
            byte[] hash = sha1(sha1(pw.getBytes(StandardCharsets.UTF_16LE)), Arrays.copyOfRange(nonce, 32, 64));
            byte[] plain = rc4(Arrays.copyOf(hash, 16), Base64.getDecoder().decode(p.get("response")));
            byte[] expected = new byte[32 + p.get("username").length()];
            System.arraycopy(nonce, 0, expected, 0, 32);
            byte[] name = p.get("username").getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, expected, 32, name.length);
            if (plain.length < expected.length || !Arrays.equals(Arrays.copyOf(plain, expected.length), expected)) {
                error(ERR_PASSWORD, "The password provided is incorrect", true);
                return;
            }
            if (null != a.session) {
                a.session.error(6, "Logged in from another location", true);
                a.session.account = null;
            }
            account = a;
            a.session = this;
            sessionKey = 1 + random.nextInt(Integer.MAX_VALUE - 1);
            send(packet("lc", "2", "sesskey", String.valueOf(sessionKey), "userid", a.id, "profileid", a.id,
                    "uniquenick", a.login, "id", "1"));
        }

        private void leave() {
            if (null != account && account.session == this) {
                account.session = null;
                account.status = 0;
                broadcastStatus(account);
            }
            account = null;
        }

        private void reply(Map<String, String> p, int dsn, int lid, String body) {
            send(packet("persistr", "", "cmd", String.valueOf(Integer.parseInt(p.get("cmd")) | 256), "dsn",
                    String.valueOf(dsn), "lid", String.valueOf(lid), "rid", p.get("rid"), "body", body));
        }

        private void persist(Map<String, String> p) {
            int cmd = Integer.parseInt(p.get("cmd"));
            int dsn = Integer.parseInt(p.get("dsn"));
            int lid = Integer.parseInt(p.get("lid"));
            List<Map<String, String>> items = items(p.get("body"));
            Map<String, String> in = items.isEmpty() ? new LinkedHashMap<>() : items.get(0);
            String key = cmd + "/" + dsn + "/" + lid;
            switch (key) {
                case "1/1/4": // server information
                    reply(p, dsn, lid, body("UserID", account.id, "ServerTime", String.valueOf(System.currentTimeMillis() / 1000)));
                    break;
                case "1/2/6": // own profile
                    reply(p, dsn, lid, profile(account));
                    break;
                case "1/0/1": // groups, then contacts, then the presence of those online
                    StringBuilder groups = new StringBuilder();
                    for (Map.Entry<String, String> g : account.groups.entrySet()) {
                        append(groups, body("GroupID", g.getKey(), "GroupName", g.getValue()));
                    }
                    reply(p, 2, 16, groups.toString());
                    StringBuilder contacts = new StringBuilder();
                    for (Map.Entry<String, Contact> e : account.contacts.entrySet()) {
                        Account other = byId.get(e.getKey());
                        Contact c = e.getValue();
                        String entry = body("ContactID", e.getKey(), "GroupName", c.group, "NickName", c.nick,
                                "Visibility", String.valueOf(c.visibility));
                        if (null != other && null != other.picture) {
                            entry += SEP + picture(other);
                        }
                        append(contacts, entry);
                    }
                    reply(p, dsn, lid, contacts.toString());
                    for (String id : account.contacts.keySet()) {
                        Account other = byId.get(id);
                        if (null != other && null != other.session) {
                            sendStatusOf(other);
                        }
                    }
                    break;
                case "1/4/3": // lookup by id
                case "1/4/5":
                    Account byUserId = byId.get(in.get("UserID"));
                    reply(p, dsn, lid, null == byUserId ? "" : profile(byUserId));
                    break;
                case "1/5/7": // lookup by name or mail address
                    Account found = null;
                    String name = in.containsKey("UserName") ? in.get("UserName") : in.get("Email");
                    for (Account each : byId.values()) {
                        if (each.login.equalsIgnoreCase(name)) {
                            found = each;
                        }
                    }
                    reply(p, dsn, lid, null == found ? "" : profile(found));
                    break;
                case "1/7/18": // settings
                    reply(p, dsn, lid, settings());
                    break;
                case "514/1/10": // privacy mode
                    account.privacyMode = Integer.parseInt(in.get("PrivacyMode"));
                    account.showOnlyToList = "True".equals(in.get("ShowOnlyToList"));
                    reply(p, dsn, lid, settings());
                    break;
                case "514/35/44": // status text
                    account.statusText = in.getOrDefault("StatusText", "");
                    broadcastStatus(account);
                    reply(p, dsn, lid, body("StatusText", account.statusText));
                    break;
                case "514/0/9": // contact update
                    Contact c = account.contacts.computeIfAbsent(in.get("ContactID"), k -> new Contact());
                    c.group = in.getOrDefault("GroupName", "");
                    if (in.containsKey("NickName")) {
                        c.nick = in.get("NickName");
                    }
                    if (in.containsKey("Visibility")) {
                        c.visibility = Integer.parseInt(in.get("Visibility"));
                    }
                    reply(p, dsn, lid, body("ContactID", in.get("ContactID"), "GroupName", c.group, "NickName", c.nick));
                    break;
                case "515/0/8": // contact delete
                    account.contacts.remove(in.get("ContactID"));
                    reply(p, dsn, lid, body("ContactID", in.get("ContactID")));
                    break;
                case "2/2/16": // group create or rename
                    String id = in.get("GroupID");
                    if (null != id && !account.groups.containsKey(id)) {
                        error(ERR_REQUEST, "No such group: " + id, false);
                        return;
                    }
                    if (null == id) {
                        id = String.valueOf(nextGroupId++);
                    } else {
                        renameGroup(account.groups.get(id), in.get("GroupName"));
                    }
                    account.groups.put(id, in.get("GroupName"));
                    reply(p, dsn, lid, body("GroupID", id, "GroupName", in.get("GroupName")));
                    break;
                case "3/2/16": // group delete
                    String removed = account.groups.remove(in.get("GroupID"));
                    if (null == removed) {
                        error(ERR_REQUEST, "No such group: " + in.get("GroupID"), false);
                        return;
                    }
                    renameGroup(removed, "");
                    reply(p, dsn, lid, body("GroupID", in.get("GroupID")));
                    break;
                default:
                    error(ERR_REQUEST, "Unknown request " + key, false);
                    break;
            }
        }

        private void renameGroup(String from, String to) {
            for (Contact c : account.contacts.values()) {
                if (c.group.equalsIgnoreCase(from)) {
                    c.group = to;
                }
            }
        }

        private void append(StringBuilder b, String item) {
            if (b.length() > 0) {
                b.append(SEP);
            }
            b.append(item);
        }

        private String profile(Account a) {
            String body = body("UserID", a.id, "UserName", a.login);
            return null == a.picture ? body : body + SEP + picture(a);
        }

        private String picture(Account a) {
            return body("ImageURL", "http://127.0.0.1:" + http.getAddress().getPort() + "/picture?" + a.id,
                    "LastImageUpdated", String.valueOf(a.pictureTime));
        }

        private String settings() {
            return body("PrivacyMode", String.valueOf(account.privacyMode), "ShowOnlyToList",
                    account.showOnlyToList ? "True" : "False");
        }

        private void addBuddy(String id) {
            account.contacts.computeIfAbsent(id, k -> new Contact());
            Account other = byId.get(id);
            if (null != other && null != other.session) {
                sendStatusOf(other);
            }
        }

        /** The status and status text of a user, sent to this session unless the user blocks it. */
        private void sendStatusOf(Account a) {
            if (!a.blocked.contains(account.id)) {
                send(packet("bm", "100", "f", a.id, "msg", "|s|" + a.status + "|ss|" + a.statusText));
                send(packet("bm", "126", "f", a.id, "msg", body("StatusText", a.statusText)));
            }
        }

        private void setStatus(int status) {
            account.status = status;
            broadcastStatus(account);
        }

        /** Relays a bm to its addressee unless the addressee blocks the sender or takes only its list. */
        private void relay(Map<String, String> p) {
            Account to = byId.get(p.get("t"));
            if (null == to) {
                error(ERR_NO_SUCH_USER, "No such user: " + p.get("t"), false);
                return;
            }
            boolean listOnly = (to.privacyMode & 1) != 0;
            Contact known = to.contacts.get(account.id);
            if (null == to.session || to.blocked.contains(account.id) || (listOnly && (null == known || known.visibility == 2))) {
                return;
            }
            to.session.send(packet("bm", p.get("bm"), "sesskey", String.valueOf(to.session.sessionKey), "f", account.id,
                    "msg", p.getOrDefault("msg", "")));
        }

        /** Applies an idlist: w and c flags, then the sections a-, a+, b-, b+ with ids or *. */
        private void blocklist(String idlist) {
            String section = "";
            for (String token : idlist.split("\\|")) {
                if (token.equals("a-") || token.equals("a+") || token.equals("b-") || token.equals("b+")) {
                    section = token;
                } else if (section.equals("b+")) {
                    account.blocked.add(token);
                } else if (section.equals("b-")) {
                    if (token.equals("*")) {
                        account.blocked.clear();
                    } else {
                        account.blocked.remove(token);
                    }
                }
            }
        }
    }

    /** Tells every online user who has this account in the contact list of its status. */
    private void broadcastStatus(Account a) {
        for (Account other : byId.values()) {
            Contact c = other.contacts.get(a.id);
            if (null != other.session && null != c && c.visibility != 2) {
                other.session.sendStatusOf(a);
            }
        }
    }
}
