package com.zalrelix.eim.account;

import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.eim.account.RegistrationPage;
import com.zalrelix.eim.util.PropertySource;

import java.io.IOException;
import java.net.URL;

/**
 * The Base implementation of registration account with a single data page.
 *
 */
public abstract class BaseAccountRegister extends RegisterAccountBase {

    /**
     * Constructs use URL and the {@link PropertySource}.
     *
     * @param uid              {@link IEIMRegisterAccount.Uid} the id of service.
     * @param property         the properties loader.
     * @param customConnectURL the url of connections.
     */
    protected BaseAccountRegister(final IEIMRegisterAccount.Uid uid,
                                  final PropertySource property,
                                  final URL customConnectURL) {
        // Only forwards to the base. The single-page flow is fixed by handlePage, which is final
        // and cannot be overridden.
        super(uid, property, customConnectURL);
    }

    /**
     * Handles the request of registration, configures and prepares if necessary.
     *
     * @param page the submitted page, page == null then start.
     * @return the registration page containing the related parameter keys returned by server.
     * @throws IllegalArgumentException if the submitted page is not the first one.
     */
    @Override
    protected final RegistrationPage handlePage(final IEIMPageRegister page)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
        // A null page starts registration and yields page 0 with more pages to follow. The one
        // submitted page must be page 0 and yields page 1, the last.
        final RegistrationPage response;

        if (null == page) {
            response = new RegistrationPage(0, true, "Registration Account");

            onRegistrationStart(response);
        } else {
            // Any page other than the first is rejected, since this flow has exactly one data
            // page.
            if (page.getPosition() != 0) {
                throw new IllegalArgumentException("Invalid page position: " + page.getPosition());
            }

            // Data is submitted before the finishing page is built, so onRegistrationSubmit runs
            // only after submitPageData returned without throwing.
            submitPageData(page);

            response = new RegistrationPage(1, false, "Registration Account Finish");

            // Subclasses fill the finishing page with the values returned by the server.
            onRegistrationSubmit(page, response);
        }

        return response;
    }


    /**
     * Invoked before start of registration procedure, configures and prepares if necessary.<br>
     * Prepares the request of registration and returns the parameter of registration page above in response.
     *
     * @param response the response of server containing the related parameter keys returned by server.
     * @throws EIMExceptionRegisterAccount if an registration error occurs.
     */
    protected abstract void onRegistrationStart(final RegistrationPage response)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount;

    /**
     * Invoked for handling response when registration data was submitted,
     * configures and prepares if necessary.
     *
     * @param request  the request containing the related parameter keys with values submitted by user.
     * @param response the response of server containing the related parameter keys with returned values by server.
     * @throws EIMExceptionRegisterAccount if a registration error occurs.
     */
    protected abstract void onRegistrationSubmit(final IEIMPageRegister request, final RegistrationPage response)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount;
}
