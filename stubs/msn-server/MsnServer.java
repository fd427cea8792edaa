/*
 * Stand-in for the MSN Messenger service (its notification server, its switchboards and its
 * Passport login), written for the tests of com.zalrelix.eim.service.msn. It speaks MSNP12 as
 * that client writes it, on 127.0.0.1 only, and keeps everything in memory: accounts with
 * passwords, each account's lists (FL/AL/BL/RL), groups, nick, status, personal message and the
 * MSN object of its display picture; the pictures themselves go client to client through a switchboard.
 *
 *   java stubs/msn-server/MsnServer.java <port|0> [--ping seconds] [email:password:nick ...]
 *        [--contact owner:contact:group ...]
 *
 * Port 0 takes a free port. It prints one line "MSN NS <port> SB <port> LOGIN <url>" and then one
 * line for every command a client sends ("<email> <command line>") and for every session its HTTP
 * gateway (/gateway/gateway.dll on the LOGIN port, also usable as the client's HTTP proxy) opens.
 * A line on its standard input "mail <to> <from-address> <from-name> <subject...>" puts a mail into
 * an account's mailbox; the account hears of it at once if online, and gets its unread count at
 * login.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds every account, login ticket, switchboard key and gateway session in memory, and handles
 * each command inside a lock on the server object, so handlers never run at once. Two accept
 * threads start one Client per socket, one for the notification port and one for the switchboard
 * port. Gateway clients have no socket: each HTTP request's body is fed through the same command
 * loop, and whatever was sent to them is buffered and returned as the reply. A ticket from the
 * login endpoint is good for one USR S, after which the account is online. XFR and CAL store keys
 * in boardsByKey that a switchboard USR or ANS must present before it joins that board's members.
 */
public class MsnServer {
    static final int FL = 1, AL = 2, BL = 4, RL = 8;

    static final class Account {
        final String email, password;
        String nick, status = "FLN", clientId = "0", psm = "", picture = "";
        final Map<String, Integer> lists = new LinkedHashMap<>();   // contact -> list bits
        final Map<String, String> guids = new HashMap<>();          // contact -> contact id
        final Map<String, List<String>> memberOf = new HashMap<>(); // contact -> group ids
        final Map<String, String> groups = new LinkedHashMap<>();   // group id -> name (URL-encoded)
        final Map<String, String> properties = new HashMap<>();     // "id property" -> value
        String privacy = "AL", prompt = "A";
        final List<String[]> mailbox = new ArrayList<>();           // from-address, from-name, subject
        Client ns;

        Account(String email, String password, String nick) {
            this.email = email;
            this.password = password;
            this.nick = nick;
        }

        int bits(String contact) {
            return lists.getOrDefault(contact, 0);
        }

        boolean online() {
            return ns != null && !"FLN".equals(status);
        }

        String guid(String contact) {
            return guids.computeIfAbsent(contact, c -> UUID.randomUUID().toString());
        }

        String contactOf(String guid) {
            for (Map.Entry<String, String> e : guids.entrySet()) {
                if (e.getValue().equals(guid)) return e.getKey();
            }
            return null;
        }
    }

    /** A switchboard: its participants and the keys handed out for it. */
    static final class Board {
        final int id;
        final List<Client> members = new ArrayList<>();
        final Map<String, String> keys = new HashMap<>(); // email -> key

