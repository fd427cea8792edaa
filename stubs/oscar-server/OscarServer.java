/*
 * Stand-in for the AIM/ICQ (OSCAR) servers, for tests and tries on this machine only: a FLAP/SNAC
 * auth server and a BOS server on 127.0.0.1 (which also serves the families it hands out by
 * service redirect: icons 0x10, account admin 7), with accounts, passwords, login cookies,
 * sessions, ICQ profiles and icons kept in memory. Plain Java 17, JDK only; start it with
 *
 *   java stubs/oscar-server/OscarServer.java PORT [NAME:PASSWORD[:auth][:nick=NICK] ...]
 *
 * PORT 0 takes a free port. It prints "auth PORT", "bos PORT" and "http PORT" (the HTTP proxy that
 * serves the ICQ HTTP gateway, and POST /mail?to=NAME&from=SENDER&subject=SUBJECT that puts a mail
 * into an account's mailbox), then "ready"; later "address NAME IP" each time an account
 * publishes its local address. Each NAME:PASSWORD adds an account; the name keeps
 * its format ("Alice Smith") and logs in by its normalized form ("alicesmith") too; ":auth" marks
 * an account that must authorize being added to a stored list, ":nick=NICK" the nick of an ICQ
 * account's info.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OscarServer
{
    static final int CH_LOGIN = 1, CH_SNAC = 2, CH_ERROR = 3, CH_CLOSE = 4;

    /** Failed logins of one account within RATE_WINDOW_MS after which the server refuses it (0x18). */
    static final int RATE_LIMIT = 3;
    static final long RATE_WINDOW_MS = 60000;

    static final byte[] ROAST = { (byte) 0xf3, 0x26, (byte) 0x81, (byte) 0xc4, 0x39, (byte) 0x86, (byte) 0xdb, (byte) 0x92,
        0x71, (byte) 0xa3, (byte) 0xb9, (byte) 0xe6, 0x53, 0x7a, (byte) 0x95, 0x7c };

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Cookie> cookies = new ConcurrentHashMap<>();
    final Map<String, Bos> sessions = new ConcurrentHashMap<>();
    final Map<String, List<Long>> failures = new ConcurrentHashMap<>();
    final Map<String, byte[]> authKeys = new ConcurrentHashMap<>();
    /** The SNAC families BOS serves, each with its handler; later families add theirs here. */
    final Map<Integer, Family> families = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    ServerSocket auth;
    ServerSocket bos;
    HttpGateway http;
    final ChatFamily chat = new ChatFamily();

    static final class Account
    {
        /** The name as shown; the admin service (family 7) may change its case and spaces. */
        volatile String formatted;
        final String password;
        /** The stored list (SSI): group, buddy, permit, deny and privacy items, in order. */
        final List<Item> items = new ArrayList<>();
        /** The address the client published with 01/1E TLV 0x0C, or null. */
        volatile byte[] localAddress;
        volatile long status;
        /** The nick of the account's ICQ info, or null. */
        volatile String nick;
        /** The other fields of the account's ICQ info, as the client's updates (15/02 0x0C3A) tagged them. */
        final Map<Integer, byte[]> profile = new ConcurrentHashMap<>();
        /** Others add the account to their list only after asking it (SSI status 0x0E). */
        volatile boolean requiresAuthorization;
        /** The available message item the client set (01/1E TLV 0x1D), or null. */
        volatile byte[] availableMessage;
        /** The icons the account uploaded (family 0x10), by the hex digits of their MD5 hash. */
        final Map<String, byte[]> icons = new ConcurrentHashMap<>();
        /** The away message (02/04 TLV 4), or null when the account is not away. */
        volatile byte[] awayMessage;
        /** Since when the account is idle (01/11, in ms), or 0. */
        volatile long idleSince;
        /** Messages (04/07 bodies) stored while the account was offline, and its mailbox (sender, subject). */
        final List<byte[]> offlineMessages = new ArrayList<>();
        final List<String[]> mailbox = new ArrayList<>();
        /** The connections of the mail-check service (0x18) that activated the account's mail alerts. */
        final List<Bos> mailLinks = new java.util.concurrent.CopyOnWriteArrayList<>();

        Account(String formatted, String password)
        {
            this.formatted = formatted;
            this.password = password;
        }
    }

    /** An item of the stored list. */
    record Item(String name, int groupId, int itemId, int type, byte[] data)
    {
        static Item parse(byte[] b, int at)
        {
            int nameLength = u16(b, at);
            String name = new String(b, at + 2, nameLength, StandardCharsets.UTF_8);
            int p = at + 2 + nameLength;
            int dataLength = u16(b, p + 6);
            return new Item(name, u16(b, p), u16(b, p + 2), u16(b, p + 4), Arrays.copyOfRange(b, p + 8, p + 8 + dataLength));
        }

        int length()
        {
            return 10 + name.getBytes(StandardCharsets.UTF_8).length + data.length;
        }

        byte[] bytes()
        {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            return new Bytes().u16(n.length).raw(n).u16(groupId).u16(itemId).u16(type).u16(data.length).raw(data).toArray();
        }

        boolean sameSlot(Item other)
        {
            return type == other.type && groupId == other.groupId && itemId == other.itemId;
        }
    }

    /** A login cookie: the account it was issued to and the families the connection serves (null: all). */
    record Cookie(Account account, int[] families) { }

    /** Handles the SNACs of one family on a BOS session. */
    interface Family
    {
        int version();

        void handle(Bos session, Snac snac) throws IOException;
    }

    record Snac(int family, int subtype, int flags, long requestId, byte[] body) { }

    public static void main(String[] args) throws Exception
    {
        OscarServer server = new OscarServer();
        for (int i = 1; i < args.length; i++)
        {
            String[] parts = args[i].split(":");
            server.addAccount(parts[0], parts[1]);
            Account account = server.accounts.get(normalize(parts[0]));
            for (int p = 2; p < parts.length; p++)
            {
                if (parts[p].equals("auth")) account.requiresAuthorization = true;
                if (parts[p].startsWith("nick=")) account.nick = parts[p].substring(5);
            }
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("auth " + server.auth.getLocalPort());
        System.out.println("bos " + server.bos.getLocalPort());
        System.out.println("http " + server.http.getPort());
        System.out.println("ready");
        System.out.flush();
        Thread.currentThread().join();
    }

    static String normalize(String name)
    {
        return name.replace(" ", "").toLowerCase(Locale.US);
    }

    void addAccount(String formatted, String password)
    {
        accounts.put(normalize(formatted), new Account(formatted, password));
    }

    void start(int port) throws IOException
    {
        families.put(0x01, new GenericFamily());
        for (int family : new int[] { 0x03, 0x09 }) families.put(family, new SilentFamily());
        families.put(0x02, new LocationFamily());
        families.put(0x18, new MailFamily());
        families.put(0x15, new MetaFamily());
        families.put(0x04, new IcbmFamily());
        families.put(0x13, new SsiFamily());
        families.put(0x07, new AdminFamily());
        families.put(0x10, new IconFamily());
        families.put(0x0d, chat);
        families.put(0x0e, chat);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        auth = new ServerSocket(port, 50, loopback);
        bos = new ServerSocket(0, 50, loopback);
        http = new HttpGateway(this);
        accept(auth, false);
        accept(bos, true);
    }

    private void accept(ServerSocket server, boolean isBos)
    {
        Thread thread = new Thread(() -> {
            while (true)
            {
                try
                {
                    Socket socket = server.accept();
                    serve(socket.getInputStream(), socket.getOutputStream(), socket, isBos);
                }
                catch (IOException e)
                {
                    return;
                }
            }
        }, isBos ? "bos" : "auth");
        thread.setDaemon(true);
        thread.start();
    }

    /** Serves one FLAP link (a socket, or a tunnel of the HTTP gateway) on a thread of its own. */
    void serve(InputStream in, OutputStream out, AutoCloseable link, boolean isBos)
    {
        Thread thread = new Thread(() -> {
            Flap flap = new Flap(in, out, link);
            try
            {
                if (isBos) new Bos(this, flap).run();
                else new Auth(flap).run();
            }
            catch (IOException e)
            {
                // the client went away
            }
            finally
            {
                flap.close();
            }
        }, isBos ? "bos-session" : "auth-session");
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------------------------------------
    // FLAP framing and byte helpers

    static final class Flap
    {
        final DataInputStream in;
        final OutputStream out;
        final AutoCloseable link;
        int sequence = new SecureRandom().nextInt(0x8000);

        Flap(InputStream in, OutputStream out, AutoCloseable link)
        {
            this.in = new DataInputStream(in);
            this.out = out;
            this.link = link;
        }

        /** Channel in [0], payload in [1]. */
        Object[] read() throws IOException
        {
            int start = in.read();
            if (start < 0) throw new EOFException();
            if (start != '*') throw new IOException("bad FLAP start " + start);
            int channel = in.readUnsignedByte();
            in.readUnsignedShort();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            return new Object[] { channel, payload };
        }

        synchronized void send(int channel, byte[] payload) throws IOException
        {
            Bytes frame = new Bytes().u8('*').u8(channel).u16(sequence++ & 0xffff).u16(payload.length).raw(payload);
            out.write(frame.toArray());
            out.flush();
        }

        void sendSnac(int family, int subtype, long requestId, byte[] body) throws IOException
        {
            send(CH_SNAC, new Bytes().u16(family).u16(subtype).u16(0).u32(requestId).raw(body).toArray());
        }

        void close()
        {
            try
            {
                link.close();
            }
            catch (Exception e)
            {
                // already closed
            }
        }
    }

    static final class Bytes
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) { out.write(v); return this; }

        Bytes u16(int v) { out.write(v >> 8); out.write(v); return this; }

        Bytes u32(long v) { u16((int) (v >> 16)); return u16((int) v); }

        Bytes raw(byte[] b) { out.write(b, 0, b.length); return this; }

        Bytes tlv(int type, byte[] value) { return u16(type).u16(value.length).raw(value); }

        Bytes tlv(int type, String value) { return tlv(type, value.getBytes(StandardCharsets.US_ASCII)); }

        Bytes tlv16(int type, int value) { return u16(type).u16(2).u16(value); }

        Bytes tlv32(int type, long value) { return u16(type).u16(4).u32(value); }

        byte[] toArray() { return out.toByteArray(); }
    }

    static int u16(byte[] b, int at)
    {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    static long u32(byte[] b, int at)
    {
        return ((long) u16(b, at) << 16) | u16(b, at + 2);
    }

    /** The TLVs from the offset to the end, by type (the first of each type). */
    static Map<Integer, byte[]> tlvs(byte[] b, int at)
    {
        Map<Integer, byte[]> map = new HashMap<>();
        while (at + 4 <= b.length)
        {
            int type = u16(b, at);
            int len = u16(b, at + 2);
            if (at + 4 + len > b.length) break;
            map.putIfAbsent(type, Arrays.copyOfRange(b, at + 4, at + 4 + len));
            at += 4 + len;
        }
        return map;
    }

    static String ascii(byte[] b)
    {
        return b == null ? null : new String(b, StandardCharsets.US_ASCII);
    }

    static Snac parseSnac(byte[] payload)
    {
        return new Snac(u16(payload, 0), u16(payload, 2), u16(payload, 4), u32(payload, 6), Arrays.copyOfRange(payload, 10, payload.length));
    }

    // ---------------------------------------------------------------------------------------------
    // the auth server

    /** The error code for a login of the name with the proof, or 0 when it is good. */
    int check(String name, java.util.function.Predicate<Account> passwordOk)
    {
        String key = normalize(name);
        List<Long> failed = failures.computeIfAbsent(key, k -> new ArrayList<>());
        synchronized (failed)
        {
            long now = System.currentTimeMillis();
            failed.removeIf(t -> now - t > RATE_WINDOW_MS);
            if (failed.size() >= RATE_LIMIT) return 0x18;
            Account account = accounts.get(key);
            if (account == null) return 0x08;
            if (!passwordOk.test(account))
            {
                failed.add(now);
                return 0x05;
            }
            return 0;
        }
    }

    /** The TLVs of a login answer: the BOS address and a fresh cookie, or the error. */
    byte[] answer(String name, int error, int[] families) throws IOException
    {
        Bytes reply = new Bytes().tlv(0x01, name);
        if (error != 0)
        {
            return reply.tlv16(0x08, error).tlv(0x04, "http://127.0.0.1/error?code=" + error).toArray();
        }
        Account account = accounts.get(normalize(name));
        byte[] cookie = new byte[256];
        random.nextBytes(cookie);
        cookies.put(Arrays.toString(cookie), new Cookie(account, families));
        return reply.tlv(0x05, "127.0.0.1:" + bos.getLocalPort()).tlv(0x06, cookie).toArray();
    }

    final class Auth
    {
        final Flap flap;

        Auth(Flap flap)
        {
            this.flap = flap;
        }

        void run() throws IOException
        {
            flap.send(CH_LOGIN, new byte[] { 0, 0, 0, 1 });
            Object[] hello = flap.read();
            Map<Integer, byte[]> hellos = tlvs((byte[]) hello[1], 4);
            if (hellos.containsKey(0x01) && hellos.containsKey(0x02))
            {
                // ICQ: the channel-1 login with the roasted password, answered on channel 4.
                String uin = ascii(hellos.get(0x01));
                byte[] roasted = hellos.get(0x02);
                int error = check(uin, account -> Arrays.equals(roast(account.password), roasted));
                flap.send(CH_CLOSE, answer(error == 0 ? accounts.get(normalize(uin)).formatted : uin, error, null));
                return;
            }
            while (true)
            {
                Object[] frame = flap.read();
                if ((Integer) frame[0] != CH_SNAC) return;
                Snac snac = parseSnac((byte[]) frame[1]);
                Map<Integer, byte[]> t = tlvs(snac.body(), 0);
                String name = ascii(t.get(0x01));
                if (snac.family() == 0x17 && snac.subtype() == 0x06)
                {
                    byte[] key = new byte[16];
                    random.nextBytes(key);
                    String keyText = String.format("%032x", new java.math.BigInteger(1, key));
                    authKeys.put(normalize(name), keyText.getBytes(StandardCharsets.US_ASCII));
                    byte[] k = authKeys.get(normalize(name));
                    flap.sendSnac(0x17, 0x07, snac.requestId(), new Bytes().u16(k.length).raw(k).toArray());
                }
                else if (snac.family() == 0x17 && snac.subtype() == 0x02)
                {
                    byte[] key = authKeys.remove(normalize(name));
                    byte[] proof = t.get(0x25);
                    int error = check(name, account -> key != null && proof != null && Arrays.equals(md5Login(key, account.password), proof));
                    Account account = accounts.get(normalize(name));
                    flap.sendSnac(0x17, 0x03, snac.requestId(), answer(error == 0 ? account.formatted : name, error, null));
                    return;
                }
            }
        }
    }

    static byte[] roast(String password)
    {
        byte[] bytes = password.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) bytes[i] ^= ROAST[i % ROAST.length];
        return bytes;
    }

    static byte[] md5Login(byte[] key, String password)
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] passwordHash = md5.digest(password.getBytes(StandardCharsets.US_ASCII));
            md5.update(key);
            md5.update(passwordHash);
            md5.update("AOL Instant Messenger (SM)".getBytes(StandardCharsets.US_ASCII));
            return md5.digest();
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // BOS

    static final class Bos
    {
        final OscarServer server;
        final Flap flap;
        Account account;
        int[] served;
        /** The chat room a chat connection (0x0E) is in, or null. */
        ChatFamily.Room chatRoom;
        volatile boolean online;
        /** The stored list is activated (13/07): from then on the session is told of its buddies. */
        volatile boolean activated;
        final long signOn = System.currentTimeMillis() / 1000;

        Bos(OscarServer server, Flap flap)
        {
            this.server = server;
            this.flap = flap;
        }

        void run() throws IOException
        {
            flap.send(CH_LOGIN, new byte[] { 0, 0, 0, 1 });
            Object[] hello = flap.read();
            byte[] cookieBytes = tlvs((byte[]) hello[1], 4).get(0x06);
            Cookie cookie = cookieBytes == null ? null : server.cookies.remove(Arrays.toString(cookieBytes));
            if (cookie == null)
            {
                flap.send(CH_CLOSE, new Bytes().tlv16(0x09, 0x04).toArray());
                return;
            }
            account = cookie.account();
            served = cookie.families();
            chatRoom = server.chat.byCookie.remove(Arrays.toString(cookieBytes));
            String key = normalize(account.formatted);
            if (served == null)
            {
                // A second login of the account ends the first: "logged in elsewhere" (code 1).
                Bos earlier = server.sessions.put(key, this);
                if (earlier != null) earlier.kick(0x01);
            }
            Bytes families = new Bytes();
            for (int family : server.families.keySet())
            {
                if (serves(family)) families.u16(family);
            }
            flap.sendSnac(0x01, 0x03, 0, families.toArray());
            try
            {
                while (true)
                {
                    Object[] frame = flap.read();
                    int channel = (Integer) frame[0];
                    if (channel == CH_CLOSE) return;
                    if (channel != CH_SNAC) continue;
                    Snac snac = parseSnac((byte[]) frame[1]);
                    Family family = server.families.get(snac.family());
                    if (family == null || !serves(snac.family()))
                    {
                        flap.sendSnac(snac.family(), 0x01, snac.requestId(), new Bytes().u16(0x06).toArray());
                    }
                    else
                    {
                        family.handle(this, snac);
                    }
                }
            }
            finally
            {
                if (chatRoom != null) server.chat.leave(this);
                account.mailLinks.remove(this);
                if (served == null && server.sessions.remove(key, this) && online)
                {
                    online = false;
                    server.presence(this, false);
                }
            }
        }

        boolean serves(int family)
        {
            if (served == null) return family != 0x18;
            if (family == 0x01) return true;
            for (int f : served) if (f == family) return true;
            return false;
        }

        void kick(int code)
        {
            try
            {
                flap.send(CH_CLOSE, new Bytes().tlv16(0x09, code).tlv(0x0b, "http://127.0.0.1/kicked").toArray());
            }
            catch (IOException e)
            {
                // gone already
            }
            flap.close();
        }

        /** Online and not invisible (status flag 0x100). */
        boolean visible()
        {
            return online && (account.status & 0x100) == 0;
        }

        /** The user info block of the account (01/0F, 03/0B): class, online since, status, address, available message. */
        byte[] userInfo()
        {
            byte[] name = account.formatted.getBytes(StandardCharsets.US_ASCII);
            Bytes tlv = new Bytes().tlv16(0x01, account.awayMessage != null ? 0x0030 : 0x0010).tlv32(0x03, signOn).tlv32(0x06, account.status).tlv(0x0a, new byte[] { 127, 0, 0, 1 });
            int count = 4;
            if (account.idleSince != 0)
            {
                tlv.tlv16(0x04, (int) ((System.currentTimeMillis() - account.idleSince + 59999) / 60000));
                count++;
            }
            byte[] extended = new Bytes().raw(iconItem()).raw(account.availableMessage == null ? new byte[0] : account.availableMessage).toArray();
            if (extended.length > 0)
            {
                tlv.tlv(0x1d, extended);
                count++;
            }
            return new Bytes().u8(name.length).raw(name).u16(0).u16(count).raw(tlv.toArray()).toArray();
        }

        /** The icon item of TLV 0x1D (type 1, then flags, length and hash) from the stored list's last icon item (type 0x14, TLV 0xD5). */
        byte[] iconItem()
        {
            byte[] hash = null;
            synchronized (account.items)
            {
                for (Item item : account.items) if (item.type() == 0x14) hash = tlvs(item.data(), 0).get(0xd5);
            }
            return hash == null ? new byte[0] : new Bytes().u16(1).raw(hash).toArray();
        }

        /**
         * True when the account's privacy mode (item type 4, TLV 0xCA) lets the sender reach it:
         * 1 all, 2 none, 3 only permitted (type 2), 4 all but denied (type 3), 5 only listed buddies.
         */
        boolean accepts(Account sender)
        {
            int mode = 1;
            boolean denied = false, permitted = false;
            synchronized (account.items)
            {
                for (Item item : account.items)
                {
                    boolean names = normalize(item.name()).equals(normalize(sender.formatted));
                    if (item.type() == 4 && tlvs(item.data(), 0).containsKey(0xca)) mode = tlvs(item.data(), 0).get(0xca)[0];
                    if (item.type() == 3 && names) denied = true;
                    if (item.type() == 2 && names) permitted = true;
                }
            }
            switch (mode)
            {
                case 2: return false;
                case 3: return permitted;
                case 4: return !denied;
                case 5: return lists(sender);
                default: return true;
            }
        }

        /** True when the account's stored list holds the buddy. */
        boolean lists(Account buddy)
        {
            synchronized (account.items)
            {
                for (Item item : account.items)
                {
                    if (item.type() == 0 && normalize(item.name()).equals(normalize(buddy.formatted))) return true;
                }
            }
            return false;
        }
    }

    /**
     * Tells the online sessions that list the session's account that it came online (03/0B) or
     * went offline (03/0C); a session coming online also learns of its online buddies once its
     * stored list is activated.
     */
    void presence(Bos session, boolean online)
    {
        boolean shown = online && session.visible();
        for (Bos other : sessions.values())
        {
            if (other == session || !other.online) continue;
            try
            {
                if (other.lists(session.account))
                {
                    other.flap.sendSnac(0x03, shown ? 0x0b : 0x0c, 0, shown ? session.userInfo() : offlineInfo(session.account));
                }
                if (online && session.activated && session.lists(other.account) && other.visible()) session.flap.sendSnac(0x03, 0x0b, 0, other.userInfo());
            }
            catch (IOException e)
            {
                // that session is going away
            }
        }
    }

    static byte[] offlineInfo(Account account)
    {
        byte[] name = account.formatted.getBytes(StandardCharsets.US_ASCII);
        return new Bytes().u8(name.length).raw(name).u16(0).u16(0).toArray();
    }

    /** Family 1: versions, rates, own info, extended status, service redirects. */
    final class GenericFamily implements Family
    {
        public int version()
        {
            return 4;
        }

        public void handle(Bos session, Snac snac) throws IOException
        {
            switch (snac.subtype())
            {
                case 0x17:
                {
                    // The versions the server runs, for the families the client asked about.
                    Bytes versions = new Bytes();
                    for (int i = 0; i + 3 < snac.body().length; i += 4)
                    {
                        Family family = families.get(u16(snac.body(), i));
                        if (family != null) versions.u16(u16(snac.body(), i)).u16(family.version());
                    }
                    session.flap.sendSnac(0x01, 0x18, snac.requestId(), versions.toArray());
                    break;
                }
                case 0x06:
                {
                    // One rate class with every served family's subtypes in it.
                    Bytes rates = new Bytes().u16(1).u16(1).u32(80).u32(2500).u32(2000).u32(1500).u32(800).u32(3000).u32(6000).u32(0).u8(0);
                    Bytes members = new Bytes();
                    int count = 0;
                    for (int family : families.keySet())
                    {
                        for (int subtype = 1; subtype <= 0x21; subtype++, count++) members.u16(family).u16(subtype);
                    }
                    rates.u16(1).u16(count).raw(members.toArray());
                    session.flap.sendSnac(0x01, 0x07, snac.requestId(), rates.toArray());
                    break;
                }
                case 0x0e:
                    session.flap.sendSnac(0x01, 0x0f, snac.requestId(), session.userInfo());
                    break;
                case 0x1e:
                {
                    Map<Integer, byte[]> t = tlvs(snac.body(), 0);
                    if (t.containsKey(0x06)) session.account.status = u32(t.get(0x06), 0);
                    if (t.containsKey(0x1d)) session.account.availableMessage = t.get(0x1d);
                    if (t.containsKey(0x0c))
                    {
                        session.account.localAddress = t.get(0x0c);
                        byte[] ip = session.account.localAddress;
                        System.out.println("address " + session.account.formatted + " " + (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff));
                        System.out.flush();
                    }
                    session.flap.sendSnac(0x01, 0x0f, snac.requestId(), session.userInfo());
                    if (session.online) presence(session, true);
                    break;
                }
                case 0x04:
                {
                    // Service redirect: a cookie for a connection that serves the asked family.
                    int family = u16(snac.body(), 0);
                    if (!families.containsKey(family))
                    {
                        session.flap.sendSnac(0x01, 0x01, snac.requestId(), new Bytes().u16(0x05).toArray());
                        break;
                    }
                    Map<Integer, byte[]> answer = tlvs(answer(session.account.formatted, 0, new int[] { family }), 0);
                    if (family == 0x0e) chat.bind(answer.get(0x06), snac.body());
                    session.flap.sendSnac(0x01, 0x05, snac.requestId(),
                        new Bytes().tlv16(0x0d, family).tlv(0x05, answer.get(0x05)).tlv(0x06, answer.get(0x06)).toArray());
                    break;
                }
                case 0x02:
                    // Client ready: the session is online; the sessions that list it learn of it, and it of
                    // them once its list is activated (a redirected connection, serving some families only,
                    // is no presence).
                    if (session.chatRoom != null)
                    {
                        chat.join(session);
                        break;
                    }
                    session.online = true;
                    if (session.served == null) presence(session, true);
                    break;
                case 0x11:
                {
                    // Idle for the given seconds (0: active again), shown to the buddies.
                    long seconds = u32(snac.body(), 0);
                    session.account.idleSince = seconds == 0 ? 0 : System.currentTimeMillis() - seconds * 1000;
                    if (session.online) presence(session, true);
                    break;
                }
                default:
                    // 01/08 rate ack: nothing to answer
                    break;
            }
        }
    }

    /**
     * Family 0x13, the stored list: the list (13/04 -> 13/06) from the account's items, and add,
     * modify and delete (13/08, 09, 0A) answered with a status per item (13/0E: 0 done, 2 not
     * found, 0x0A already there, 0x0E the buddy must authorize first); authorization requests and
     * answers (13/18, 13/1A) relayed to the other user (13/19, 13/1B).
     */
    static final class SsiFamily implements Family
    {
        public int version()
        {
            return 4;
        }

        public void handle(Bos session, Snac snac) throws IOException
        {
            List<Item> items = session.account.items;
            switch (snac.subtype())
            {
                case 0x02:
                    session.flap.sendSnac(0x13, 0x03, snac.requestId(), new Bytes().tlv(0x04, new byte[20]).toArray());
                    break;
                case 0x04:
                case 0x05:
                {
                    Bytes list = new Bytes().u8(0);
                    synchronized (items)
                    {
                        list.u16(items.size());
                        for (Item item : items) list.raw(item.bytes());
                    }
                    session.flap.sendSnac(0x13, 0x06, snac.requestId(), list.u32(System.currentTimeMillis() / 1000).toArray());
                    break;
                }
                case 0x07:
                    // Activate: the list is in place, so the session learns of its online buddies.
                    session.activated = true;
                    for (Bos other : session.server.sessions.values())
                    {
                        if (other != session && other.visible() && session.lists(other.account)) session.flap.sendSnac(0x03, 0x0b, 0, other.userInfo());
                    }
                    break;
                case 0x08:
                case 0x09:
                case 0x0a:
                {
                    Bytes status = new Bytes();
                    List<Bos> added = new ArrayList<>();
                    byte[] b = snac.body();
                    boolean icon = false;
                    for (int at = 0; at + 10 <= b.length;)
                    {
                        Item item = Item.parse(b, at);
                        at += item.length();
                        icon |= item.type() == 0x14;
                        synchronized (items)
                        {
                            Item stored = null;
                            for (Item i : items) if (i.sameSlot(item)) stored = i;
                            Account listed = item.type() == 0 ? session.server.accounts.get(normalize(item.name())) : null;
                            if (snac.subtype() == 0x08 && listed != null && listed.requiresAuthorization && !tlvs(item.data(), 0).containsKey(0x66))
                            {
                                status.u16(0x0e);
                            }
                            else if (snac.subtype() == 0x08)
                            {
                                if (stored != null) status.u16(0x0a);
                                else
                                {
                                    items.add(item);
                                    status.u16(0);
                                    Bos buddy = item.type() == 0 ? session.server.sessions.get(normalize(item.name())) : null;
                                    if (buddy != null && buddy.visible()) added.add(buddy);
                                }
                            }
                            else if (stored == null) status.u16(0x02);
                            else
                            {
                                items.set(items.indexOf(stored), item);
                                if (snac.subtype() == 0x0a) items.remove(item);
                                status.u16(0);
                            }
                        }
                    }
                    session.flap.sendSnac(0x13, 0x0e, snac.requestId(), status.toArray());
                    // An added buddy's presence follows the acknowledgement, when the client lists him.
                    for (Bos buddy : added) session.flap.sendSnac(0x03, 0x0b, 0, buddy.userInfo());
                    if (icon)
                    {
                        // A new icon hash reaches the account (01/0F) and its buddies (03/0B).
                        session.flap.sendSnac(0x01, 0x0f, 0, session.userInfo());
                        session.server.presence(session, true);
                    }
                    break;
                }
                case 0x18:
                case 0x1a:
                {
                    // An authorization request (to 13/19) or answer (to 13/1B), relayed to the named user.
                    byte[] b = snac.body();
                    String to = new String(b, 1, b[0] & 0xff, StandardCharsets.US_ASCII);
                    Bos target = session.server.sessions.get(normalize(to));
                    if (target != null && target.online)
                    {
                        byte[] from = session.account.formatted.getBytes(StandardCharsets.US_ASCII);
                        byte[] rest = Arrays.copyOfRange(b, 1 + (b[0] & 0xff), b.length);
                        target.flap.sendSnac(0x13, snac.subtype() + 1, 0, new Bytes().u8(from.length).raw(from).raw(rest).toArray());
                    }
                    break;
                }
                default:
                    // 13/11-12 edit start and end: nothing to answer
                    break;
            }
        }
    }

    /**
     * Family 4, messages: a message on any channel (04/06; 1 text, 2 rendezvous such as chat
     * invitations and file proposals) goes to the recipient's session as 04/07 with the sender's
     * user info, and a typing notice (04/14) as 04/14 from the sender, unless the recipient's
     * privacy refuses the sender. A message to an offline user is stored when it asks for it
     * (TLV 6) and the user exists, else answered with error 4 (04/01, "not logged in"); an
     * acknowledgement (04/0C) answers a message that asks for one (TLV 3). The stored messages go
     * to the user when it asks for them (04/10), the end marked by 04/17.
     */
    static final class IcbmFamily implements Family
    {
        public int version()
        {
            return 1;
        }

        public void handle(Bos session, Snac snac) throws IOException
        {
            if (snac.subtype() == 0x10)
            {
                List<byte[]> stored = session.account.offlineMessages;
                synchronized (stored)
                {
                    for (byte[] message : stored)
                    {
                        session.flap.send(CH_SNAC, new Bytes().u16(0x04).u16(0x07).u16(0x01).u32(snac.requestId()).raw(message).toArray());
                    }
                    stored.clear();
                }
                session.flap.sendSnac(0x04, 0x17, snac.requestId(), new byte[0]);
                return;
            }
            if (snac.subtype() != 0x06 && snac.subtype() != 0x14) return;
            byte[] b = snac.body();
            int nameLength = b[10] & 0xff;
            String to = new String(b, 11, nameLength, StandardCharsets.US_ASCII);
            byte[] rest = Arrays.copyOfRange(b, 11 + nameLength, b.length);
            Bos target = session.server.sessions.get(normalize(to));
            Account recipient = session.server.accounts.get(normalize(to));
            Bytes relay = new Bytes().raw(Arrays.copyOfRange(b, 0, 10));
            if (snac.subtype() == 0x14)
            {
                if (target == null || !target.online || !target.accepts(session.account)) return;
                byte[] from = session.account.formatted.getBytes(StandardCharsets.US_ASCII);
                target.flap.sendSnac(0x04, 0x14, 0, relay.u8(from.length).raw(from).raw(rest).toArray());
                return;
            }
            Map<Integer, byte[]> t = tlvs(rest, 0);
            byte[] message = relay.raw(session.userInfo()).raw(rest).toArray();
            if (target != null && target.online)
            {
                if (!target.accepts(session.account)) return;
                target.flap.sendSnac(0x04, 0x07, 0, message);
            }
            else if (recipient != null && t.containsKey(0x06))
            {
                synchronized (recipient.offlineMessages)
                {
                    recipient.offlineMessages.add(message);
                }
            }
            else
            {
                session.flap.sendSnac(0x04, 0x01, snac.requestId(), new Bytes().u16(0x04).toArray());
                return;
            }
            if (t.containsKey(0x03))
            {
                session.flap.sendSnac(0x04, 0x0c, snac.requestId(), new Bytes().raw(Arrays.copyOfRange(b, 0, 11 + nameLength)).toArray());
            }
        }
    }

    /**
     * Family 2, location: the away message (02/04 TLV 4; empty: back from away), shown to the
     * buddies by the away flag (0x20) of the user info, and a user's away message on request
     * (02/05 with type 3 and the name, answered by 02/06: user info, TLVs 3 and 4).
     */
    final class LocationFamily implements Family
    {
        public int version()
        {
            return 1;
        }

        public void handle(Bos session, Snac snac) throws IOException
        {
            if (snac.subtype() == 0x04)
            {
                byte[] away = tlvs(snac.body(), 0).get(0x04);
                if (away == null) return;
                session.account.awayMessage = away.length == 0 ? null : away;
                if (session.online) presence(session, true);
            }
            else if (snac.subtype() == 0x05)
            {
                byte[] b = snac.body();
                String name = new String(b, 3, b[2] & 0xff, StandardCharsets.US_ASCII);
                Bos target = sessions.get(normalize(name));
                if (target == null || !target.visible())
                {
                    session.flap.sendSnac(0x02, 0x01, snac.requestId(), new Bytes().u16(0x04).toArray());
                    return;
                }
                byte[] away = target.account.awayMessage;
                Bytes info = new Bytes().raw(target.userInfo()).tlv(0x03, "text/aolrtf; charset=\"utf-8\"").tlv(0x04, away == null ? new byte[0] : away);
                session.flap.sendSnac(0x02, 0x06, snac.requestId(), info.toArray());
            }
        }
    }

    /**
     * Family 0x18, mail check, served only by redirect: a connection activates the account's mail
     * alerts (18/06) and learns its unread count; a mail put into the account's mailbox (HTTP
     * POST /mail?to=NAME&from=SENDER&subject=SUBJECT) reaches each such connection as 18/07
     * with the count (TLV 0x80), the sender (0x82) and the subject (0x83).
     */
    final class MailFamily implements Family
    {
        public int version()
        {
            return 1;
        }

        public void handle(Bos session, Snac snac) throws IOException
        {
            if (snac.subtype() != 0x06) return;
            session.account.mailLinks.add(session);
            int count;
            synchronized (session.account.mailbox)
            {
                count = session.account.mailbox.size();
            }
            session.flap.sendSnac(0x18, 0x07, 0, new Bytes().tlv16(0x80, count).toArray());
        }
    }

    /** Puts a mail into the account's mailbox and tells its mail-check connections. */
    boolean deliverMail(String to, String from, String subject)
    {
        Account account = accounts.get(normalize(to));
        if (account == null) return false;
        int count;
        synchronized (account.mailbox)
        {
            account.mailbox.add(new String[] { from, subject });
            count = account.mailbox.size();
        }
        byte[] update = new Bytes().tlv16(0x80, count).tlv(0x82, from.getBytes(StandardCharsets.UTF_8)).tlv(0x83, subject.getBytes(StandardCharsets.UTF_8)).toArray();
        for (Bos link : account.mailLinks)
        {
            try
            {
                link.flap.sendSnac(0x18, 0x07, 0, update);
            }
            catch (IOException e)
            {
                account.mailLinks.remove(link);
            }
        }
        return true;
    }

    /**
     * Family 0x15, ICQ meta requests (TLV 1, little-endian: length, uin, type, sequence number,
     * subtype): the full info of a user (0x04B2) answered from its stored profile with its main,
     * more, work, notes and email info (replies 0x00C8, 0x00DC, 0x00D2, 0x00E6, 0x00EB; all but
     * the last flagged "more follow"); an update of the own info (0x0C3A, little-endian tagged
     * fields) stored and acknowledged (0x0C3F); and the directory entry of a user by uin (0x0FA0,
     * the uin in TLV 0x32) answered with its nick (reply 0x0FB4, TLV 0x78).
     */
    final class MetaFamily implements Family
    {
        public int version()
        {
            return 1;
        }

        public void handle(Bos session, Snac snac) throws IOException
        {
            byte[] meta = tlvs(snac.body(), 0).get(0x01);
            if (snac.subtype() != 0x02 || meta == null || meta.length < 12 || le16(meta, 6) != 0x07d0) return;
            long uin = le16(meta, 2) | ((long) le16(meta, 4) << 16);
            int sequence = le16(meta, 8);
            int subtype = le16(meta, 10);
            if (subtype == 0x04b2)
            {
                long target = le16(meta, 12) | ((long) le16(meta, 14) << 16);
                Account account = accounts.get(Long.toString(target));
                if (account == null) return;
                Map<Integer, byte[]> p = account.profile;
                Bytes main = new Bytes().u8(0x0a);
                lnts(main, account.nick);
                byte[] email = field(p, 350, "");
                main.raw(field(p, 320, "")).raw(field(p, 330, "")).raw(Arrays.copyOf(email, 2 + le16(email, 0)));
                for (int tag : new int[] { 400, 410, 630, 640, 610, 650, 621 }) main.raw(field(p, tag, ""));
                main.raw(field(p, 420, null)).raw(new byte[] { 0, 0, 1, 0 });
                reply(session, snac.requestId(), 1, uin, sequence, 0x00c8, main.toArray());
                Bytes more = new Bytes().u8(0x0a).u16(0).u8(0).raw(field(p, 0x0213, "")).raw(new byte[7])
                    .raw(field(p, 800, "")).raw(field(p, 810, "")).raw(field(p, 0x0334, null)).u8(0);
                reply(session, snac.requestId(), 1, uin, sequence, 0x00dc, more.toArray());
                Bytes work = new Bytes().u8(0x0a);
                for (int tag : new int[] { 0x029e, 0x02a8, 0x02c6, 0x02d0, 0x0294, 0x02bd }) work.raw(field(p, tag, ""));
                work.raw(field(p, 0x02b2, null)).raw(field(p, 430, "")).raw(field(p, 440, "")).raw(field(p, 450, ""))
                    .raw(field(p, 0x01cc, null)).raw(field(p, 730, ""));
                reply(session, snac.requestId(), 1, uin, sequence, 0x00d2, work.toArray());
                reply(session, snac.requestId(), 1, uin, sequence, 0x00e6, new Bytes().u8(0x0a).raw(field(p, 600, "")).toArray());
                reply(session, snac.requestId(), 0, uin, sequence, 0x00eb, new Bytes().u8(0x0a).u8(0).toArray());
            }
            else if (subtype == 0x0c3a)
            {
                for (int at = 12; at + 4 <= meta.length; at += 4 + le16(meta, at + 2))
                {
                    byte[] value = Arrays.copyOfRange(meta, at + 4, Math.min(meta.length, at + 4 + le16(meta, at + 2)));
                    if (le16(meta, at) == 340) session.account.nick = new String(value, 2, Math.max(0, le16(value, 0) - 1), StandardCharsets.UTF_8);
                    else session.account.profile.put(le16(meta, at), value);
                }
                reply(session, snac.requestId(), 0, uin, sequence, 0x0c3f, new byte[] { 0x0a });
            }
            else if (subtype == 0x0fa0)
            {
                String target = null;
                for (int at = 12; at + 4 <= meta.length; at++)
                {
                    if (u16(meta, at) == 0x32 && at + 4 + u16(meta, at + 2) == meta.length) target = new String(meta, at + 4, u16(meta, at + 2), StandardCharsets.US_ASCII);
                }
                Account account = target == null ? null : accounts.get(target);
                if (account == null || account.nick == null) return;
                byte[] tlv = new Bytes().tlv(0x78, account.nick).tlv16(0x017c, le16(field(account.profile, 420, null), 0)).toArray();
                Bytes entry = new Bytes().raw(new byte[45]).u16(tlv.length).raw(tlv);
                byte[] record = entry.toArray();
                reply(session, snac.requestId(), 0, uin, sequence, 0x0fb4, new Bytes().u8(0x0a).u8(record.length).u8(record.length >> 8).raw(record).toArray());
            }
        }

        /** The stored value of the tag, else an empty string (text) or a zero word (null). */
        private byte[] field(Map<Integer, byte[]> profile, int tag, String text)
        {
            byte[] value = profile.get(tag);
            if (value != null) return value;
            Bytes empty = new Bytes();
            if (text == null) return empty.u16(0).toArray();
            lnts(empty, text);
            return empty.toArray();
        }

        private void lnts(Bytes out, String text)
        {
            byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            out.u8(bytes.length + 1).u8((bytes.length + 1) >> 8).raw(bytes).u8(0);
        }

        private void reply(Bos session, long requestId, int flags, long uin, int sequence, int subtype, byte[] data) throws IOException
        {
            Bytes meta = new Bytes().u8((int) uin).u8((int) (uin >> 8)).u8((int) (uin >> 16)).u8((int) (uin >> 24))
                .u8(0xda).u8(0x07).u8(sequence).u8(sequence >> 8).u8(subtype).u8(subtype >> 8).raw(data);
            byte[] m = meta.toArray();
            byte[] value = new Bytes().u8(m.length).u8(m.length >> 8).raw(m).toArray();
            session.flap.send(CH_SNAC, new Bytes().u16(0x15).u16(0x03).u16(flags).u32(requestId).tlv(0x01, value).toArray());
        }
    }

    /**
     * Family 7, account admin (by service redirect): a new format of the own screen name (07/04,
     * TLV 1) is stored when it differs from the name only in case and spaces, and answered with
     * the name as stored (07/05, TLV 1), or with error 0x0B (TLV 8) for another name.
     */
    static final class AdminFamily implements Family
    {
        public int version()
        {
            return 1;
        }

        public void handle(Bos session, Snac snac) throws IOException
        {
            if (snac.subtype() != 0x04) return;
            String name = ascii(tlvs(snac.body(), 0).get(0x01));
            Bytes reply = new Bytes().u16(3).u16(1);
            if (name != null && normalize(name).equals(normalize(session.account.formatted)))
            {
                session.account.formatted = name;
                reply.tlv(0x01, name);
            }
            else
            {
                reply.tlv(0x01, session.account.formatted).tlv16(0x08, 0x0b);
            }
            session.flap.sendSnac(0x07, 0x05, snac.requestId(), reply.toArray());
        }
    }

    /**
     * Family 0x10, buddy icons (by service redirect): an upload (10/02: id, length, icon) is kept
     * under its MD5 hash and answered with the hash (10/03); a request for a user's icon by hash
     * (10/04: name, count, type, flags, hash length, hash) is answered with the name, the hash and
     * the icon (10/05), empty when the user has none under that hash.
     */
    static final class IconFamily implements Family
    {
        public int version()
        {
            return 1;
        }

        public void handle(Bos session, Snac snac) throws IOException
        {
            byte[] b = snac.body();
            if (snac.subtype() == 0x02)
            {
                byte[] icon = Arrays.copyOfRange(b, 4, 4 + u16(b, 2));
                byte[] hash;
                try
                {
                    hash = MessageDigest.getInstance("MD5").digest(icon);
                }
                catch (java.security.NoSuchAlgorithmException e)
                {
                    throw new IllegalStateException(e);
                }
                session.account.icons.put(hex(hash), icon);
                session.flap.sendSnac(0x10, 0x03, snac.requestId(), new Bytes().u16(0).u16(1).u8(1).u8(hash.length).raw(hash).toArray());
            }
            else if (snac.subtype() == 0x04)
            {
                String name = new String(b, 1, b[0] & 0xff, StandardCharsets.US_ASCII);
                int at = 1 + (b[0] & 0xff) + 1;
                byte[] hash = Arrays.copyOfRange(b, at + 4, at + 4 + (b[at + 3] & 0xff));
                Account owner = session.server.accounts.get(normalize(name));
                byte[] icon = owner == null ? null : owner.icons.get(hex(hash));
                if (icon == null) icon = new byte[0];
                session.flap.sendSnac(0x10, 0x05, snac.requestId(), new Bytes().raw(Arrays.copyOfRange(b, 0, 1 + (b[0] & 0xff)))
                    .raw(Arrays.copyOfRange(b, at, at + 4 + hash.length)).u16(icon.length).raw(icon).toArray());
            }
        }

        static String hex(byte[] hash)
        {
            return String.format("%0" + (2 * hash.length) + "x", new java.math.BigInteger(1, hash));
        }
    }

    /**
     * Chat navigation (0x0D) and chat (0x0E). 0D/08 creates the room named in TLV 0xD3 on the
     * exchange, or finds it, and answers 0D/09 with the room's info in TLV 4 (exchange, cookie
     * "!aol://2719:10-EXCHANGE-NAME", instance). A redirect for 0x0E with the room in TLV 1 binds the
     * cookie to the room; the connection that signs on with it joins the room once ready: it learns
     * the members (0E/03) and the others learn of it, as of its leaving (0E/04). A message (0E/05)
     * goes to the other members (0E/06) with the sender's info in TLV 3.
     */
    final class ChatFamily implements Family
    {
        final Map<String, Room> rooms = new ConcurrentHashMap<>();
        final Map<String, Room> byCookie = new ConcurrentHashMap<>();

        final class Room
        {
            final String name;
            final byte[] info;
            final List<Bos> members = new ArrayList<>();

            Room(String name, byte[] info)
            {
                this.name = name;
                this.info = info;
            }
        }

        public int version()
        {
            return 1;
        }

        public void handle(Bos session, Snac snac) throws IOException
        {
            byte[] b = snac.body();
            if (snac.family() == 0x0d && snac.subtype() == 0x08)
            {
                int exchange = u16(b, 0);
                int at = 3 + (b[2] & 0xff) + 5;
                String name = ascii(tlvs(b, at).get(0xd3));
                String cookie = "!aol://2719:10-" + exchange + "-" + name;
                Room room = rooms.computeIfAbsent(cookie, c -> new Room(name, new Bytes().u16(exchange).u8(c.length()).raw(c.getBytes(StandardCharsets.US_ASCII)).u16(0).toArray()));
                byte[] info = new Bytes().raw(room.info).u8(2).u16(1).tlv(0xd3, name).toArray();
                session.flap.sendSnac(0x0d, 0x09, snac.requestId(), new Bytes().tlv(0x04, info).toArray());
            }
            else if (snac.family() == 0x0e && snac.subtype() == 0x05 && session.chatRoom != null)
            {
                byte[] message = tlvs(b, 10).get(0x05);
                byte[] relay = new Bytes().raw(Arrays.copyOfRange(b, 0, 10)).tlv(0x03, session.userInfo()).tlv(0x01, new byte[0]).tlv(0x05, message).toArray();
                for (Bos member : members(session.chatRoom))
                {
                    if (member != session) member.flap.sendSnac(0x0e, 0x06, 0, relay);
                }
            }
        }

        /** Binds a redirect's cookie to the room of the request's TLV 1 (after the family). */
        void bind(byte[] cookie, byte[] request)
        {
            byte[] info = tlvs(request, 2).get(0x01);
            if (info == null) return;
            Room room = rooms.get(new String(info, 3, info[2] & 0xff, StandardCharsets.US_ASCII));
            if (room != null) byCookie.put(Arrays.toString(cookie), room);
        }

        List<Bos> members(Room room)
        {
            synchronized (room.members)
            {
                return new ArrayList<>(room.members);
            }
        }

        void join(Bos session) throws IOException
        {
            Bytes all = new Bytes();
            synchronized (session.chatRoom.members)
            {
                session.chatRoom.members.add(session);
            }
            for (Bos member : members(session.chatRoom))
            {
                all.raw(member.userInfo());
                if (member != session) member.flap.sendSnac(0x0e, 0x03, 0, session.userInfo());
            }
            session.flap.sendSnac(0x0e, 0x03, 0, all.toArray());
        }

        void leave(Bos session)
        {
            synchronized (session.chatRoom.members)
            {
                session.chatRoom.members.remove(session);
            }
            for (Bos member : members(session.chatRoom))
            {
                try
                {
                    member.flap.sendSnac(0x0e, 0x04, 0, session.userInfo());
                }
                catch (IOException e)
                {
                    // that member is leaving too
                }
            }
        }
    }

    static int le16(byte[] b, int at)
    {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
    }

    /** A family BOS lists but whose requests need no answer yet. */
    static final class SilentFamily implements Family
    {
        public int version()
        {
            return 1;
        }

        public void handle(Bos session, Snac snac)
        {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the ICQ HTTP gateway

    /**
     * The HTTP proxy that answers the ICQ gateway's URLs (/hello, /monitor?sid=, /data?sid=&seq=)
     * and bridges each gateway connection to a FLAP port on this machine. Gateway packets are a
     * 16-bit length, version 0x0443, a 16-bit type, 4 zero bytes, the 32-bit connection index and
     * the payload: 2 hello reply, 3 login (host and port), 4 login reply, 5 FLAP data, 6 close,
     * 7 closed. A monitor request waits for the packets of the newest connection of its session.
     */
    static final class HttpGateway
    {
        static final int HELLO = 2, LOGIN = 3, LOGIN_REPLY = 4, DATA = 5, CLOSE = 6, CLOSED = 7, IDLE = 8;

        final com.sun.net.httpserver.HttpServer server;
        final Map<String, GatewaySession> sessions = new ConcurrentHashMap<>();
        final SecureRandom random = new SecureRandom();

        /** The connections of one gateway session and the packets waiting for its monitor. */
        static final class GatewaySession
        {
            final Map<Integer, Socket> links = new ConcurrentHashMap<>();
            final java.util.concurrent.LinkedBlockingQueue<byte[]> packets = new java.util.concurrent.LinkedBlockingQueue<>();
            volatile int newest;

            /** Queues a packet of the connection; packets of older connections are dropped. */
            synchronized void queue(int index, int type, byte[] payload)
            {
                if (index < newest) return;
                packets.add(packet(index, type, payload));
            }

            synchronized void open(int index, Socket link)
            {
                newest = index;
                packets.clear();
                links.put(index, link);
            }
        }

        HttpGateway(OscarServer oscar) throws IOException
        {
            server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "http-gateway");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/hello", exchange -> {
                String sid = String.format("%016x", random.nextLong());
                sessions.put(sid, new GatewaySession());
                byte[] host = "gateway.icq.stub".getBytes(StandardCharsets.US_ASCII);
                Bytes body = new Bytes().u16(0).u16(0x0443).u16(HELLO).raw(new byte[6]).raw(sid.getBytes(StandardCharsets.US_ASCII))
                    .u16(host.length).raw(host);
                byte[] bytes = body.toArray();
                bytes[0] = (byte) ((bytes.length - 2) >> 8);
                bytes[1] = (byte) (bytes.length - 2);
                reply(exchange, bytes);
            });
            server.createContext("/data", exchange -> {
                GatewaySession session = sessions.get(param(exchange, "sid"));
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (session == null || body.length < 14)
                {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                int type = u16(body, 4);
                int index = (int) u32(body, 10);
                byte[] payload = Arrays.copyOfRange(body, 14, body.length);
                if (type == LOGIN) login(oscar, session, index, payload);
                else if (type == DATA) data(session, index, payload);
                else if (type == CLOSE) close(session, index);
                reply(exchange, new byte[0]);
            });
            server.createContext("/mail", exchange -> {
                String to = param(exchange, "to"), from = param(exchange, "from"), subject = param(exchange, "subject");
                boolean put = to != null && from != null && subject != null
                    && oscar.deliverMail(decode(to), decode(from), decode(subject));
                exchange.sendResponseHeaders(put ? 200 : 404, -1);
                exchange.close();
            });
            server.createContext("/monitor", exchange -> {
                GatewaySession session = sessions.get(param(exchange, "sid"));
                if (session == null)
                {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try
                {
                    byte[] first = session.packets.poll(5, java.util.concurrent.TimeUnit.SECONDS);
                    // an idle session answers with a packet the client skips
                    body.write(first != null ? first : packet(session.newest, IDLE, new byte[0]));
                    for (byte[] next = session.packets.poll(); next != null; next = session.packets.poll()) body.write(next);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                reply(exchange, body.toByteArray());
            });
            server.start();
        }

        int getPort()
        {
            return server.getAddress().getPort();
        }

        static byte[] packet(int index, int type, byte[] payload)
        {
            return new Bytes().u16(12 + payload.length).u16(0x0443).u16(type).u32(0).u32(index).raw(payload).toArray();
        }

        static String param(com.sun.net.httpserver.HttpExchange exchange, String name)
        {
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null) return null;
            for (String pair : query.split("&"))
            {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
            return null;
        }

        static String decode(String value)
        {
            return java.net.URLDecoder.decode(value, StandardCharsets.UTF_8);
        }

        static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException
        {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
            exchange.close();
        }

        /** Connects the gateway connection to the FLAP port it names; only this machine's ports. */
        void login(OscarServer oscar, GatewaySession session, int index, byte[] payload)
        {
            int hostLength = u16(payload, 0);
            String host = new String(payload, 2, hostLength, StandardCharsets.US_ASCII);
            int port = u16(payload, 2 + hostLength);
            try
            {
                if (!InetAddress.getByName(host).isLoopbackAddress()) throw new IOException("not this machine: " + host);
                Socket link = new Socket(InetAddress.getByName(host), port);
                session.open(index, link);
                session.queue(index, LOGIN_REPLY, new byte[] { 0 });
                Thread reader = new Thread(() -> {
                    byte[] buffer = new byte[8192];
                    try
                    {
                        InputStream in = link.getInputStream();
                        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) session.queue(index, DATA, Arrays.copyOf(buffer, n));
                    }
                    catch (IOException e)
                    {
                        // closed
                    }
                    session.queue(index, CLOSED, new byte[0]);
                }, "http-gateway-link");
                reader.setDaemon(true);
                reader.start();
            }
            catch (IOException e)
            {
                session.queue(index, LOGIN_REPLY, new byte[] { 1 });
            }
        }

        void data(GatewaySession session, int index, byte[] payload) throws IOException
        {
            Socket link = session.links.get(index);
            if (link != null)
            {
                link.getOutputStream().write(payload);
                link.getOutputStream().flush();
            }
        }

        /** Closes the connection and answers the waiting monitor with "closed" before the next login. */
        void close(GatewaySession session, int index) throws IOException
        {
            Socket link = session.links.remove(index);
            if (link != null) link.close();
            session.queue(index, CLOSED, new byte[0]);
        }
    }
}
