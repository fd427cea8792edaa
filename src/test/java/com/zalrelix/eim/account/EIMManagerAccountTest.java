/*
 * Drives account registration through EIMManagerAccount.createRegister for the two services that
 * support it. Both run against a local sign-up server whose URLs are written into the lib settings
 * before any test. The helper first submits an empty user name and expects InvalidParameter and a
 * fresh captcha image. It then resubmits with a name, reaches Finished, and shows that a second
 * registration with that name is refused. For the services without registration, createRegister
 * must throw UnsupportedOperationException naming their id.
 */
package com.zalrelix.eim.account;

import static com.zalrelix.eim.account.RegisterEvents.fill;
import static com.zalrelix.eim.account.RegisterEvents.start;
import static com.zalrelix.eim.account.RegisterEvents.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.eim.account.EIMKeyAccount.Uid;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Account registration from EIMManagerAccount.createRegister, which reads lib/&lt;service&gt;.properties:
 * AIM and ICQ sign-up against the stand-in sign-up server (stubs/signup-server).
 */
public class EIMManagerAccountTest {

    /**
     * As class rules, the server and the settings are set up once around all tests of the class.
     */
    @ClassRule
    public static final SignupStandIn server = new SignupStandIn();

    @ClassRule
    public static final LibSettings lib = new LibSettings();

    @BeforeClass
    public static void writeSettings() throws Exception {
        // Each service gets its own path on the local server.
        lib.write(IEIMRegisterAccount.Uid.AIM, "EIMOscarUrlAccountCreate=" + server.url("/productsweb/"));
        lib.write(IEIMRegisterAccount.Uid.ICQ, "EIMOscarUrlAccountCreate=" + server.url("/register/"));
    }

    @Test
    public void aimAccountIsCreatedAfterAnEmptyNameAndItsNameIsThenTaken() throws Exception {
        signUp(IEIMRegisterAccount.Uid.AIM, "larry");
    }

    @Test
    public void icqAccountIsCreatedAfterAnEmptyNameAndItsNameIsThenTaken() throws Exception {
        signUp(IEIMRegisterAccount.Uid.ICQ, "molly");
    }

    /**
     * The form with its captcha, refused for the empty name with a new captcha, then the result
     * page; a second sign-up with the same name is refused.
     */
    private static void signUp(final IEIMRegisterAccount.Uid uid, final String name) throws Exception {
        // The first page must already carry a captcha image before anything is filled in.
        RegisterEvents events = start(uid);
        IEIMPageRegister page = events.last();
        assertNotNull(value(page, Uid.CaptchaImage));
        // fill takes pairs of field id and value; server.captcha() gives the answer used for the
        // captcha field.
        fill(page, Uid.UserID, "", Uid.Password, "secret1", Uid.CaptchaText, server.captcha());
        events.registration.submitPage(page);
        // The empty name gives the first recorded error, and its cause carries the server's
        // message.
        assertEquals(EIMErrorRegister.InvalidParameter, events.errors.get(0));
        assertEquals("Please make sure that the Screen Name field is at least 3 characters long.",
                events.causes.get(0).getMessage());
        // The refused form comes back with a new captcha image, which the next fill answers.
        assertNotNull(events.updated.get(Uid.CaptchaImage));
        // The password is not filled in again, so the page must still hold it from the first fill.
        fill(page, Uid.UserID, name, Uid.CaptchaText, server.captcha());
        events.registration.submitPage(page);
        // If the state is not Finished, the recorded causes serve as the failure message and show
        // why.
        assertEquals(String.valueOf(events.causes), IEIMRegisterAccount.State.Finished, events.registration.getState());
        assertEquals(name, value(events.last(), Uid.UserID));

        // A separate registration with the same name and a different password.
        RegisterEvents again = start(uid);
        fill(again.last(), Uid.UserID, name, Uid.Password, "secret2", Uid.CaptchaText, server.captcha());
        again.registration.submitPage(again.last());
        assertEquals(EIMErrorRegister.InvalidParameter, again.errors.get(0));
        assertEquals("The name " + name + " is already taken", again.causes.get(0).getMessage());
        server.captcha(); // the new captcha of the refused form
    }

    @Test
    public void yahooAndMyspaceHaveNoRegistration() {
        for (IEIMRegisterAccount.Uid uid : new IEIMRegisterAccount.Uid[] {IEIMRegisterAccount.Uid.YIM, IEIMRegisterAccount.Uid.MYSPACE}) {
            try {
                // uid.getUid() is the id passed to createRegister, and the exception message must
                // contain it.
                EIMManagerAccount.createRegister(uid.getUid());
                fail(uid + " registered");
            } catch (UnsupportedOperationException e) {
                assertTrue(e.getMessage().contains(String.valueOf(uid.getUid())));
            }
        }
    }
}
