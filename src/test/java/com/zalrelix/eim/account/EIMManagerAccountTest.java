package com.zalrelix.eim.account;

import static com.zalrelix.eim.account.RegisterEvents.fill;
import static com.zalrelix.eim.account.RegisterEvents.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.eim.account.EIMKeyAccount.Uid;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Account registration from EIMManagerAccount.createRegister, which reads lib/&lt;service&gt;.properties:
 * AIM and ICQ sign-up against the stand-in sign-up server (stubs/signup-server).
 */
public class EIMManagerAccountTest {

    private static final File LIB = new File("lib");

    @ClassRule
    public static final SignupStandIn server = new SignupStandIn();

    private static boolean libMade;

    @BeforeClass
    public static void writeSettings() throws Exception {
        libMade = LIB.mkdir();
        write("aim", server.url("/productsweb/"));
        write("icq", server.url("/register/"));
    }

    @AfterClass
    public static void removeSettings() {
        new File(LIB, "aim.properties").delete();
        new File(LIB, "icq.properties").delete();
        if (libMade) {
            LIB.delete();
        }
    }

    private static void write(final String service, final String url) throws Exception {
        Files.write(new File(LIB, service + ".properties").toPath(),
                ("EIMOscarUrlAccountCreate=" + url + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aimAccountIsCreatedAndItsNameIsThenTaken() throws Exception {
        RegisterEvents events = start(IEIMRegisterAccount.Uid.AIM);
        IEIMPageRegister page = events.last();
        assertNotNull(value(page, Uid.CaptchaImage));
        fill(page, Uid.UserID, "larry", Uid.Password, "secret1", Uid.CaptchaText, server.captcha());
        events.registration.submitPage(page);
        assertEquals(String.valueOf(events.causes), IEIMRegisterAccount.State.Finished, events.registration.getState());
        assertEquals("larry", value(events.last(), Uid.UserID));

        RegisterEvents again = start(IEIMRegisterAccount.Uid.AIM);
        fill(again.last(), Uid.UserID, "larry", Uid.Password, "secret2", Uid.CaptchaText, server.captcha());
        again.registration.submitPage(again.last());
        assertEquals(EIMErrorRegister.InvalidParameter, again.errors.get(0));
        assertEquals("The name larry is already taken", again.causes.get(0).getMessage());
    }

    @Test
    public void icqEmptyNameComesBackAsTheFieldErrorThenTheAccountIsCreated() throws Exception {
        RegisterEvents events = start(IEIMRegisterAccount.Uid.ICQ);
        IEIMPageRegister page = events.last();
        fill(page, Uid.UserID, "", Uid.Password, "secret1", Uid.CaptchaText, server.captcha());
        events.registration.submitPage(page);
        assertEquals(EIMErrorRegister.InvalidParameter, events.errors.get(0));
        assertEquals("Please make sure that the Screen Name field is at least 3 characters long.",
                events.causes.get(0).getMessage());
        assertNotNull(events.updated.get(Uid.CaptchaImage));
        fill(page, Uid.UserID, "molly", Uid.CaptchaText, server.captcha());
        events.registration.submitPage(page);
        assertEquals("molly", value(events.last(), Uid.UserID));
    }

    @Test
    public void yahooAndMyspaceHaveNoRegistration() {
        for (IEIMRegisterAccount.Uid uid : new IEIMRegisterAccount.Uid[] {IEIMRegisterAccount.Uid.YIM, IEIMRegisterAccount.Uid.MYSPACE}) {
            try {
                EIMManagerAccount.createRegister(uid.getUid());
                fail(uid + " registered");
            } catch (UnsupportedOperationException e) {
                assertTrue(e.getMessage().contains(String.valueOf(uid.getUid())));
            }
        }
    }

    private static RegisterEvents start(final IEIMRegisterAccount.Uid uid) {
        RegisterEvents events = new RegisterEvents(EIMManagerAccount.createRegister(uid.getUid()));
        events.registration.startRegistration(null);
        assertEquals(String.valueOf(events.causes), IEIMRegisterAccount.State.InProgress, events.registration.getState());
        return events;
    }
}
