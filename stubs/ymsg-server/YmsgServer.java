/*
 * Stand-in for the Yahoo messenger servers, for tests and tries on this machine: a YMSG pager
 * server on TCP and the HTTP token login, both on 127.0.0.1, sharing one state kept in memory
 * (accounts, passwords, groups and buddies, ignore lists, status, stored messages, mailboxes).
 * It speaks the wire format as the client code of com.zalrelix.eim.service.packet writes and
 * parses it, and only the parts that client sends or waits for. Plain Java 17, JDK only.
 *
 * Start: java stubs/ymsg-server/YmsgServer.java <port> <httpPort> <accountsFile>
 * (0 = a free port; both ports are printed). Each line of the accounts file is
 * "user password [group:buddy,buddy ...]". A mail is put into a mailbox with
 * POST http://127.0.0.1:<httpPort>/mail?to=user&from=address&name=sender&subject=text.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class YmsgServer {

    // service codes
    static final int LOGON = 0x01, LOGOFF = 0x02, IDLE = 0x05, MESSAGE = 0x06, NEWMAIL = 0x0b, PING = 0x12,
        ERRORSERVER = 0x47, NOTIFY = 0x4b, AUTH_LOGIN = 0x54, LIST = 0x55, AUTH_GETKEY = 0x57, ADDBUDDY = 0x83,
        REMBUDDY = 0x84, IGNORECONTACT = 0x85, GROUPRENAME = 0x89, KEEP_ALIVE = 0x8a, Y6_VISIBLE_TOGGLE = 0xc5,
        Y6_STATUS_UPDATE = 0xc6, Y7_AUTHORIZATION = 0xd6, Y7_CHANGE_GROUP = 0xe7, CONFIRMATION = 0xfb,
        AVATAR = 0xbc, PICTURE_CHECKSUM = 0xbd, PICTURE = 0xbe, PICTURE_UPDATE = 0xc1, PICTURE_UPLOAD = 0xc2,
        PICTURE_STATUS = 0xc7, Y7_CONTACT_DETAILS = 0xd3, Y7_FILETRANSFER = 0xdc, Y7_FILETRANSFERINFO = 0xdd,
        Y7_FILETRANSFERACCEPT = 0xde, CONFINVITE = 0x18, CONFLOGON = 0x19, CONFDECLINE = 0x1a, CONFLOGOFF = 0x1b, CONFADDINVITE = 0x1c, CONFMSG = 0x1d;
    // header status values
    static final int AVAILABLE = 0, BRB = 1, NOTATHOME = 3, INVISIBLE = 12, TYPING = 0x16, CUSTOM = 99,
        OFFLINE = 0x5a55aa56;
    static final int VERSION = 16;
    static final byte[] SEPARATOR = { (byte) 0xC0, (byte) 0x80 };
    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    /** Members of each conference, by its id. */
    final Map<String, Set<String>> conferences = new HashMap<>();
    /** Names and sizes of the files of each offered transfer, by its id, in order. */
    final Map<String, List<String[]>> offers = new HashMap<>();
    /** Bytes held by the file relay, by token; null until the sender has posted them. */
    final Map<String, byte[]> relay = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextSession = 1000;

    public static void main(final String[] args) throws Exception {
        final YmsgServer server = new YmsgServer();
        for (final String line : Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8)) {
            server.addAccount(line.trim());
        }
        final InetAddress local = InetAddress.getByName("127.0.0.1");
        final ServerSocket tcp = new ServerSocket(Integer.parseInt(args[0]), 50, local);
        final HttpServer http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(args[1])), 0);
        http.createContext("/login/token", server::token);
        http.createContext("/login/crumb", server::crumb);
        http.createContext("/mail", server::mail);
        http.createContext("/picture", server::picture);
        http.createContext("/ab/get", server::bookGet);
        http.createContext("/ab/set", server::bookSet);
        http.createContext("/relay", server::relay);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        System.out.println("ymsg-server tcp=" + tcp.getLocalPort() + " http=" + http.getAddress().getPort());
        while (true) {
            final Socket socket = tcp.accept();
            final Thread reader = new Thread(() -> server.new Client(socket).run());
            reader.setDaemon(true);
            reader.start();
        }
    }

    static final class Account {
        final String name;
        final String password;
        final Map<String, Set<String>> groups = new LinkedHashMap<>();
        final Set<String> ignored = new LinkedHashSet<>();
        final List<Map<Integer, String>> stored = new ArrayList<>();
        final List<String[]> mailbox = new ArrayList<>();
        /** Users waiting for this account's answer to their buddy request, with their text. */
        final Map<String, String> askedBy = new LinkedHashMap<>();
        int status = AVAILABLE;
        String text = null;
        String away = "0";
        boolean invisible = false;
        String challenge = null;
        String crumb = null;
        String cookieY = null;
        byte[] picture = null;
        String checksum = null;
        int shareType = 0;
        /** Address book: details (attribute name to value) of each contact id. */
        final Map<String, Map<String, String>> book = new LinkedHashMap<>();
        Client client = null;

        Account(final String name, final String password) {
            this.name = name;
            this.password = password;
        }

        String groupOf(final String buddy) {
            for (final Map.Entry<String, Set<String>> group : groups.entrySet()) {
                if (group.getValue().contains(buddy)) {
                    return group.getKey();
                }
            }
            return null;
        }

        boolean seenOnline() {
            return null != client && !invisible;
        }
    }

    void addAccount(final String line) {
        if (line.isEmpty()) {
            return;
        }
        final String[] parts = line.split("\\s+");
        final Account account = new Account(parts[0], parts[1]);
        for (int i = 2; i < parts.length; i++) {
            final int colon = parts[i].indexOf(':');
            final Set<String> buddies = new LinkedHashSet<>();
            for (final String buddy : parts[i].substring(colon + 1).split(",")) {
                if (!buddy.isEmpty()) {
                    buddies.add(buddy);
                }
            }
            account.groups.put(parts[i].substring(0, colon), buddies);
        }
        accounts.put(account.name, account);
    }

    // ---- HTTP token login and mail drop

    static Map<String, String> query(final HttpExchange exchange) {
        final Map<String, String> result = new HashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        if (null != raw) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    static void answer(final HttpExchange exchange, final String text) throws IOException {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String randomText(final int bytes) {
        final byte[] data = new byte[bytes];
        random.nextBytes(data);
        return encode(data);
    }

    /** Password check: 1235 unknown user, 1212 wrong password, else a token. */
    void token(final HttpExchange exchange) throws IOException {
        final Map<String, String> q = query(exchange);
        final String reply;
        synchronized (this) {
            final Account account = accounts.get(q.get("login"));
            // Only three answers are possible here: an unknown user, a wrong password or a token.
            // The real Yahoo login service also locked an account after too many wrong passwords
            // and could demand a web login first, which this stub never does.
            if (null == account) {
                reply = "1235";
            } else if (!account.password.equals(q.get("passwd"))) {
                reply = "1212";
            } else {
                final String token = randomText(24);
                tokens.put(token, account.name);
                reply = "0\r\nymsgr=" + token + "\r\n";
            }
        }
        answer(exchange, reply);
    }

    /** A token gives the crumb of the login hash and the session cookies. */
    void crumb(final HttpExchange exchange) throws IOException {
        final String reply;
        synchronized (this) {
            final String name = tokens.remove(query(exchange).get("token"));
            if (null == name) {
                reply = "100";
            } else {
                final Account account = accounts.get(name);
                account.crumb = randomText(12);
                reply = "0\r\ncrumb=" + account.crumb + "\r\nY=v=1&n=" + randomText(9) + "; path=/\r\nT=z=" + randomText(9)
                    + "; path=/\r\n";
            }
        }
        answer(exchange, reply);
    }

    void mail(final HttpExchange exchange) throws IOException {
        final Map<String, String> q = query(exchange);
        synchronized (this) {
            final Account account = accounts.get(q.get("to"));
            if (null == account) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            account.mailbox.add(new String[] { q.get("from"), q.get("name"), q.get("subject") });
            if (null != account.client) {
                sendMail(account);
            }
        }
        answer(exchange, "0");
    }

    /**
     * POST: a PICTURE_UPLOAD packet (key 1 the owner, 27 the file name) with the picture bytes
     * after its body, sent with the owner's Y cookie; the owner's client is told the picture's URL.
     * GET /picture/user: the picture.
     */
    void picture(final HttpExchange exchange) throws IOException {
        final byte[] request = exchange.getRequestBody().readAllBytes();
        synchronized (this) {
            if ("GET".equals(exchange.getRequestMethod())) {
                final Account owner = accounts.get(exchange.getRequestURI().getPath().substring("/picture/".length()));
                if (null == owner || null == owner.picture) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, owner.picture.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(owner.picture);
                }
                return;
            }
            final int length = ((request[8] & 0xFF) << 8) | (request[9] & 0xFF);
            final Map<Integer, String> body = new HashMap<>();
            for (final String[] pair : pairs(java.util.Arrays.copyOfRange(request, 20, 20 + length))) {
                body.putIfAbsent(Integer.valueOf(pair[0]), pair[1]);
            }
            final Account owner = accounts.get(body.get(1));
            final String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (null == owner || null == owner.client || null == cookies || !cookies.contains("Y=" + owner.cookieY)) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            owner.picture = java.util.Arrays.copyOfRange(request, 20 + length, request.length);
            final String url = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/picture/" + owner.name;
            owner.client.send(PICTURE_UPLOAD, AVAILABLE, 5, owner.name, 20, url, 27, body.getOrDefault(27, ""), 38,
                System.currentTimeMillis() + 86400000L);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** POST holds a file for its token; GET waits for it and hands it out once. */
    void relay(final HttpExchange exchange) throws IOException {
        final String token = query(exchange).get("token");
        if ("POST".equals(exchange.getRequestMethod())) {
            final byte[] data = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (!relay.containsKey(token)) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                relay.put(token, data);
                notifyAll();
            }
            answer(exchange, "0");
            return;
        }
        byte[] data;
        synchronized (this) {
            final long end = System.currentTimeMillis() + 30000L;
            while (relay.containsKey(token) && null == relay.get(token) && System.currentTimeMillis() < end) {
                try {
                    wait(end - System.currentTimeMillis());
                } catch (final InterruptedException ex) {
                    break;
                }
            }
            data = relay.remove(token);
        }
        if (null == data) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    // ---- address book: <ab><ct yi="id" StrNameFirst=".." .../></ab>

    Account byCookie(final HttpExchange exchange) {
        final String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (final Account account : accounts.values()) {
            if (null != cookies && null != account.cookieY && cookies.contains("Y=" + account.cookieY)) {
                return account;
            }
        }
        return null;
    }

    static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String bookXml(final Account account, final String only) {
        final StringBuilder xml = new StringBuilder("<ab>");
        for (final Map.Entry<String, Map<String, String>> entry : account.book.entrySet()) {
            if (null == only || only.equals(entry.getKey())) {
                xml.append("<ct yi=\"").append(escape(entry.getKey())).append('"');
                for (final Map.Entry<String, String> detail : entry.getValue().entrySet()) {
                    xml.append(' ').append(detail.getKey()).append("=\"").append(escape(detail.getValue())).append('"');
                }
                xml.append("/>");
            }
        }
        return xml.append("</ab>").toString();
    }

    void bookGet(final HttpExchange exchange) throws IOException {
        final String reply;
        synchronized (this) {
            final Account account = byCookie(exchange);
            if (null == account) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            reply = bookXml(account, null);
        }
        answer(exchange, reply);
    }

    /** Command 1002 deletes the contact's entry; 1000 and 1001 store the details sent. */
    void bookSet(final HttpExchange exchange) throws IOException {
        final byte[] request = exchange.getRequestBody().readAllBytes();
        final String reply;
        synchronized (this) {
            final Account account = byCookie(exchange);
            final org.w3c.dom.Element root;
            try {
                root = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(request)).getDocumentElement();
            } catch (final Exception ex) {
                throw new IOException(ex);
            }
            if (null == account || !account.name.equals(root.getAttribute("ow"))) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            final org.w3c.dom.Element contact = (org.w3c.dom.Element) root.getElementsByTagName("ct").item(0);
            final String id = contact.getAttribute("yi");
            if ("1002".equals(root.getAttribute("cm"))) {
                account.book.remove(id);
            } else {
                final Map<String, String> details = new LinkedHashMap<>();
                for (int i = 0; i < contact.getAttributes().getLength(); i++) {
                    final org.w3c.dom.Node attribute = contact.getAttributes().item(i);
                    if (!"yi".equals(attribute.getNodeName())) {
                        details.put(attribute.getNodeName(), attribute.getNodeValue());
                    }
                }
                account.book.put(id, details);
            }
            reply = bookXml(account, id);
        }
        answer(exchange, reply);
    }

    void sendMail(final Account account) {
        final String[] last = account.mailbox.get(account.mailbox.size() - 1);
        // The count sent under key 9 is the number of mails ever dropped into the mailbox, since
        // nothing here removes or marks a mail as read, so it only grows. The real service counted
        // unread mail, which fell as mail was read.
        account.client.send(NEWMAIL, AVAILABLE, 9, String.valueOf(account.mailbox.size()), 42, last[0], 43, last[1], 18, last[2]);
    }

    /** Key/value pairs in order; keys may repeat. */
    static List<String[]> pairs(final byte[] body) {
        final List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i + 1 < body.length; i++) {
            if (body[i] == SEPARATOR[0] && body[i + 1] == SEPARATOR[1]) {
                parts.add(new String(body, start, i - start, StandardCharsets.UTF_8));
                start = i + 2;
                i++;
            }
        }
        final List<String[]> result = new ArrayList<>();
        for (int i = 0; i + 1 < parts.size(); i += 2) {
            result.add(new String[] { parts.get(i), parts.get(i + 1) });
        }
        return result;
    }

    // ---- login hash, as the client computes it

    static String md5Salted(final String value, final String salt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return encode(digest.digest());
        } catch (final Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Six bits a symbol, three bytes a group; a short last group is padded with '-'. */
    static String encode(final byte[] data) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            final int n = Math.min(3, data.length - i);
            int bits = 0;
            for (int j = 0; j < 3; j++) {
                bits = (bits << 8) | ((j < n) ? (data[i + j] & 0xFF) : 0);
            }
            for (int j = 0; j <= n; j++) {
                out.append(ALPHABET.charAt((bits >> (18 - 6 * j)) & 0x3F));
            }
            for (int j = n; j < 3; j++) {
                out.append('-');
            }
        }
        return out.toString();
    }

    // ---- one TCP client

    final class Client implements Runnable {
        final Socket socket;
        final int session;
        Account account = null;
        String loginName = null;

        Client(final Socket socket) {
            this.socket = socket;
            synchronized (YmsgServer.this) {
                this.session = nextSession++;
            }
        }

        public void run() {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    final byte[] magic = new byte[4];
                    in.readFully(magic);
                    if (!"YMSG".equals(new String(magic, StandardCharsets.US_ASCII))) {
                        throw new IOException("Not a YMSG header");
                    }
                    in.readInt();
                    final int length = in.readUnsignedShort();
                    final int service = in.readUnsignedShort();
                    final int status = in.readInt();
                    in.readInt();
                    final byte[] body = new byte[length];
                    in.readFully(body);
                    synchronized (YmsgServer.this) {
                        handle(service, status, pairs(body));
                    }
                }
            } catch (final IOException ex) {
                synchronized (YmsgServer.this) {
                    goOffline();
                }
            }
        }


        synchronized void send(final int service, final int status, final Object... keyValues) {
            try {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (final Object item : keyValues) {
                    body.write(String.valueOf(item).getBytes(StandardCharsets.UTF_8));
                    body.write(SEPARATOR);
                }
                final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.write("YMSG".getBytes(StandardCharsets.US_ASCII));
                out.writeShort(VERSION);
                out.writeShort(0);
                out.writeShort(body.size());
                out.writeShort(service);
                out.writeInt(status);
                out.writeInt(session);
                body.writeTo(out);
                out.flush();
            } catch (final IOException ex) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (final IOException ex) {
                // already closed
            }
        }

        void handle(final int service, final int status, final List<String[]> pairs) {
            final Map<Integer, String> body = new HashMap<>();
            for (final String[] pair : pairs) {
                body.putIfAbsent(Integer.valueOf(pair[0]), pair[1]);
            }
            if (AUTH_GETKEY == service) {
                loginName = body.get(1);
                final Account known = accounts.get(loginName);
                final String challenge = randomText(18);
                if (null != known) {
                    known.challenge = challenge;
                }
                send(AUTH_GETKEY, AVAILABLE, 1, loginName, 13, 2, 94, challenge);
                return;
            }
            if (AUTH_LOGIN == service) {
                login(status, body);
                return;
            }
            if (null == account) {
                return;
            }
            switch (service) {
            case LOGOFF:
                send(LOGOFF, AVAILABLE);
                goOffline();
                close();
                break;
            case PING:
            case KEEP_ALIVE:
            case IDLE:
                System.out.println((PING == service ? "ping " : "keepalive ") + account.name);
                break;
            case Y6_STATUS_UPDATE:
                account.status = Integer.parseInt(body.get(10));
                account.text = (CUSTOM == account.status) ? body.get(19) : null;
                account.away = body.getOrDefault(47, "0");
                if (!account.invisible) {
                    tellWatchers(Y6_STATUS_UPDATE, true);
                }
                break;
            case Y6_VISIBLE_TOGGLE:
                final boolean hide = "2".equals(body.get(13));
                if (hide != account.invisible) {
                    account.invisible = hide;
                    tellWatchers(hide ? LOGOFF : LOGON, !hide);
                }
                break;
            case MESSAGE:
                message(body);
                break;
            case NOTIFY:
                final Account to = accounts.get(body.get(5));
                if (null != to && null != to.client && !to.ignored.contains(account.name)) {
                    to.client.send(NOTIFY, TYPING, 4, account.name, 5, to.name, 49, body.get(49), 13, body.get(13), 14, " ");
                }
                break;
            case ADDBUDDY:
                addBuddy(body);
                break;
            case Y7_AUTHORIZATION:
                authorize(body);
                break;
            case REMBUDDY:
                final Set<String> group = account.groups.get(body.get(65));
                final boolean removed = null != group && group.remove(body.get(7));
                send(REMBUDDY, AVAILABLE, 1, account.name, 7, body.get(7), 65, body.get(65), 66, removed ? 0 : 2);
                break;
            case Y7_CHANGE_GROUP:
                moveBuddy(body);
                break;
            case GROUPRENAME:
                renameGroup(body);
                break;
            case IGNORECONTACT:
                ignore(body);
                break;
            case CONFIRMATION:
                break;
            case PICTURE_CHECKSUM:
                account.checksum = body.get(192);
                tellWatchersPicture(PICTURE_CHECKSUM, 192, account.checksum);
                break;
            case PICTURE_STATUS:
                account.shareType = Integer.parseInt(body.get(213));
                tellWatchersPicture(PICTURE_STATUS, 213, account.shareType);
                break;
            case Y7_FILETRANSFERINFO:
                relayFile(body);
                break;
            case Y7_FILETRANSFER:
                if ("1".equals(body.get(222))) {
                    final List<String[]> files = new ArrayList<>();
                    for (final String[] pair : pairs) {
                        if ("27".equals(pair[0])) {
                            files.add(new String[] { pair[1], "0" });
                        } else if ("28".equals(pair[0]) && !files.isEmpty()) {
                            files.get(files.size() - 1)[1] = pair[1];
                        }
                    }
                    offers.put(body.get(265), files);
                }
                // relayed like the packets below
            case Y7_FILETRANSFERACCEPT:
            case PICTURE:
            case PICTURE_UPDATE:
            case Y7_CONTACT_DETAILS:
                final Account peer = accounts.get(body.get(5));
                if (null != peer && null != peer.client) {
                    final List<Object> relay = new ArrayList<>(List.of(4, account.name, 5, peer.name));
                    for (final String[] pair : pairs) {
                        if (!"1".equals(pair[0]) && !"5".equals(pair[0])) {
                            relay.addAll(List.of(pair[0], pair[1]));
                        }
                    }
                    peer.client.send(service, AVAILABLE, relay.toArray());
                }
                break;
            case CONFLOGON:
            case CONFINVITE:
            case CONFADDINVITE:
            case CONFDECLINE:
            case CONFMSG:
            case CONFLOGOFF:
                conference(service, pairs, body);
                break;
            default:
                // Services not listed above, such as the chat rooms the real Yahoo pager served,
                // are only printed to the console and get no answer. So a client waiting for a
                // reply to one of them waits in vain.
                System.out.println("unhandled service " + service + " from " + account.name);
                break;
            }
        }

        /** Sends the packet to each online member of the set but this account, key 1 naming it. */
        void toMembers(final Set<String> members, final int service, final Object... keyValues) {
            for (final String member : members) {
                final Account other = accounts.get(member);
                if (!member.equals(account.name) && null != other && null != other.client) {
                    final List<Object> all = new ArrayList<>(List.of(1, member));
                    all.addAll(List.of(keyValues));
                    other.client.send(service, AVAILABLE, all.toArray());
                }
            }
        }

        /**
         * The first logon to an unknown conference creates it and is echoed to its creator; a
         * later one (an accepted invitation) is told to the members. Invitations, declines and
         * messages go to the members or the invited users, a logoff to the members and the leaver.
         */
        void conference(final int service, final List<String[]> pairs, final Map<Integer, String> body) {
            final String id = body.get(57);
            Set<String> members = conferences.get(id);
            if (CONFLOGON == service) {
                if (null == members) {
                    members = new LinkedHashSet<>();
                    conferences.put(id, members);
                    send(CONFLOGON, AVAILABLE, 1, account.name, 57, id, 53, account.name);
                } else {
                    toMembers(members, CONFLOGON, 57, id, 53, account.name);
                }
                members.add(account.name);
                return;
            }
            if (null == members) {
                send(ERRORSERVER, AVAILABLE, 16, "No such conference: " + id);
                return;
            }
            if (CONFINVITE == service || CONFADDINVITE == service) {
                final Set<String> invited = new LinkedHashSet<>();
                for (final String[] pair : pairs) {
                    if ("51".equals(pair[0]) || "52".equals(pair[0])) {
                        invited.add(pair[1]);
                    }
                }
                final List<Object> invite = new ArrayList<>(List.of(50, account.name, 57, id, 58, body.getOrDefault(58, ""), 97, 1));
                if (body.containsKey(233)) {
                    invite.addAll(List.of(233, body.get(233)));
                }
                for (final String user : invited) {
                    invite.addAll(List.of(52, user));
                }
                for (final String member : members) {
                    invite.addAll(List.of(53, member));
                }
                toMembers(invited, CONFINVITE, invite.toArray());
            } else if (CONFDECLINE == service) {
                toMembers(members, CONFDECLINE, 54, account.name, 57, id, 14, body.getOrDefault(14, ""), 97, 1);
            } else if (CONFMSG == service) {
                toMembers(members, CONFMSG, 3, account.name, 57, id, 14, body.getOrDefault(14, ""), 97, 1);
            } else if (members.remove(account.name)) {
                toMembers(members, CONFLOGOFF, 57, id, 56, account.name);
                send(CONFLOGOFF, AVAILABLE, 1, account.name, 57, id, 56, account.name);
            }
        }

        void login(final int status, final Map<Integer, String> body) {
            final Account known = accounts.get(body.get(0));
            if (null == known || null == known.crumb || null == known.challenge
                || !md5Salted(known.crumb, known.challenge).equals(body.get(307))) {
                send(AUTH_LOGIN, AVAILABLE, 1, body.get(0), 66, 3);
                return;
            }
            if (null != known.client) {
                known.client.send(LOGOFF, AVAILABLE);
                known.client.account = null;
                known.client.close();
            }
            account = known;
            account.client = this;
            account.crumb = null;
            account.challenge = null;
            account.invisible = INVISIBLE == status;
            account.status = AVAILABLE;
            account.text = null;
            account.away = "0";
            final StringBuilder groups = new StringBuilder();
            for (final Map.Entry<String, Set<String>> group : account.groups.entrySet()) {
                groups.append(group.getKey()).append(':').append(String.join(",", group.getValue())).append('\n');
            }
            account.cookieY = "v=1&n=" + randomText(9);
            final List<Object> list = new ArrayList<>(List.of(87, groups, 88, String.join(",", account.ignored), 89,
                account.name, 59, "Y\t" + account.cookieY + "; path=/", 59, "T\tz=" + randomText(9) + "; path=/", 213,
                account.shareType, 3, account.name));
            if (null != account.checksum) {
                list.addAll(List.of(192, account.checksum));
            }
            send(LIST, AVAILABLE, list.toArray());
            final List<Object> logon = new ArrayList<>(List.of(0, account.name, 1, account.name));
            int count = 0;
            for (final Set<String> buddies : account.groups.values()) {
                for (final String buddy : buddies) {
                    final Account other = accounts.get(buddy);
                    if (null != other && other.seenOnline()) {
                        logon.addAll(presence(other, true));
                        count++;
                    }
                }
            }
            logon.add(8);
            logon.add(count);
            send(LOGON, AVAILABLE, logon.toArray());
            for (final Map<Integer, String> stored : account.stored) {
                send(MESSAGE, OFFLINE, 4, stored.get(1), 5, account.name, 14, stored.get(14), 15, stored.get(15), 97, 1);
            }
            account.stored.clear();
            for (final Map.Entry<String, String> asked : account.askedBy.entrySet()) {
                send(Y7_AUTHORIZATION, NOTATHOME, 4, asked.getKey(), 5, account.name, 14, asked.getValue());
            }
            if (!account.mailbox.isEmpty()) {
                sendMail(account);
            }
            if (account.book.containsKey(account.name)) {
                send(Y7_CONTACT_DETAILS, AVAILABLE, 4, account.name, 5, account.name, 13, 1, 280,
                    bookXml(account, account.name));
            }
            if (!account.invisible) {
                tellWatchers(LOGON, true);
            }
        }

        void goOffline() {
            if (null != account && account.client == this) {
                account.client = null;
                if (!account.invisible) {
                    tellWatchers(LOGOFF, false);
                }
            }
            account = null;
        }

        /** 7 name, 10 state, 19 text of a custom state, 47 away flag, 13 online. */
        List<Object> presence(final Account user, final boolean online) {
            final List<Object> result = new ArrayList<>(List.of(7, user.name, 10, online ? user.status : OFFLINE));
            if (online && null != user.text) {
                result.addAll(List.of(19, user.text, 97, 1));
            }
            if (online) {
                result.addAll(List.of(47, user.away));
            }
            if (online && 0 != user.shareType && null != user.checksum) {
                result.addAll(List.of(213, user.shareType, 192, user.checksum));
            }
            result.addAll(List.of(13, online ? 1 : 0));
            return result;
        }

        /** The accounts that have this one in a group and do not ignore it hear of its change. */
        void tellWatchers(final int service, final boolean online) {
            for (final Account other : accounts.values()) {
                if (null != other.client && null != other.groupOf(account.name) && !other.ignored.contains(account.name)) {
                    other.client.send(service, AVAILABLE, presence(account, online).toArray());
                }
            }
        }

        /** A relay slot for the next file of an offer: its token goes to both sides. */
        void relayFile(final Map<Integer, String> body) {
            final Account peer = accounts.get(body.get(5));
            final List<String[]> files = offers.get(body.get(265));
            if (null == peer || null == peer.client || null == files || files.isEmpty()) {
                send(Y7_FILETRANSFERACCEPT, AVAILABLE, 4, body.get(5), 5, account.name, 265, body.get(265), 66, -2);
                return;
            }
            final String[] file = files.remove(0);
            final String token = randomText(15);
            relay.put(token, null);
            peer.client.send(Y7_FILETRANSFERINFO, AVAILABLE, 4, account.name, 5, peer.name, 265, body.get(265), 249, 3, 250,
                body.get(250), 251, token, 27, file[0], 28, file[1]);
            send(Y7_FILETRANSFERACCEPT, AVAILABLE, 4, peer.name, 5, account.name, 265, body.get(265), 249, 3, 251, token, 27,
                file[0]);
        }

        void tellWatchersPicture(final int service, final int key, final Object value) {
            for (final Account other : accounts.values()) {
                if (null != other.client && null != other.groupOf(account.name)) {
                    other.client.send(service, AVAILABLE, 4, account.name, 5, other.name, key, value);
                }
            }
        }

        void message(final Map<Integer, String> body) {
            final Account to = accounts.get(body.get(5));
            if (null == to) {
                send(ERRORSERVER, AVAILABLE, 16, "No such user: " + body.get(5));
            } else if (to.ignored.contains(account.name)) {
                return;
            } else if (null != to.client) {
                to.client.send(MESSAGE, AVAILABLE, 4, account.name, 5, to.name, 14, body.get(14), 97, 1,
                    429, body.getOrDefault(429, ""), 450, body.getOrDefault(450, "0"));
            } else {
                final Map<Integer, String> stored = new HashMap<>(body);
                stored.put(1, account.name);
                stored.put(15, String.valueOf(System.currentTimeMillis() / 1000L));
                to.stored.add(stored);
            }
        }

        void addBuddy(final Map<Integer, String> body) {
            final String buddy = body.get(7);
            final String groupName = body.get(65);
            final Account other = accounts.get(buddy);
            final int result;
            if (null == other || buddy.equals(account.name)) {
                result = 3;
            } else if (null != account.groupOf(buddy)) {
                result = 2;
            } else {
                account.groups.computeIfAbsent(groupName, key -> new LinkedHashSet<>()).add(buddy);
                final String text = body.getOrDefault(14, "");
                other.askedBy.put(account.name, text);
                if (null != other.client) {
                    other.client.send(Y7_AUTHORIZATION, NOTATHOME, 4, account.name, 5, other.name, 14, text);
                }
                result = 0;
            }
            send(ADDBUDDY, AVAILABLE, 1, account.name, 7, buddy, 65, groupName, 66, result, 223, 1);
        }

        /** 13 = 1 grants the asking user's request, 2 declines it and takes this account off its list. */
        void authorize(final Map<Integer, String> body) {
            final Account asker = accounts.get(body.get(5));
            if (null == asker || null == account.askedBy.remove(asker.name)) {
                return;
            }
            final boolean granted = "1".equals(body.get(13));
            if (!granted) {
                for (final Set<String> group : asker.groups.values()) {
                    group.remove(account.name);
                }
            }
            if (null != asker.client) {
                asker.client.send(Y7_AUTHORIZATION, BRB, 4, account.name, 5, asker.name, 13, granted ? 1 : 2, 14,
                    body.getOrDefault(14, ""));
                if (granted && account.seenOnline()) {
                    asker.client.send(LOGON, AVAILABLE, presence(account, true).toArray());
                }
            }
        }

        void moveBuddy(final Map<Integer, String> body) {
            final String buddy = body.get(7);
            final Set<String> from = account.groups.get(body.get(224));
            final boolean moved = null != from && from.remove(buddy);
            if (moved) {
                account.groups.computeIfAbsent(body.get(264), key -> new LinkedHashSet<>()).add(buddy);
            }
            send(Y7_CHANGE_GROUP, AVAILABLE, 1, account.name, 7, buddy, 224, body.get(224), 264, body.get(264), 66,
                moved ? 0 : 2);
        }

        void renameGroup(final Map<Integer, String> body) {
            final String oldName = body.get(65);
            final String newName = body.get(67);
            if (!account.groups.containsKey(oldName) || account.groups.containsKey(newName)) {
                send(ERRORSERVER, AVAILABLE, 16, "Cannot rename group " + oldName + " to " + newName);
                return;
            }
            final Map<String, Set<String>> renamed = new LinkedHashMap<>();
            for (final Iterator<Map.Entry<String, Set<String>>> i = account.groups.entrySet().iterator(); i.hasNext();) {
                final Map.Entry<String, Set<String>> group = i.next();
                renamed.put(group.getKey().equals(oldName) ? newName : group.getKey(), group.getValue());
            }
            account.groups.clear();
            account.groups.putAll(renamed);
            send(GROUPRENAME, AVAILABLE, 1, account.name, 67, oldName, 65, newName, 66, 0);
        }

        /** 13 = 1 ignores, 2 stops ignoring; a buddy still in a group cannot be ignored (12). */
        void ignore(final Map<Integer, String> body) {
            final String user = body.get(7);
            final boolean ignore = "1".equals(body.get(13));
            final int result;
            if (!accounts.containsKey(user)) {
                result = 3;
            } else if (ignore && null != account.groupOf(user)) {
                result = 12;
            } else if (ignore ? account.ignored.add(user) : account.ignored.remove(user)) {
                result = 0;
            } else {
                result = 2;
            }
            send(IGNORECONTACT, AVAILABLE, 0, user, 1, account.name, 13, body.get(13), 66, result);
        }
    }
}
