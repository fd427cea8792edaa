/*
 * Runs one session over FLAP frames and SNAC packets: connect() starts a daemon thread that either
 * signs on at the auth server, gets a BOS address and cookie, and then signs on there, or, for a
 * redirect child, goes straight to signing on with the cookie it was given. readBos then parses
 * each SNAC frame and gives it to the listener registered under its request id, or else to the
 * service of its family. Family 1 is always handled inside this class, and it drives the version,
 * rate and ready steps. Services and factories must be added before connect(), because the 01/03
 * reply asks versions only for families that have a service. setState keeps FAILED and
 * DISCONNECTED final and tells the service and state listeners.
 */
package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.connection.session.service.mail.MailCheckService;
import com.zalrelix.eim.service.oscar.protocol.snac.offline.OfflineMessage;
import com.zalrelix.eim.service.oscar.protocol.snac.offline.OfflineMessagesDone;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.service.login.failure.AuthFailureInfo;
import com.zalrelix.eim.service.login.failure.ClosedEarlyFailureInfo;
import com.zalrelix.eim.service.login.failure.FailureInfo;
import com.zalrelix.eim.service.login.failure.FlapErrorFailureInfo;
import com.zalrelix.eim.service.login.failure.IoFailureInfo;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.icq.profile.IcqService;
import com.zalrelix.eim.service.icq.profile.IcqServiceImpl;
import com.zalrelix.eim.service.meta.CmdFactory;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.buddy.BuddyService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatManager;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.location.LocationService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.ssi.SsiService;
import com.zalrelix.eim.service.oscar.logging.Log;
import com.zalrelix.eim.service.oscar.logging.LogFactory;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.SequenceGenerator;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandFactory;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandId;
import com.zalrelix.eim.service.oscar.protocol.flap.ClosedConnectionEvent;
import com.zalrelix.eim.service.oscar.protocol.flap.FlapConnection;
import com.zalrelix.eim.service.oscar.protocol.flap.FlapErrorPacket;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;
import com.zalrelix.eim.service.oscar.protocol.snac.auth.LoginResponse;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.oscar.snac.family.login.ClientVersionInfo;
import com.zalrelix.eim.service.oscar.snac.family.service.SelfInfoResponse;
import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;
import com.zalrelix.eim.service.protocol.snac.family.account.ScreenNameFormatReply;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacPacketEvent;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One AIM or ICQ session. connect() logs in on a thread of its own: the auth server (FLAP
 * channel 1, then SNAC 17/06-07 and 17/02-03 with an MD5 hash for a screen name, or the channel-1
 * TLV login with the roasted password for an ICQ number) names the BOS server and a cookie; the
 * BOS server takes the cookie, lists its families (01/03), agrees versions (01/17-18) and rates
 * (01/06-08), and the client reports ready (01/02). The state listeners follow each step, and a
 * session ends FAILED (the login broke off) or DISCONNECTED (an online session closed).
 */
public class OscarConnection
{
    private static final Log LOG = LogFactory.getLogger("OscarConnection");

    /**
     * Appended after the key and the password's MD5 in hash(); it is encoded as US-ASCII there.
     */
    private static final String AIM_MD5_STRING = "AOL Instant Messenger (SM)";

    /**
     * XOR table used by roast(), applied byte by byte and repeated every 16 bytes.
     */
    private static final byte[] ROAST = { (byte) 0xf3, 0x26, (byte) 0x81, (byte) 0xc4, 0x39, (byte) 0x86, (byte) 0xdb, (byte) 0x92,
        0x71, (byte) 0xa3, (byte) 0xb9, (byte) 0xe6, 0x53, 0x7a, (byte) 0x95, 0x7c };

    private final LoginParams loginParams;
    private final ClientVersionInfo clientInfo;
    private final Locale locale;
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
    private final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();
    /**
     * One service per family; the insertion order becomes the order of the 01/02 ready list.
     * Access is guarded by the map's own monitor.
     */
    private final Map<Integer, AbstractService> services = new LinkedHashMap<Integer, AbstractService>();
    /**
     * Keyed by (family, subtype), so a later factory that lists the same id replaces the earlier
     * one.
     */
    private final Map<CommandId, CommandFactory> factories = new HashMap<CommandId, CommandFactory>();
    /**
     * Request id to reply listener; onSnac removes the entry on a reply unless that reply has flag
     * bit 0 set, which keeps it for further replies.
     */
    private final Map<Long, SnacEventAdapter> pending = new HashMap<Long, SnacEventAdapter>();
    /**
     * Ids for BOS requests are drawn from 1 to Integer.MAX_VALUE; the auth SNACs carry the fixed
     * id 0 instead.
     */
    private final SequenceGenerator requestIds = new SequenceGenerator(1, Integer.MAX_VALUE);
    private final SnacProcessor snacProcessor = new SnacProcessor();

