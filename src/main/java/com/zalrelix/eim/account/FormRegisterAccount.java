package com.zalrelix.eim.account;

import com.zalrelix.eim.util.PropertySource;
import org.apache.mina.filter.codec.ProtocolCodecException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A registration through one web form: the first page holds the fields of the form the server
 * sends, submitting it gives the final page with the new account.
 */
public abstract class FormRegisterAccount extends HttpRegisterAccount {

    /**
     * The cookies a flow sends with its requests, kept as that flow decides.
     */
    protected final Collection sessionCookies = new ArrayList();

    protected FormRegisterAccount(final IEIMRegisterAccount.Uid uid, final PropertySource settings, final URL registerUrl) {
        super(uid, settings, registerUrl);
    }

    @Override
    protected final RegistrationPage handlePage(final IEIMPageRegister page)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
        if (null != page && page.getPosition() != 0) {
            throw new IllegalArgumentException("Invalid page position: " + page.getPosition());
        }
        final RegistrationPage response = null == page ? new RegistrationPage(0, true, "Registration Account")
                : new RegistrationPage(1, false, "Registration Account Finish");
        if (null == page) {
            prepareRegistrationPage(response);
        } else {
            submitRegistration(page, response);
        }
        return response;
    }

    /**
     * Loads the form and puts its fields on the first page.
     */
    protected abstract void prepareRegistrationPage(final RegistrationPage pageOut)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount;

    /**
     * Sends the filled form and puts the new account on the final page.
     */
    protected abstract void submitRegistration(final IEIMPageRegister pageIn, final RegistrationPage pageOut)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount;
}
