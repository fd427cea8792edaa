/*
 * Drives in-band account registration against a local prosody server that the class starts once
 * through a shell script, and checks each result through RegisterEvents, which records the pages,
 * errors and causes that a registration reports. startServer must run first because it creates the
 * temporary directory whose port file, pid file, trust store and xmpp.properties the tests read.
 * Tests start a registration either directly or through start, which fails unless the state is
 * InProgress, and then submit the first page through fill. stopServer ends the process whose pid
 * the script left in that directory.
 */
package com.zalrelix.eim.service.xmpp.listener;

import static com.zalrelix.eim.account.RegisterEvents.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IEIMUidService;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionValidateParam;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMManagerAccount;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.LibSettings;
import com.zalrelix.eim.account.RegisterEvents;
import com.zalrelix.eim.model.EIMClientFactory;
import com.zalrelix.eim.model.EIMPropertiesIdent;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * In-band registration of XMPP and Facebook accounts from EIMManagerAccount.createRegister on prosody (src/test/prosody/start.sh, with
 * registration allowed; users alice, bob and carol exist).
 */
public class XmppAccountRegisterTest {

    /**
     * Class-wide rule whose write method sets library settings for one registration type; the
     * Facebook test uses it to point that registration at the local server.
     */
    @ClassRule
    public static final LibSettings lib = new LibSettings();

    /**
     * Directory passed to the start script; the port, pid, trust store and client properties are
     * all read back from it.
     */
    private static File run;
    /**
     * Port the server listens on, read once after the script has exited with 0.
     */
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        run = Files.createTempDirectory("prosody").toFile();
        // inheritIO sends the script's output to the test console, and waitFor blocks until the
        // script returns, so the port file must exist by the time it is read.
        Process start = new ProcessBuilder("sh", "src/test/prosody/start.sh", run.getPath()).inheritIO().start();
        assertEquals("prosody start", 0, start.waitFor());
        // The file is read as ASCII and trimmed, so a trailing newline such as "5222\n" still
        // parses to 5222.
        port = Integer.parseInt(new String(Files.readAllBytes(new File(run, "port").toPath()), StandardCharsets.US_ASCII).trim());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        long pid = Long.parseLong(new String(Files.readAllBytes(new File(run, "prosody.pid").toPath()), StandardCharsets.US_ASCII).trim());
        // ProcessHandle.of is empty when no process has that pid, in which case nothing is
        // destroyed.
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
    }

    /**
     * Registration and login over STARTTLS, trusting the server's certificate.
     */
    @Test
    public void registeredAccountLogsIn() throws Exception {
        // The SSL context takes its trust anchors from the server's own PKCS12 store and no key
        // managers, so STARTTLS can verify the server's certificate without any client
        // certificate.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream store = new FileInputStream(new File(run, "truststore.p12"))) {
            trusted.load(store, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // The same connection object serves both the registration and the later login.
        EIMXmppPropertiesConnection connection = new EIMXmppPropertiesConnection("localhost", port, tls, true, true, true);
        // RegisterEvents is attached before startRegistration so that it records the first page.
        RegisterEvents pages = new RegisterEvents(EIMManagerAccount.createRegister(IEIMRegisterAccount.Uid.XMPP.getUid()));
        pages.registration.startRegistration(connection);
        fill(pages, "dave", "dave-secret");
        assertEquals(IEIMRegisterAccount.State.Finished, pages.registration.getState());
        // The user id on the last page joins the chosen name and the server host, here
        // dave@localhost.
        assertEquals("dave@localhost", value(pages.last(), EIMKeyAccount.Uid.UserID));

        IClient client = EIMClientFactory.create(IEIMUidService.XMPP, new EIMPropertiesIdent("dave@localhost", "dave-secret"),
                new File(run, "xmpp.properties"));
        client.connect(connection);
        // The loop polls isOnline every 50 ms for up to 10 seconds in case connect returns before
        // login finishes.
        long end = System.currentTimeMillis() + 10000;
        while (!client.isOnline() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("online", client.isOnline());
        client.disconnect();
    }

    @Test
    public void facebookAccountIsRegisteredOnTheFacebookHost() throws Exception {
        // Points the Facebook registration's main host and port at the local server; the next
        // assertion reads the port back through getPropertiesConnectDefault.
        lib.write(IEIMRegisterAccount.Uid.FACEBOOK, "EIMFbHostMain=localhost\nEIMFbPortMain=" + port);
        IEIMRegisterAccount registration = EIMManagerAccount.createRegister(IEIMRegisterAccount.Uid.FACEBOOK.getUid());
        assertEquals(port, registration.getPropertiesConnectDefault().getPort());
        RegisterEvents pages = new RegisterEvents(registration);
        registration.startRegistration(null);
        fill(pages, "erin", "erin-secret");
        assertEquals("erin@localhost", value(pages.last(), EIMKeyAccount.Uid.UserID));
    }

    @Test
    public void takenNameIsRefusedAndCanBeSentAgain() throws Exception {
        RegisterEvents pages = start(EIMManagerAccount.createRegister(IEIMRegisterAccount.Uid.XMPP.getUid()));
        fill(pages, "alice", "other");
        // alice exists already, so the first error is AlredyRegistered and the state stays
        // InProgress, which lets the same first page be filled and sent again.
        assertEquals(EIMErrorRegister.AlredyRegistered, pages.errors.get(0));
        assertEquals(IEIMRegisterAccount.State.InProgress, pages.registration.getState());
        fill(pages, "frank", "frank-secret");
        assertEquals(IEIMRegisterAccount.State.Finished, pages.registration.getState());
    }

    @Test
    public void emptyRequiredFieldIsRefusedBeforeSending() throws Exception {
        RegisterEvents pages = start(EIMManagerAccount.createRegister(IEIMRegisterAccount.Uid.XMPP.getUid()));
        IEIMPageRegister page = pages.last();
        // Only the user id is filled, so submitPage must throw for the password key, and the page
        // count staying at 1 shows that no further page arrived.
        RegisterEvents.fill(page, EIMKeyAccount.Uid.UserID, "gina");
        try {
            pages.registration.submitPage(page);
            fail("submitted without password");
        } catch (EIMExceptionValidateParam e) {
            assertEquals(EIMKeyAccount.Uid.Password, e.getKey().getUid());
        }
        assertEquals(1, pages.pages.size());
    }

    /**
     * Attaches the recorder before starting over a plain host and port connection, and puts the
     * recorded causes into the failure message if the state is not InProgress.
     */
    private static RegisterEvents start(final IEIMRegisterAccount registration) {
        RegisterEvents events = new RegisterEvents(registration);
        registration.startRegistration(new PropertiesConnection("localhost", port));
        assertEquals(String.valueOf(events.causes), IEIMRegisterAccount.State.InProgress, registration.getState());
        return events;
    }

    /**
     * Always fills the first recorded page, so a retry after a refusal resends that same page with
     * new values.
     */
    private static void fill(final RegisterEvents events, final String user, final String password) throws Exception {
        IEIMPageRegister page = events.pages.get(0);
        RegisterEvents.fill(page, EIMKeyAccount.Uid.UserID, user, EIMKeyAccount.Uid.Password, password);
        events.registration.submitPage(page);
    }
}