    private final BuddyInfoManager buddyInfoManager = new BuddyInfoManager();
    /**
     * The managers get this before the constructor body runs; a redirect child builds its own set
     * the same way.
     */
    private final IconManager iconManager = new IconManager(this);
    private final IconService iconService = new IconService(this);
    private final ChatRooms chatManager = new ChatRooms(this);
    private final UserInfoWatcher userInfoWatcher = new UserInfoWatcher();
    private final MyInfoService myInfoService = new MyInfoService(this);
    private final AwayService awayService = new AwayService(this);
    private final Services servicesView = new Services(this);
    private final ServiceArbiters serviceArbiters = new ServiceArbiters(this);
    /**
     * Null for a top-level session; for a redirect child, the host, port and cookie below replace
     * the auth step in runSession.
     */
    private final OscarConnection parent;
    private final String serviceHost;
    private final int servicePort;
    private final ByteBlock serviceCookie;

    /**
     * Written only in setState under this monitor; it is volatile so that other threads see each
     * step.
     */
    private volatile State state = State.NOT_CONNECTED;
    /**
     * Set by disconnect(); the login and the read loop check it to tell a client-made close from a
     * failure.
     */
    private volatile boolean disconnecting;
    /**
     * The BOS link (or the service link for a child); it stays null until signOn opens it.
     */
    private volatile FlapConnection bos;
    /**
     * Starts as the login name; 01/0F replaces it with the name in the format the server reported.
     */
    private volatile ScreenName screenName;

    public OscarConnection(LoginParams loginParams, ClientVersionInfo clientInfo, Locale locale)
    {
        this.loginParams = loginParams;
        this.clientInfo = clientInfo;
        this.locale = locale;
        this.screenName = loginParams.getScreenName();
        this.parent = null;
        this.serviceHost = null;
        this.servicePort = -1;
        this.serviceCookie = null;
        registerGenericFactory();
        addService(new LocationService(this));
        addService(new BuddyService(this));
        addService(new ImService(this));
        addService(new SsiService(this));
        addService(chatManager);
        addService(new MailCheckService(this));
        // A non-negative getIcqUin() selects the numeric-account path: the family 0x15 service and
        // the CmdFactory commands are added only then.
        if (screenName.getIcqUin() >= 0)
        {
            addService(new IcqServiceImpl(this, new ServiceConfig(1)));
            registerFactory(new CmdFactory());
        }
    }

    /**
     * A connection to the server the session's server redirected a service family to; it signs
     * on with the cookie and serves only the services added to it.
     */
    private OscarConnection(OscarConnection parent, String host, int port, ByteBlock cookie)
    {
        // A child shares the parent's login data but has no services of its own yet;
        // requestService adds the single one it serves.
        this.loginParams = parent.loginParams;
        this.clientInfo = parent.clientInfo;
        this.locale = parent.locale;
        this.screenName = parent.screenName;
        this.parent = parent;
        this.serviceHost = host;
        this.servicePort = port;
        this.serviceCookie = cookie;
        registerGenericFactory();
    }

    private void registerGenericFactory()
    {
        registerFactory(new CommandFactory()
        {
            public List getSupportedCmds()
            {
                // These ids reach createCmd below; any other packet gets no command from this
                // factory.
                return Arrays.asList(new CommandId(0x01, 0x0f), new CommandId(0x07, 0x05), new CommandId(0x04, 0x07), new CommandId(0x04, 0x17));
            }

            public SnacCommand createCmd(SnacPacket packet)
            {
                // For example, 04/07 gives an OfflineMessage and 04/17 gives OfflineMessagesDone;
                // of the listed ids, family 1 means 01/0F, and any other family means 07/05.
                if (packet.getFamily() == 0x04) return packet.getSubtype() == 0x07 ? new OfflineMessage(packet) : new OfflineMessagesDone();
                return packet.getFamily() == 0x01 ? new SelfInfoResponse(packet) : new ScreenNameFormatReply(packet);
            }
        });
    }