        Board(int id) {
            this.id = id;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> tickets = new HashMap<>();  // ticket -> email
    final Map<String, Board> boardsByKey = new HashMap<>();
    final Map<String, Client> gateway = new HashMap<>();      // HTTP gateway session id -> client
    final AtomicInteger ids = new AtomicInteger(1000);
    int pingSeconds = 50;
    ServerSocket ns, sb;
    HttpServer http;

    public static void main(String[] args) throws IOException {
        MsnServer server = new MsnServer();
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--ping")) {
                server.pingSeconds = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--contact")) {
                String[] c = args[++i].split(":", 3);
                server.befriend(c[0], c[1], c[2]);
            } else {
                String[] a = args[i].split(":", 3);
                server.accounts.put(a[0], new Account(a[0], a[1], a[2]));
            }
        }
        server.start(port);
        System.out.println("MSN NS " + server.ns.getLocalPort() + " SB " + server.sb.getLocalPort() + " LOGIN http://127.0.0.1:"
                + server.http.getAddress().getPort() + "/login2.srf");
        System.out.flush();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] m = line.split(" ", 5);
            if (m.length == 5 && m[0].equals("mail")) server.mail(m[1], m[2], m[3], m[4]);
        }
    }

    /** A new mail: into the mailbox, and a new-mail notice to the account if it is online. */
    synchronized void mail(String to, String fromAddress, String fromName, String subject) {
        Account a = accounts.get(to);
        a.mailbox.add(new String[] { fromAddress, fromName, subject });
        if (a.ns != null) {
            a.ns.hotmail("text/x-msmsgsemailnotification; charset=UTF-8", "From: " + fromName + "\r\nMessage-URL: /cgi-bin/getmsg?msg="
                    + a.mailbox.size() + "\r\nPost-URL: http://127.0.0.1/\r\nSubject: " + subject
                    + "\r\nDest-Folder: ACTIVE\r\nFrom-Addr: " + fromAddress + "\r\nId: " + a.mailbox.size() + "\r\n\r\n");
        }
    }

    /** Puts contact on owner's forward and allow lists (in group, "" for none) and owner on contact's reverse list. */
    synchronized void befriend(String owner, String contact, String group) {
        Account a = accounts.get(owner), b = accounts.get(contact);
        a.lists.merge(contact, FL | AL, (x, y) -> x | y);
        a.guid(contact);
        if (!group.isEmpty()) {
            String gid = null;
            for (Map.Entry<String, String> g : a.groups.entrySet()) {
                if (g.getValue().equals(enc(group))) gid = g.getKey();
            }
            if (gid == null) a.groups.put(gid = UUID.randomUUID().toString(), enc(group));
            a.memberOf.computeIfAbsent(contact, c -> new ArrayList<>()).add(gid);
        }
        b.lists.merge(owner, RL, (x, y) -> x | y);
    }

    void start(int port) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ns = new ServerSocket(port, 50, local);
        sb = new ServerSocket(0, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/login2.srf", exchange -> {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String email = dec(field(auth, "sign-in")), password = dec(field(auth, "pwd"));
            String ticket = null;
            synchronized (this) {
                Account a = accounts.get(email);
                if (a != null && a.password.equals(password)) {
                    ticket = "t=" + UUID.randomUUID() + "&p=" + ids.incrementAndGet();
                    tickets.put(ticket, email);
                }
            }
            if (ticket == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Passport1.4 da-status=failed");
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.getResponseHeaders().add("Authentication-Info", "Passport1.4 da-status=success,from-PP='" + ticket + "'");
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        http.createContext("/gateway/gateway.dll", exchange -> {
            // the HTTP gateway, also reached as a proxy: each POST carries commands, the reply what the server sent
            String query = String.valueOf(exchange.getRequestURI().getRawQuery());
            String id = query.replaceAll(".*SessionID=([^&]*).*", "$1");
            Client client;
            synchronized (this) {
                client = query.contains("Action=open") ? null : gateway.get(id);
                if (client == null && query.contains("Action=open")) {
                    client = new Client(null, query.contains("Server=SB"));
                    id = "S" + ids.incrementAndGet();
                    gateway.put(id, client);
                    System.out.println("gateway " + id + " open " + (client.switchboard ? "SB" : "NS"));
                }
            }
            if (client == null) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            client.consume(exchange.getRequestBody());
            byte[] reply = client.drain();
            exchange.getResponseHeaders().add("Content-Type", "application/x-msn-messenger");
            exchange.getResponseHeaders().add("X-MSN-Messenger", "SessionID=" + id + "; GW-IP=127.0.0.1");
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        accept(ns, false);
        accept(sb, true);
    }

    static String field(String header, String name) {
        Matcher m = Pattern.compile(name + "=([^,]*)").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    void accept(ServerSocket socket, boolean switchboard) {
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Client c = new Client(s, switchboard);
                    new Thread(c::run, "msn-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "msn-accept");
        t.setDaemon(false);
        t.start();
    }

    /** One client connection, to the notification server or to a switchboard. */
    final class Client {
        final Socket socket;
        final boolean switchboard;
        final OutputStream out;
        Account account;
        Board board;
        boolean gone;

        /** A client on a socket, or (socket null) one behind the HTTP gateway, whose output waits for its next request. */
        Client(Socket socket, boolean switchboard) throws IOException {
            this.socket = socket;
            this.switchboard = switchboard;
            this.out = socket == null ? new ByteArrayOutputStream() : socket.getOutputStream();
        }

        void run() {
            try (InputStream in = socket.getInputStream()) {
                consume(in);
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (MsnServer.this) {
                    closed();
                }
            }
        }

        /** Reads and answers commands until the input ends. */
        void consume(InputStream in) throws IOException {
            String line;
            while (!gone && (line = readLine(in)) != null) {
                String[] a = line.split(" ");
                byte[] payload = null;
                if (a[0].equals("MSG") || a[0].equals("UUX") || a[0].equals("UUM") || a[0].equals("QRY")) {
                    payload = in.readNBytes(Integer.parseInt(a[a.length - 1]));
                }
                System.out.println((account == null ? "?" : account.email) + " " + line);
                System.out.flush();
                synchronized (MsnServer.this) {
                    if (switchboard) onSwitchboard(a, payload); else onNotification(a, payload);
                }
            }
        }

        /** What a gateway client was sent since its last request. */
        byte[] drain() {
            synchronized (out) {
                byte[] bytes = ((ByteArrayOutputStream) out).toByteArray();
                ((ByteArrayOutputStream) out).reset();
                return bytes;
            }
        }

        String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b, last = -1;
            while ((b = in.read()) >= 0) {
                if (last == '\r' && b == '\n') {
                    byte[] bytes = buf.toByteArray();
                    return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
                }
                buf.write(b);
                last = b;
            }
            return null;
        }

        void send(String line) {
            send(line, null);
        }

        /** A line; with a payload, its length goes at the end of the line. */
        void send(String line, byte[] payload) {
            try {
                synchronized (out) {
                    out.write(((payload == null ? line : line + " " + payload.length) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    if (payload != null) out.write(payload);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        /** A message of the mail service (MSG Hotmail Hotmail): the content type (and more headers), a body. */
        void hotmail(String type, String body) {
            send("MSG Hotmail Hotmail", ("MIME-Version: 1.0\r\nContent-Type: " + type + "\r\n\r\n" + body)
                    .getBytes(StandardCharsets.UTF_8));
        }

        void close() {
            if (socket == null) {
                if (!gone) {
                    gone = true;
                    closed();
                }
                return;
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        void onNotification(String[] a, byte[] payload) {
            String cmd = a[0], trid = a.length > 1 ? a[1] : "0";
            switch (cmd) {
                case "VER":
                    boolean ok = false;
                    for (int i = 2; i < a.length; i++) ok |= a[i].equals("MSNP12");
                    send(ok ? "VER " + trid + " MSNP12 CVR0" : "VER " + trid + " 0");
                    break;
                case "CVR":
                    send("CVR " + trid + " 8.5.1288 8.5.1288 8.1.0178 http://127.0.0.1/ http://127.0.0.1/");
                    break;
                case "USR":
                    if (a[3].equals("I")) {
                        if (!accounts.containsKey(a[4])) { send("911 " + trid); close(); return; }
                        send("USR " + trid + " TWN S lc=1033,id=507,tw=40,fs=1,ru=http%3A%2F%2Fmessenger%2Emsn%2Ecom,ct=" + System.currentTimeMillis() / 1000 + ",kpp=1,kv=7,ver=2.1.0173.1");
                    } else {
                        String email = tickets.remove(a[4]);
                        if (email == null) { send("911 " + trid); close(); return; }
                        account = accounts.get(email);
                        if (account.ns != null) {
                            account.ns.send("OUT OTH");
                            account.ns.close();
                            account.ns.account = null;
                            account.status = "FLN";
                        }
                        account.ns = this;
                        send("USR " + trid + " OK " + email + " 1 0");
                        hotmail("text/x-msmsgsprofile; charset=UTF-8\r\nLoginTime: " + System.currentTimeMillis() / 1000
                                + "\r\nEmailEnabled: 1\r\nMemberIdHigh: 0\r\nMemberIdLow: 0\r\nlang_preference: 1033\r\nClientIP: "
                                + (socket == null ? "127.0.0.1" : socket.getInetAddress().getHostAddress()) + "\r\nClientPort: "
                                + (socket == null ? 0 : socket.getPort()), "");
                        hotmail("text/x-msmsgsinitialmdatanotification; charset=UTF-8", "Mail-Data: <MD><E><I>" + account.mailbox.size() + "</I><IU>"
                                + account.mailbox.size() + "</IU><O>0</O><OU>0</OU></E></MD>\r\nInbox-URL: /cgi-bin/HoTMaiL\r\n"
                                + "Folders-URL: /cgi-bin/folders\r\nPost-URL: http://127.0.0.1/\r\n\r\n");
                    }
                    break;
                case "SYN":
                    send("SYN " + trid + " 1 1 " + account.lists.size() + " " + account.groups.size());
                    send("GTC " + account.prompt);
                    send("BLP " + account.privacy);
                    send("PRP MFN " + enc(account.nick));
                    for (Map.Entry<String, String> g : account.groups.entrySet()) send("LSG " + g.getValue() + " " + g.getKey());
                    for (Map.Entry<String, Integer> c : account.lists.entrySet()) {
                        Account other = accounts.get(c.getKey());
                        String line = "LST N=" + c.getKey() + " F=" + enc(other == null ? c.getKey() : other.nick)
                                + " C=" + account.guid(c.getKey()) + " " + c.getValue() + " 1";
                        List<String> groups = account.memberOf.get(c.getKey());
                        if (groups != null && !groups.isEmpty()) line += " " + String.join(",", groups);
                        send(line);
                    }
                    break;
                case "CHG":
                    boolean first = "FLN".equals(account.status);
                    account.status = a[2];
                    account.clientId = a.length > 3 ? a[3] : "0";
                    account.picture = a.length > 4 ? " " + a[4] : "";
                    send(String.join(" ", a));
                    if (first) {
                        for (String c : account.lists.keySet()) {
                            Account other = accounts.get(c);
                            if ((account.bits(c) & FL) != 0 && other != null && other.online() && (other.bits(account.email) & BL) == 0) {
                                send("ILN " + trid + " " + other.status + " " + other.email + " " + enc(other.nick) + " " + other.clientId + other.picture);
                                sendPsm(this, other);
                            }
                        }
                    }
                    announce();
                    break;
                case "UUX":
                    Matcher psm = Pattern.compile("<PSM>(.*?)</PSM>", Pattern.DOTALL).matcher(new String(payload, StandardCharsets.UTF_8));
                    account.psm = psm.find() ? psm.group(1) : "";
                    send("UUX " + trid + " 0");
                    for (Account w : watchers(account)) sendPsm(w.ns, account);
                    break;
                case "PRP":
                    account.nick = dec(a[3]);
                    send(String.join(" ", a));
                    announce();
                    break;
                case "PNG":
                    send("QNG " + pingSeconds);
                    break;
                case "QRY":
                    // Any QRY is accepted without checking its payload, and this server never
                    // sends CHL. The real notification server does send CHL challenges, and it
                    // drops a client whose QRY answer is wrong.
                    send("QRY " + trid);
                    break;
                case "XFR": {
                    Board b = new Board(ids.incrementAndGet());
                    String key = b.id + "." + UUID.randomUUID();
                    b.keys.put(account.email, key);
                    boardsByKey.put(key, b);
                    send("XFR " + trid + " SB 127.0.0.1:" + sb.getLocalPort() + " CKI " + key);
                    break;
                }
                case "ADC":
                    addToList(a, trid);
                    break;
                case "REM":
                    removeFromList(a, trid);
                    break;
                case "ADG": {
                    String gid = UUID.randomUUID().toString();
                    account.groups.put(gid, a[2]);
                    send("ADG " + trid + " " + a[2] + " " + gid);
                    break;
                }
                case "RMG":
                    if (account.groups.remove(a[2]) == null) { send("224 " + trid); break; }
                    for (List<String> groups : account.memberOf.values()) groups.remove(a[2]);
                    send("RMG " + trid + " " + a[2]);
                    break;
                case "REG":
                    if (!account.groups.containsKey(a[2])) { send("224 " + trid); break; }
                    account.groups.put(a[2], a[3]);
                    send("REG " + trid + " " + a[2] + " " + a[3]);
                    break;
                case "SBP":
                    account.properties.put(a[2] + " " + a[3], a[4]);
                    send(String.join(" ", a));
                    break;
                case "BLP":
                    account.privacy = a[2];
                    send(String.join(" ", a));
                    break;
                case "GTC":
                    account.prompt = a[2];
                    send(String.join(" ", a));
                    break;
                case "UUM":
                    break;
                case "OUT":
                    close();
                    break;
                default:
                    send("200 " + trid);
            }
        }

        /** ADC list N=address [F=name]: onto a list; ADC FL C=id group: into a group. */
        void addToList(String[] a, String trid) {
            int bit = bit(a[2]);
            String target = null, name = null;
            for (int i = 3; i < a.length; i++) {
                if (a[i].startsWith("N=")) target = a[i].substring(2);
                else if (a[i].startsWith("F=")) name = a[i].substring(2);
                else if (a[i].startsWith("C=")) target = account.contactOf(a[i].substring(2));
            }
            if (target == null) { send("208 " + trid); return; }
            boolean grouping = a[3].startsWith("C=");
            if (grouping) {
                String gid = a[4];
                if (!account.groups.containsKey(gid)) { send("224 " + trid); return; }
                account.memberOf.computeIfAbsent(target, c -> new ArrayList<>()).add(gid);
                send("ADC " + trid + " FL C=" + account.guid(target) + " " + gid);
                return;
            }
            account.lists.merge(target, bit, (x, y) -> x | y);
            Account other = accounts.get(target);
            if (bit == FL) {
                send("ADC " + trid + " FL N=" + target + " F=" + (name != null ? name : target) + " C=" + account.guid(target));
                if (other != null && (other.bits(account.email) & RL) == 0) {
                    other.lists.merge(account.email, RL, (x, y) -> x | y);
                    if (other.ns != null) other.ns.send("ADC 0 RL N=" + account.email + " F=" + enc(account.nick));
                }
                if (other != null && other.online() && (other.bits(account.email) & BL) == 0) {
                    send("NLN " + other.status + " " + other.email + " " + enc(other.nick) + " " + other.clientId + other.picture);
                }
            } else {
                send("ADC " + trid + " " + a[2] + " N=" + target);
                if (bit == BL && other != null && other.online() && (account.bits(target) & FL) != 0) {
                    // nothing changes for the blocker; the blocked one sees the blocker go offline
                    if (other.bits(account.email) != 0 && account.online()) other.ns.send("FLN " + account.email);
                }
            }
        }

        /** REM FL id [group], REM AL|BL address. */
        void removeFromList(String[] a, String trid) {
            int bit = bit(a[2]);
            String target = bit == FL ? account.contactOf(a[3]) : a[3];
            if (target == null || (account.bits(target) & bit) == 0) { send("216 " + trid); return; }
            if (bit == FL && a.length > 4) {
                List<String> groups = account.memberOf.get(target);
                if (groups != null) groups.remove(a[4]);
                send("REM " + trid + " FL " + a[3] + " " + a[4]);
                return;
            }
            account.lists.put(target, account.bits(target) & ~bit);
            Account other = accounts.get(target);
            send("REM " + trid + " " + a[2] + " " + a[3]);
            if (bit == FL) {
                account.memberOf.remove(target);
                if (other != null) {
                    other.lists.put(account.email, other.bits(account.email) & ~RL);
                    if (other.ns != null) other.ns.send("REM 0 RL " + account.email);
                }
            }
            if (bit == BL && other != null && other.online() && account.online() && (other.bits(account.email) & FL) != 0) {
                other.ns.send("NLN " + account.status + " " + account.email + " " + enc(account.nick) + " " + account.clientId + account.picture);
            }
        }

        int bit(String list) {
            switch (list) {
                case "FL": return FL;
                case "AL": return AL;
                case "BL": return BL;
                default: return RL;
            }
        }

        /** Tells those who have this account on their forward list its presence. */
        void announce() {
            if (!account.online()) return;
            for (Account w : watchers(account)) {
                if ("HDN".equals(account.status)) w.ns.send("FLN " + account.email);
                else w.ns.send("NLN " + account.status + " " + account.email + " " + enc(account.nick) + " " + account.clientId + account.picture);
            }
        }

        void sendPsm(Client to, Account about) {
            to.send("UBX " + about.email, ("<Data><PSM>" + about.psm + "</PSM><CurrentMedia></CurrentMedia></Data>").getBytes(StandardCharsets.UTF_8));
        }

        void onSwitchboard(String[] a, byte[] payload) {
            String cmd = a[0], trid = a.length > 1 ? a[1] : "0";
            switch (cmd) {
                case "USR":
                case "ANS": {
                    Board b = boardsByKey.get(a[3]);
                    account = accounts.get(a[2]);
                    if (b == null || account == null || !a[3].equals(b.keys.get(account.email))) { send("911 " + trid); close(); return; }
                    board = b;
                    if (cmd.equals("USR")) {
                        send("USR " + trid + " OK " + account.email + " " + enc(account.nick));
                    } else {
                        int i = 1;
                        for (Client m : b.members) {
                            send("IRO " + trid + " " + i++ + " " + b.members.size() + " " + m.account.email + " " + enc(m.account.nick));
                        }
                        send("ANS " + trid + " OK");
                        for (Client m : b.members) m.send("JOI " + account.email + " " + enc(account.nick));
                    }
                    b.members.add(this);
                    break;
                }
                case "CAL": {
                    Account callee = accounts.get(a[2]);
                    if (callee == null || !callee.online() || (callee.bits(account.email) & BL) != 0) { send("217 " + trid); return; }
                    String key = board.id + "." + UUID.randomUUID();
                    board.keys.put(callee.email, key);
                    boardsByKey.put(key, board);
                    send("CAL " + trid + " RINGING " + board.id);
                    callee.ns.send("RNG " + board.id + " 127.0.0.1:" + sb.getLocalPort() + " CKI " + key + " " + account.email + " " + enc(account.nick));
                    break;
                }
                case "MSG":
                    for (Client m : board.members) {
                        if (m != this) m.send("MSG " + account.email + " " + enc(account.nick), payload);
                    }
                    if (a[2].equals("A") || a[2].equals("D")) send("ACK " + trid);
                    break;
                case "OUT":
                    close();
                    break;
                default:
                    send("200 " + trid);
            }
        }

        void closed() {
            if (board != null && board.members.remove(this)) {
                for (Client m : board.members) m.send("BYE " + account.email);
            }
            if (!switchboard && account != null && account.ns == this) {
                account.ns = null;
                account.status = "FLN";
                for (Account w : watchers(account)) w.ns.send("FLN " + account.email);
            }
        }
    }

    /** The online accounts that have this one on their forward list and are not blocked by it. */
    List<Account> watchers(Account account) {
        List<Account> out = new ArrayList<>();
        for (Account w : accounts.values()) {
            if (w != account && w.ns != null && (w.bits(account.email) & FL) != 0 && (account.bits(w.email) & BL) == 0) out.add(w);
        }
        return out;
    }
}
