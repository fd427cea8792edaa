/*
 * Tests GTALK account registration against a local sign-up test server, through two registration
 * flows and two parsings of result pages. The flows use the RegisterEvents helpers to drive an
 * IEIMRegisterAccount page by page, and they enter the codes that server.captcha() and
 * server.sms() return. The page tests call RegistrationResultPage.fromString directly. The two
 * class rules run around the whole class, so the server and the settings store exist before
 * writeSettings runs and stay the same for every test.
 */
package com.zalrelix.eim.service.gtalk.account;

import static com.zalrelix.eim.account.RegisterEvents.fill;
import static com.zalrelix.eim.account.RegisterEvents.start;
import static com.zalrelix.eim.account.RegisterEvents.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionValidateParam;
import com.zalrelix.eim.account.EIMKeyAccount.Uid;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.LibSettings;
import com.zalrelix.eim.account.RegisterEvents;
import com.zalrelix.eim.account.SignupStandIn;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Google account sign-up from EIMManagerAccount.createRegister against the stand-in sign-up server (stubs/signup-server).
 */
public class GtalkCreateAccountTest {

    @ClassRule
    public static final SignupStandIn server = new SignupStandIn();

    @ClassRule
    public static final LibSettings lib = new LibSettings();

    @BeforeClass
    public static void writeSettings() throws Exception {
        // The URL is written under the GTALK uid before any test calls start(), so every
        // registration in this class posts to the test server's /mail/signup path.
        lib.write(IEIMRegisterAccount.Uid.GTALK, "EIMGalkUrlAccountCreate=" + server.url("/mail/signup"));
    }

    @Test
    public void accountIsCreatedAfterAnEmptyFieldAndItsNameIsThenTaken() throws Exception {
        RegisterEvents events = start(IEIMRegisterAccount.Uid.GTALK);
        IEIMPageRegister page = events.last();
        assertNotNull(value(page, Uid.CaptchaImage));
        // An untouched page must fail local validation instead of reaching the server, and the
        // exception's key must be NameFirst, the field reported for an empty form.
        try {
            events.registration.submitPage(page);
            fail("submitted empty");
        } catch (EIMExceptionValidateParam e) {
            assertEquals(Uid.NameFirst, e.getKey().getUid());
        }
        fillForm(page, "hank", server.captcha());
        // A null result from validate means the name passed the availability check before the real
        // submit.
        assertNull(events.validate(page, Uid.UserID, "hank"));
        events.registration.submitPage(page);
        assertEquals(IEIMRegisterAccount.State.Finished, events.registration.getState());
        // The finished page reports the full address built from the chosen name "hank".
        assertEquals("hank@gmail.com", value(events.last(), Uid.UserID));

        // The second registration runs against the same server in the same test, so "hank" is
        // already taken and its validate result is InvalidParameter instead of null.
        RegisterEvents again = start(IEIMRegisterAccount.Uid.GTALK);
        server.captcha();
        assertEquals(EIMErrorRegister.InvalidParameter, again.validate(again.last(), Uid.UserID, "hank"));
    }

    /**
     * Without an availability check of the name the account waits for an SMS check.
     */
    @Test
    public void wrongCaptchaBringsANewOneThenTheSmsCheckCreatesTheAccount() throws Exception {
        RegisterEvents events = start(IEIMRegisterAccount.Uid.GTALK);
        IEIMPageRegister page = events.last();
        fillForm(page, "iris", "wrongword");
        server.captcha();
        // A wrong captcha does not throw here; the failure arrives through the events object as an
        // error code and a cause.
        events.registration.submitPage(page);
        assertEquals(EIMErrorRegister.RegistrationFormat, events.errors.get(0));
        assertTrue(events.causes.get(0).getMessage(), events.causes.get(0).getMessage().contains("word verification"));
        // The server must also send a fresh captcha image, which shows up among the updated
        // fields.
        assertNotNull(events.updated.get(Uid.CaptchaImage));
        fill(page, Uid.CaptchaText, server.captcha());
        events.registration.submitPage(page);
        // The next page asks for a phone number and a country, and the page after it, at position
        // 2, takes the verification key.
        fill(events.last(), Uid.PhoneNo, "+49 30 1234567", Uid.Country, "Germany");
        events.registration.submitPage(events.last());
        assertEquals(2, events.last().getPosition());
        fill(events.last(), Uid.VerificationKey, server.sms());
        events.registration.submitPage(events.last());
        // If the state is not Finished, the collected causes become the failure message.
        assertEquals(String.valueOf(events.causes), IEIMRegisterAccount.State.Finished, events.registration.getState());
        assertEquals("iris@gmail.com", value(events.last(), Uid.UserID));
    }

    @Test
    public void emptyCaptchaErrorIsReportedAsTheCaptchaError() throws Exception {
        // The error div for the captcha is empty, yet the reported message still names the word
        // verification, and the state is 3.
        RegistrationResultPage page = RegistrationResultPage.fromString(
                "<html><body><div class=\"errormsg\" id=\"errormsg_0_newaccountcaptcha\"></div></body></html>");
        assertEquals(3, page.getState());
        assertTrue(page.getMessage(), page.getMessage().contains("word verification"));
    }

    @Test
    public void pageWithoutResultOrErrorIsReportedAsAnError() throws Exception {
        // A page with neither a result nor an error div gets the same state 3 as the captcha case,
        // with a fixed message.
        RegistrationResultPage page = RegistrationResultPage.fromString("<html><body><p>Please wait</p></body></html>");
        assertEquals(3, page.getState());
        assertEquals("Unknow error", page.getMessage());
    }

    /**
     * Every field that the form checks gets a value, and the password and its confirmation match,
     * so only the name and the captcha text vary between tests.
     */
    private static void fillForm(final IEIMPageRegister page, final String name, final String captcha) throws Exception {
        fill(page, Uid.NameFirst, "Test", Uid.NameLast, "User", Uid.UserID, name, Uid.Password, "secret-pass",
                Uid.PasswordConfirm, "secret-pass", Uid.SecureQuestion1, "Where were you born?",
                Uid.SecureAnswer1, "Berlin", Uid.Country, "Germany", Uid.CaptchaText, captcha);
    }
}