    /** Builds and starts the service of a family on a connection of its own. */
    public interface ServiceHandler
    {
        /**
         * Called with the child connection before it connects, so the returned service is in place
         * for the child's 01/03 handling.
         */
        Service createService(OscarConnection connection);

        /**
         * Called on the child's thread once the child reaches ONLINE.
         */
        void serviceReady(Service service);

        /**
         * Called when the server answers with anything but 01/05, when the 01/04 request cannot be
         * sent, or when the child ends FAILED or DISCONNECTED, which can also come after
         * serviceReady.
         */
        void serviceFailed();
    }

    /**
     * Asks the server where the family is served (01/04); on the redirect (01/05) connects there
     * with the cookie, adds the handler's service and tells the handler once it is online.
     */
    public void requestService(final int family, final ServiceHandler handler)
    {
        requestService(family, new byte[0], handler);
    }

    /** As requestService(family, handler), the TLVs naming what is asked for (a chat room: TLV 1) after the family. */
    public void requestService(final int family, byte[] tlvs, final ServiceHandler handler)
    {
        final OscarConnection session = this;
        try
        {
            // The body is the 2-byte big-endian family followed by the raw TLVs; for example,
            // family 0x0E with no TLVs gives 00 0E.
            byte[] body = new byte[2 + tlvs.length];
            body[0] = (byte) (family >> 8);
            body[1] = (byte) family;
            System.arraycopy(tlvs, 0, body, 2, tlvs.length);
            sendRaw(0x01, 0x04, body, new SnacEventAdapter()
            {
                public void onResponse(SnacResponseEvent event)
                {
                    SnacPacket packet = event.getSnacPacket();
                    // Any other reply subtype, for example an error, ends the request here.
                    if (packet.getSubtype() != 0x05)
                    {
                        handler.serviceFailed();
                        return;
                    }
                    TlvBlock tlvs = TlvParser.parse(packet.getBody());
                    String address = tlvs.getString(0x05);
                    // The address is split at its last colon: "name:1234" gives host "name" and
                    // port 1234. An address without a colon takes the configured port.
                    int colon = address.lastIndexOf(':');
                    String host = colon < 0 ? address : address.substring(0, colon);
                    int port = colon < 0 ? loginParams.getConnectionProperties().getPort() : Integer.parseInt(address.substring(colon + 1));
                    // TLV 6 of the redirect is the cookie the child sends when it signs on.
                    OscarConnection child = new OscarConnection(session, host, port, tlvs.getTlv(0x06).getData());
                    final AbstractService service = (AbstractService) handler.createService(child);
                    // The service and the state listener are added before connect(), so the
                    // child's handshake lists the family and no state change is missed.
                    child.addService(service);
                    child.addStateListener(new StateListener()
                    {
                        public void stateChanged(StateEvent state)
                        {
                            if (state.getNewState() == State.ONLINE) handler.serviceReady(service);
                            else if (state.getNewState() == State.FAILED || state.getNewState() == State.DISCONNECTED) handler.serviceFailed();
                        }
                    });
                    // This returns at once; the child runs on its own thread, so the parent's read
                    // loop keeps going.
                    child.connect();
                }
            });
        }
        catch (IOException e)
        {
            LOG.error("could not ask for the service of family " + family, e);
            // sendRaw throws, for example, when no link is open yet.
            handler.serviceFailed();
        }
    }

    public ServiceArbiters getServiceArbiters()
    {
        return serviceArbiters;
    }

    public LoginParams getLoginParams()
    {
        return loginParams;
    }

    public Locale getLocale()
    {
        return locale;
    }

    /** The own screen name, in the format the server reported once the own info arrived. */
    public ScreenName getScreenName()
    {
        return screenName;
    }

    /** The own ICQ number, or -1 for an AIM account. */
    public long getOwnUin()
    {
        return screenName.getIcqUin();
    }

    /** The local address of the session's link to its server (peers connect there), or null. */
    public java.net.InetAddress getLocalAddress()
    {
        FlapConnection link = bos;
        // The volatile field is read once, so the null check and the call use the same link.
        return link == null ? null : link.getLocalAddress();
    }

    public ImService getImService()
    {
        // Looked up by family; the result is null where no service of that family was added, as on
        // a redirect child.
        return (ImService) getService(0x04);
    }

    public BuddyService getBuddyService()
    {
        return (BuddyService) getService(0x03);
    }

    public SsiService getSsiService()
    {
        return (SsiService) getService(0x13);
    }

