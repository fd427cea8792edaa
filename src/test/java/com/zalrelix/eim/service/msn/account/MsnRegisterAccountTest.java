/*
 * Drives a registration through its pages the way a caller would. start opens a registration and
 * returns a RegisterEvents recorder, fill sets keyed values on a page, and submitPage sends the
 * page. The recorder keeps the state, errors, causes and updated keys that the registration
 * reports. The class rules start the sign-up server and the settings store before writeSettings
 * points the MSN registration at that server, so the tests depend on that order. Before each send,
 * the tests read the expected captcha from the server, because a refused submit brings a new
 * captcha. The first test relies on the account it creates staying on the server for its second
 * half.
 */
package com.zalrelix.eim.service.msn.account;

import static com.zalrelix.eim.account.RegisterEvents.fill;
import static com.zalrelix.eim.account.RegisterEvents.key;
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
import com.zalrelix.eim.account.EIMKeyAccountSelect;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.LibSettings;
import com.zalrelix.eim.account.RegisterEvents;
import com.zalrelix.eim.account.SignupStandIn;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Windows Live ID sign-up from EIMManagerAccount.createRegister against the stand-in sign-up server (stubs/signup-server): the password
 * goes encrypted by MSN_RegisterAccount_Encrypt.js, the regions come from
 * MSN_RegisterAccount_RegionData.js.
 */
public class MsnRegisterAccountTest {

    /**
     * Started once for the class; its url method gives the address that writeSettings stores.
     */
    @ClassRule
    public static final SignupStandIn server = new SignupStandIn();

    @ClassRule
    public static final LibSettings lib = new LibSettings();

    @BeforeClass
    public static void writeSettings() throws Exception {
        // Stores the server's sign-up page address, with the query kept exactly as given, as the
        // MSN account-create setting.
        lib.write(IEIMRegisterAccount.Uid.MSN, "EIMMsnUrlAccountCreate=" + server.url("/signup.aspx?rollrs=12&lic=1"));
    }

    @Test
    public void accountIsCreatedAfterAnEmptyFieldAndItsNameIsThenTaken() throws Exception {
        // last() is the most recent page the recorder heard, which here is the first form.
        RegisterEvents events = start(IEIMRegisterAccount.Uid.MSN);
        IEIMPageRegister page = events.last();
        try {
            // With nothing filled, submitPage must throw validation before anything is sent, and
            // the key it reports must be UserID.
            events.registration.submitPage(page);
            fail("submitted empty");
        } catch (EIMExceptionValidateParam e) {
            assertEquals(Uid.UserID, e.getKey().getUid());
        }
        // fillForm fills every field except Region; the captcha read now is the one the server
        // currently expects.
        fillForm(page, "jack", server.captcha());
        // A null result means the name passes; in the second half the same name gives
        // InvalidParameter once it is taken.
        assertNull(events.validate(page, Uid.UserID, "jack"));
        // The valid Region list is refreshed after Country has been filled; the test expects
        // exactly these four names for the United States.
        events.registration.updateParamKey(page, key(page, Uid.Region));
        assertEquals(new HashSet<String>(Arrays.asList("Alabama", "California", "New York", "Texas")),
                ((EIMKeyAccountSelect) key(page, Uid.Region)).getListValueValid());
        fill(page, Uid.Region, "California");
        events.registration.submitPage(page);
        // The message prints the recorded causes, so a failed run shows why the registration did
        // not finish.
        assertEquals(String.valueOf(events.causes), IEIMRegisterAccount.State.Finished, events.registration.getState());
        // The finished page reports the full address, which is the name plus the Domain filled in
        // fillForm.
        assertEquals("jack@live.com", value(events.last(), Uid.UserID));

        // A fresh registration for the same name, which the first half has just created on the
        // server.
        RegisterEvents again = start(IEIMRegisterAccount.Uid.MSN);
        page = again.last();
        fillForm(page, "jack", server.captcha());
        assertEquals(EIMErrorRegister.InvalidParameter, again.validate(page, Uid.UserID, "jack"));
        again.registration.updateParamKey(page, key(page, Uid.Region));
        fill(page, Uid.Region, "California");
        // Sent anyway, the taken name is refused with a new captcha; the form goes again with another name.
        again.registration.submitPage(page);
        // The refusal comes back as a recorded cause rather than as an exception from submitPage,
        // so the same page can be filled and sent again.
        assertTrue(String.valueOf(again.causes), again.causes.get(0).getMessage().contains("UID is not available"));
        // Both the name and the captcha change, since the refusal brought a new captcha and the
        // old answer no longer matches.
        fill(page, Uid.UserID, "jill", Uid.CaptchaText, server.captcha());
        again.registration.submitPage(page);
        assertEquals("jill@live.com", value(again.last(), Uid.UserID));
    }

    @Test
    public void wrongCaptchaIsRefusedWithANewOne() throws Exception {
        RegisterEvents events = start(IEIMRegisterAccount.Uid.MSN);
        IEIMPageRegister page = events.last();
        // The current captcha is read but not used, so the word filled below is a wrong answer.
        server.captcha();
        fillForm(page, "kate", "wrongwrd");
        fill(page, Uid.Country, "Germany");
        // Country changes after fillForm, so the Region list is refreshed for it; the only error
        // the test expects is the captcha one.
        events.registration.updateParamKey(page, key(page, Uid.Region));
        events.registration.submitPage(page);
        assertEquals(EIMErrorRegister.InvalidParameter, events.errors.get(0));
        assertTrue(events.causes.get(0).getMessage().contains("wrong captcha"));
        // The refusal also reports a new captcha image among the updated keys; the next answer is
        // read from the server again.
        assertNotNull(events.updated.get(Uid.CaptchaImage));
        fill(page, Uid.CaptchaText, server.captcha());
        events.registration.submitPage(page);
        assertEquals("kate@live.com", value(events.last(), Uid.UserID));
    }

    /**
     * fill takes key and value pairs. GregorianCalendar months start at zero, so month 4 is May.
     * The postal code goes in as an Integer, and Region is left for each test to set.
     */
    private static void fillForm(final IEIMPageRegister page, final String name, final String captcha) throws Exception {
        fill(page, Uid.UserID, name, Uid.Domain, "live.com", Uid.Password, "secret1", Uid.PasswordConfirm, "secret1",
                Uid.SecureQuestion1, "Favorite teacher", Uid.SecureAnswer1, "Mrs Smith", Uid.NameFirst, "Test",
                Uid.NameLast, "User", Uid.Gender, "Female", Uid.Birthday, new GregorianCalendar(1980, 4, 1).getTime(),
                Uid.Country, "United States", Uid.PostalCode, 90210, Uid.CaptchaText, captcha);
    }
}