    /** The ICQ info service (family 0x15); null for an AIM account. */
    public IcqService getInfoService()
    {
        return (IcqService) getService(0x15);
    }

    /** ICQ accounts look up the nick of numeric buddies that have no alias. */
    public boolean isNickNameLookupEnabled()
    {
        return getInfoService() != null;
    }

    /** The stored list, where the buddies and their details are kept. */
    public SsiService getContactStore()
    {
        return getSsiService();
    }

    public BuddyInfoManager getBuddyInfoManager()
    {
        return buddyInfoManager;
    }

    public IconManager getIconManager()
    {
        return iconManager;
    }

    public IconService getIconService()
    {
        return iconService;
    }

    /** The users whose info the session watches (chat room members). */
    public UserInfoWatcher getUserInfoWatcher()
    {
        return userInfoWatcher;
    }

    public ChatManager getChatManager()
    {
        return chatManager;
    }

    public MyInfoService getMyInfoService()
    {
        return myInfoService;
    }

    /** The own ICQ status goes out with the own info. */
    public MyInfoService getStatusTracker()
    {
        // The same object as getMyInfoService().
        return myInfoService;
    }

    public AwayService getAwayService()
    {
        return awayService;
    }

    public Services getServices()
    {
        return servicesView;
    }

    public State getState()
    {
        return state;
    }

    public boolean isLoggedIn()
    {
        return state == State.ONLINE;
    }

    public boolean isDisconnecting()
    {
        return disconnecting;
    }

    public void addStateListener(StateListener listener)
    {
        stateListeners.add(listener);
    }

    public void addServiceListener(ServiceListener listener)
    {
        serviceListeners.add(listener);
    }

    public SnacProcessor getSnacProcessor()
    {
        return snacProcessor;
    }

    /** Builds the incoming commands of the factory's packet kinds. */
    public void registerFactory(CommandFactory factory)
    {
        synchronized (factories)
        {
            for (Object id : factory.getSupportedCmds()) factories.put((CommandId) id, factory);
        }
    }

    /** Adds the service of a family; the BOS server hands it the family's unrequested packets. */
    public void addService(AbstractService service)
    {
        synchronized (services)
        {
            // A second service of the same family replaces the first.
            services.put(service.getFamily(), service);
        }
    }

    public AbstractService getService(int family)
    {
        synchronized (services)
        {
            return services.get(family);
        }
    }

    /** Starts the login on a thread of its own; the state listeners hear how it goes. */
    public void connect()
    {
        // A session object is single-use: a call after FAILED or DISCONNECTED throws as well.
        if (state != State.NOT_CONNECTED) throw new IllegalStateException("connect() was already called: " + state);
        // The state is set before the thread starts, so a second call, even a quick one, is
        // rejected.
        setState(State.CONNECTING_AUTH, null);
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                runSession();
            }
        }, "OSCAR " + loginParams.getScreenName());
        // The session thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /** Signs off (FLAP channel 4) and closes the link; the state becomes DISCONNECTED. */
    public void disconnect()
    {
        // Set before the link is touched, so the read loop that sees the close reports it as on
        // purpose.
        disconnecting = true;
        FlapConnection link = bos;
        // During the auth step there is no BOS link yet; only the flag is set, and runSession
        // checks it once authorize() returns.
        if (link != null)
        {
            try
            {
                link.send(FlapConnection.CHANNEL_CLOSE, new byte[0]);
            }
            catch (IOException e)
            {
                // the link is closed below anyway
            }
            link.close();
        }
    }

    private void runSession()
    {
        if (parent != null)
        {
            signOn(serviceHost, servicePort, serviceCookie);
            return;
        }
        LoginResponse response;
        try
        {
            response = authorize();
        }
        catch (LoginFailedException e)
        {
            setState(State.FAILED, new LoginError(e.failure));
            return;
        }
        catch (IOException e)
        {
            setState(State.FAILED, new LoginError(new IoFailureInfo(e)));
            return;
        }
        if (disconnecting)
        {
            // A disconnect() made while authorizing stops the login before the BOS step.
            setState(State.FAILED, new AbortedError());
            return;
        }
        // The reply's error code is -1 when it carries no error.
        if (response.getErrorCode() != -1)
        {
            setState(State.FAILED, new LoginError(new AuthFailureInfo(response)));
            return;
        }
        // A port of 0 or less in the auth reply falls back to the configured port.
        signOn(response.getServer(), response.getPort() > 0 ? response.getPort() : loginParams.getConnectionProperties().getPort(), response.getCookie());
    }

    /** Connects to the server named by the auth server or a redirect and signs on with the cookie. */
    private void signOn(String host, int port, ByteBlock cookie)
    {
        try
        {
            setState(State.CONNECTING, null);
            // The link goes into the field before the handshake, so disconnect() can close it from
            // here on.
            bos = OscarTransport.open(host, port, loginParams.getConnectionProperties(), loginParams);
            expectHello(bos);
            TlvBlock tlvs = new TlvBlock();
            tlvs.add(new Tlv(0x06, cookie));
            // The payload is the 4-byte version header followed by TLV 6 holding the cookie; the
            // server continues with 01/03 inside readBos.
            bos.send(FlapConnection.CHANNEL_LOGIN, helloWith(tlvs));
            setState(State.SIGNING_ON, null);
        }
        catch (LoginFailedException e)
        {
            // The field is still null if opening the link threw.
            if (bos != null) bos.close();
            setState(State.FAILED, new LoginError(e.failure));
            return;
        }
        catch (IOException e)
        {
            if (bos != null) bos.close();
            setState(State.FAILED, new LoginError(new IoFailureInfo(e)));
            return;
        }
        readBos();
    }

    /** The auth conversation; returns the server's answer, error or BOS address. */
    private LoginResponse authorize() throws IOException, LoginFailedException
    {
        IPropertiesConnection auth = loginParams.getConnectionProperties();
        FlapConnection flap = OscarTransport.open(auth.getHostName(), auth.getPort(), auth, loginParams);
        try
        {
            expectHello(flap);
            String sn = loginParams.getScreenName().getName();
            String password = loginParams.getPassword();
            setState(State.AUTHORIZING, null);
            // For a numeric account, a single login-channel frame carries TLV 1 (the name), TLV 2
            // (the roasted password) and the client info. The answer must arrive as a
            // close-channel frame whose payload is the TLVs of the reply.
            if (loginParams.getScreenName().getIcqUin() >= 0)
            {
                TlvBlock tlvs = new TlvBlock();
                tlvs.add(Tlv.fromString(0x01, sn));
                tlvs.add(new Tlv(0x02, roast(password)));
                clientInfo.addTo(tlvs);
                flap.send(FlapConnection.CHANNEL_LOGIN, helloWith(tlvs));
                Object[] frame = flap.readFrame();
                if ((Integer) frame[0] != FlapConnection.CHANNEL_CLOSE) throw new IOException("no login reply: channel " + frame[0]);
                return new LoginResponse(TlvParser.parse((ByteBlock) frame[1]));
            }
            // Otherwise the login is challenge and response: an empty hello, then 17/06 with the
            // name and request id 0, then 17/02 with the hash of the returned key.
            flap.send(FlapConnection.CHANNEL_LOGIN, helloWith(new TlvBlock()));
            TlvBlock keyRequest = new TlvBlock();
            keyRequest.add(Tlv.fromString(0x01, sn));
            sendSnac(flap, 0x17, 0x06, 0, keyRequest);
            SnacPacket keyReply = readAuthSnac(flap);
            // A 17/03 at this point is taken as the final answer, for example an error for an
            // unknown name.
            if (keyReply.getSubtype() == 0x03) return new LoginResponse(TlvParser.parse(keyReply.getBody()));
            // The 17/07 body starts with a 2-byte key length: 00 04 followed by four bytes yields
            // those four bytes as the key.
            ByteBlock key = keyReply.getBody().slice(2, keyReply.getBody().getUShort(0));
            TlvBlock login = new TlvBlock();
            login.add(Tlv.fromString(0x01, sn));
            login.add(new Tlv(0x25, hash(key.toByteArray(), password)));
            login.add(new Tlv(0x4c, new byte[0]));
            clientInfo.addTo(login);
            sendSnac(flap, 0x17, 0x02, 0, login);
            SnacPacket reply = readAuthSnac(flap);
            // The reply is parsed as a login response whatever its subtype.
            return new LoginResponse(TlvParser.parse(reply.getBody()));
        }
        finally
        {
            // The auth link is closed on every path; the BOS link opens separately in signOn.
            flap.close();
        }
    }

    private SnacPacket readAuthSnac(FlapConnection flap) throws IOException, LoginFailedException
    {
        Object[] frame = flap.readFrame();
        int channel = (Integer) frame[0];
        if (channel == FlapConnection.CHANNEL_SNAC) return SnacPacket.parse((ByteBlock) frame[1]);
        // A non-SNAC frame here means the server ended the auth talk or reported an error;
        // failureOf turns it into the failure.
        throw new LoginFailedException(failureOf(channel, (ByteBlock) frame[1]));
    }

    private static FailureInfo failureOf(int channel, ByteBlock payload)
    {
        // A close frame becomes a closed-early failure and an error frame becomes a FLAP error;
        // any other channel becomes an I/O failure naming that channel.
        if (channel == FlapConnection.CHANNEL_CLOSE) return new ClosedEarlyFailureInfo(new ClosedConnectionEvent(payload));
        if (channel == FlapConnection.CHANNEL_ERROR) return new FlapErrorFailureInfo(new FlapErrorPacket(payload));
        return new IoFailureInfo(new IOException("unexpected FLAP channel " + channel));
    }

    private static void expectHello(FlapConnection flap) throws IOException, LoginFailedException
    {
        Object[] frame = flap.readFrame();
        // Only the channel is checked; the contents of the server's hello frame are not used.
        if ((Integer) frame[0] != FlapConnection.CHANNEL_LOGIN) throw new LoginFailedException(failureOf((Integer) frame[0], (ByteBlock) frame[1]));
    }

    private static byte[] helloWith(TlvBlock tlvs) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every login-channel payload built here starts with the 4-byte version 00 00 00 01,
        // followed by the TLVs.
        out.write(new byte[] { 0, 0, 0, 1 });
        tlvs.write(out);
        return out.toByteArray();
    }

    static byte[] roast(String password)
    {
        // Characters outside US-ASCII become '?' before the XOR; a 20-byte password reuses table
        // bytes 0 to 3 for its last four bytes.
        byte[] bytes = password.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) bytes[i] ^= ROAST[i % ROAST.length];
        return bytes;
    }

    static byte[] hash(byte[] key, String password)
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // digest() resets the MessageDigest, so the same instance then hashes key, password
            // hash and constant, in that order.
            byte[] passwordHash = md5.digest(password.getBytes(StandardCharsets.US_ASCII));
            md5.update(key);
            md5.update(passwordHash);
            md5.update(AIM_MD5_STRING.getBytes(StandardCharsets.US_ASCII));
            return md5.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void sendSnac(FlapConnection flap, int family, int subtype, long requestId, TlvBlock tlvs) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        tlvs.write(body);
        flap.send(FlapConnection.CHANNEL_SNAC, snac(family, subtype, requestId, body.toByteArray()));
    }

    /**
     * Builds a 10-byte SNAC header, with family and subtype 2 bytes each, flags bytes 4 and 5 left
     * at 0, and a 4-byte big-endian request id; family 0x17, subtype 6 and id 0 give 00 17 00 06
     * 00 00 00 00 00 00.
     */
    private static byte[] snac(int family, int subtype, long requestId, byte[] body)
    {
        byte[] packet = new byte[10 + body.length];
        packet[0] = (byte) (family >> 8);
        packet[1] = (byte) family;
        packet[2] = (byte) (subtype >> 8);
        packet[3] = (byte) subtype;
        packet[6] = (byte) (requestId >> 24);
        packet[7] = (byte) (requestId >> 16);
        packet[8] = (byte) (requestId >> 8);
        packet[9] = (byte) requestId;
        System.arraycopy(body, 0, packet, 10, body.length);
        return packet;
    }

    /** The BOS read loop: the sign-on handshake, then the session until the link closes. */
    private void readBos()
    {
        try
        {
            // Runs on the session thread until a close or error frame or an exception; frames on
            // any other channel are skipped.
            while (true)
            {
                Object[] frame = bos.readFrame();
                int channel = (Integer) frame[0];
                ByteBlock payload = (ByteBlock) frame[1];
                if (channel == FlapConnection.CHANNEL_SNAC)
                {
                    onSnac(SnacPacket.parse(payload));
                }
                else if (channel == FlapConnection.CHANNEL_CLOSE || channel == FlapConnection.CHANNEL_ERROR)
                {
                    bos.close();
                    // Whether ONLINE was reached decides between DISCONNECTED (a session ended)
                    // and FAILED (the sign-on broke off).
                    if (state == State.ONLINE)
                    {
                        // Only a close frame carries a reason code; an error frame reports -1.
                        int code = channel == FlapConnection.CHANNEL_CLOSE ? new ClosedConnectionEvent(payload).getClosedCode() : -1;
                        setState(State.DISCONNECTED, new DisconnectInfo(disconnecting, code, null));
                    }
                    else
                    {
                        setState(State.FAILED, new LoginError(failureOf(channel, payload)));
                    }
                    return;
                }
            }
        }
        catch (IOException e)
        {
            bos.close();
            if (state == State.ONLINE)
            {
                // After disconnect() the I/O error is not kept as a cause, since the close was
                // asked for.
                setState(State.DISCONNECTED, disconnecting ? new DisconnectInfo(true, -1, null) : new DisconnectInfo(false, -1, e));
            }
            else
            {
                setState(State.FAILED, disconnecting ? new AbortedError() : new LoginError(new IoFailureInfo(e)));
            }
        }
        catch (RuntimeException e)
        {
            // An exception thrown while handling a packet, including one from a listener or
            // service, also ends the session.
            LOG.error("could not handle a packet", e);
            bos.close();
            setState(state == State.ONLINE ? State.DISCONNECTED : State.FAILED,
                state == State.ONLINE ? new DisconnectInfo(false, -1, e) : new LoginError(new IoFailureInfo(new IOException(e))));
        }
    }

    private void onSnac(SnacPacket packet) throws IOException
    {
        SnacCommand command = createCommand(packet);
        SnacEventAdapter listener;
        synchronized (pending)
        {
            // Flag bit 0 marks more replies to come; for example, two replies with id 7, the first
            // flagged, reach the same listener, and the second removes it.
            listener = (packet.getFlags() & 1) != 0 ? pending.get(packet.getRequestId()) : pending.remove(packet.getRequestId());
        }
        // Family 1 runs through the handshake code even when a listener waits for it; the 01/05
        // redirect reply reaches onGenericSnac this way, which ignores subtype 5.
        if (packet.getFamily() == 0x01)
        {
            onGenericSnac(packet, command);
        }
        if (listener != null)
        {
            listener.onResponse(new SnacResponseEvent(packet, command));
        }
        else if (packet.getFamily() != 0x01)
        {
            AbstractService service = getService(packet.getFamily());
            if (service != null) service.onSnacPacket(new SnacPacketEvent(packet, command));
        }
    }

    private SnacCommand createCommand(SnacPacket packet)
    {
        CommandFactory factory;
        synchronized (factories)
        {
            factory = factories.get(new CommandId(packet.getFamily(), packet.getSubtype()));
        }
        // Without a factory the command is null, and handlers get only the raw packet.
        return factory == null ? null : factory.createCmd(packet);
    }

    /** The generic family 1: sign-on handshake, own info and rate notices. */
    private void onGenericSnac(SnacPacket packet, SnacCommand command) throws IOException
    {
        switch (packet.getSubtype())
        {
            case 0x03:
            {
                // The families of the server; the client asks for the versions of those it serves.
                List<Integer> families = new ArrayList<Integer>();
                // The body is a list of 2-byte families; the bound i + 1 < length drops an odd
                // trailing byte.
                for (int i = 0; i + 1 < packet.getBody().getLength(); i += 2) families.add(packet.getBody().getUShort(i));
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int family : families)
                {
                    // Versions are asked only for family 1 and for the families this connection
                    // has a service for.
                    if (family != 0x01 && getService(family) == null) continue;
                    writeShort(body, family);
                    writeShort(body, versionOf(family));
                }
                sendRaw(0x01, 0x17, body.toByteArray(), null);
                fireServicesAdded();
                break;
            }
            case 0x18:
                // The 01/18 version reply is followed by the rate request 01/06, whose answer is
                // 01/07.
                sendRaw(0x01, 0x06, new byte[0], null);
                break;
            case 0x07:
            {
                // Acknowledges every rate class the server listed, then asks for the own info and
                // reports ready.
                int classes = packet.getBody().getUShort(0);
                ByteArrayOutputStream ack = new ByteArrayOutputStream();
                for (int i = 1; i <= classes; i++) writeShort(ack, i);
                sendRaw(0x01, 0x08, ack.toByteArray(), null);
                // Asks for the own info, which arrives as 01/0F below.
                sendRaw(0x01, 0x0e, new byte[0], null);
                ByteArrayOutputStream ready = new ByteArrayOutputStream();
                // One 8-byte entry per service, in insertion order: family, version, then the same
                // two fixed words each time.
                for (AbstractService service : servicesCopy())
                {
                    writeShort(ready, service.getFamily());
                    writeShort(ready, versionOf(service.getFamily()));
                    writeShort(ready, 0x0110);
                    writeShort(ready, 0x164f);
                }
                sendRaw(0x01, 0x02, ready.toByteArray(), null);
                // ONLINE is set before the services' onConnected, so isLoggedIn() is already true
                // inside those calls.
                setState(State.ONLINE, null);
                for (AbstractService service : servicesCopy()) service.onConnected();
                break;
            }
            case 0x0f:
                // The cast holds because registerGenericFactory maps 01/0F to SelfInfoResponse.
                UserInfo ownInfo = ((SelfInfoResponse) command).getUserInfo();
                screenName = new ScreenName(ownInfo.getScreenName());
                // Only a top-level session passes the own icon hash on; a child's icon manager is
                // a separate instance.
                if (parent == null) iconManager.hashArrived(screenName, ownInfo.getTlvs().getTlv(0x1d));
                break;
            default:
                break;
        }
    }

    private int versionOf(int family)
    {
        AbstractService service = getService(family);
        // A configured version wins; otherwise family 1 gets 4 and every other family gets 1.
        return service != null && service.getConfig() != null ? service.getConfig().getVersion() : (family == 0x01 ? 4 : 1);
    }

    private List<AbstractService> servicesCopy()
    {
        synchronized (services)
        {
            // A snapshot lets callers loop over the services and call listeners without holding
            // the lock.
            return new ArrayList<AbstractService>(services.values());
        }
    }

    private void fireServicesAdded()
    {
        List<AbstractService> added = servicesCopy();
        for (ServiceListener listener : serviceListeners) listener.servicesAdded(this, added);
    }

    private static void writeShort(OutputStream out, int value) throws IOException
    {
        // Big-endian low 16 bits; OutputStream.write keeps the low 8 bits of each value.
        out.write(value >> 8);
        out.write(value);
    }

    private void sendRaw(int family, int subtype, byte[] body, SnacEventAdapter listener) throws IOException
    {
        long requestId = requestIds.nextValue();
        // The listener is stored before the frame goes out, so a quick reply on the read thread
        // finds it.
        if (listener != null)
        {
            synchronized (pending)
            {
                pending.put(requestId, listener);
            }
        }
        FlapConnection link = bos;
        if (link == null) throw new IOException("not connected");
        link.send(FlapConnection.CHANNEL_SNAC, snac(family, subtype, requestId, body));
    }

    private void setState(State newState, ConnectionError error)
    {
        State old;
        synchronized (this)
        {
            old = state;
            // FAILED and DISCONNECTED are final, so the first end reason wins and later calls do
            // nothing; the check and the write share the lock.
            if (old == State.FAILED || old == State.DISCONNECTED) return;
            state = newState;
        }
        // Service listeners hear of the removed services before the state listeners hear of the
        // end.
        if (newState == State.FAILED || newState == State.DISCONNECTED)
        {
            List<AbstractService> removed = servicesCopy();
            for (ServiceListener listener : serviceListeners) listener.servicesRemoved(this, removed);
        }
        StateEvent event = new StateEvent(this, old, newState, error);
        // Listeners run on the thread that changed the state, mostly the session thread, outside
        // the lock.
        for (StateListener listener : stateListeners) listener.stateChanged(event);
    }

    public String toString()
    {
        return "OscarConnection[" + screenName + " " + state + "]";
    }

    /** Sends SNAC commands on the BOS link and routes each reply to the listener of its request. */
    public final class SnacProcessor
    {
        private final RequestSender requestSender = new RequestSender();

        public RequestSender getRequestSender()
        {
            return requestSender;
        }
    }

    /** Sends one SNAC command; its replies go to the listener (null: no reply wanted). */
    public final class RequestSender
    {
        public void send(SnacCommand command, SnacEventAdapter listener)
        {
            try
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // writeData fills the body; sendRaw then adds the SNAC header with the next
                // request id.
                command.writeData(body);
                sendRaw(command.getFamily(), command.getSubtype(), body.toByteArray(), listener);
            }
            catch (IOException e)
            {
                // A send failure is only logged; the caller gets no exception, and the listener
                // hears nothing.
                LOG.error("could not send " + command, e);
            }
        }
    }

    private static final class LoginFailedException extends Exception
    {
        /**
         * runSession and signOn wrap this in a LoginError when the login fails.
         */
        private final FailureInfo failure;

        LoginFailedException(FailureInfo failure)
        {
            super(String.valueOf(failure));
            this.failure = failure;
        }
    }
}
