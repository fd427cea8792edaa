package com.zalrelix.eim.account;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.PropertySource;
import org.apache.mina.filter.codec.ProtocolCodecException;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine of an account registration: keeps the state and the listeners, builds each page of
 * the flow through {@link #handlePage}, checks and refreshes single parameters through the other
 * hooks and tells the listeners what came back. Every call runs in the caller's thread.
 */
public abstract class RegisterAccountBase implements RegisterAccountHandler {

    protected final boolean traceEnabled = EIMLogger.getLogger().canLogInfo(EIMLogger.Loc.CREATE_ACCOUNT);

    private final IEIMRegisterAccount.Uid uid;
    private final PropertySource settings;
    private final URL registerUrl;
    private final List<IEIMListenerRegister> listeners = new CopyOnWriteArrayList<IEIMListenerRegister>();
    private volatile State state = State.Created;
    private PropertiesConnection connection;

    /**
     * @param registerUrl the first page of the registration, null where the service has none.
     */
    protected RegisterAccountBase(final IEIMRegisterAccount.Uid uid, final PropertySource settings,
                                  final URL registerUrl) {
        this.uid = uid;
        this.settings = settings;
        this.registerUrl = registerUrl;
    }

    /**
     * Builds the next page: the first one for a null page, else the one after the submitted page.
     */
    protected abstract RegistrationPage handlePage(final IEIMPageRegister page)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount;

    /**
     * Checks a value with the server; returns null when it is accepted, else the error.
     */
    protected EIMErrorRegister validateParameter(final IEIMPageRegister page, final EIMKeyAccount key,
                                                 final Object value)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
        throw new IllegalArgumentException("This parameter cannot be validated remotely : " + key);
    }

    /**
     * Returns the new value of a parameter the server gives, such as a fresh captcha.
     */
    protected Object updateParameter(final IEIMPageRegister page, final EIMKeyAccount key)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
        throw new IllegalArgumentException("This parameter cannot be updated remotely : " + key);
    }

    /**
     * Returns the key that replaces the given one, such as a choice rebuilt from another value.
     */
    protected EIMKeyAccount updateParameterKey(final IEIMPageRegister page, final EIMKeyAccount key)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
        throw new IllegalArgumentException("This parameter key cannot be updated remotely : " + key);
    }

    public IEIMRegisterAccount.Uid getUid() {
        return uid;
    }

    public String getDescription() {
        return uid.getName() + " account registration";
    }

    /**
     * The host and port of the registration URL.
     */
    public PropertiesConnection getPropertiesConnectDefault() {
        return new PropertiesConnection(registerUrl.getHost(),
                registerUrl.getPort() < 0 ? registerUrl.getDefaultPort() : registerUrl.getPort());
    }

    public void addListener(final IEIMListenerRegister listener) throws NullPointerException {
        if (null == listener) {
            throw new NullPointerException("listener");
        }
        listeners.add(listener);
    }

    public void removeListener(final IEIMListenerRegister listener) throws NullPointerException {
        if (null == listener) {
            throw new NullPointerException("listener");
        }
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public void startRegistration(final IPropertiesConnection properties) throws IllegalStateException {
        if (state != State.Created) {
            throw new IllegalStateException("Registration already started: " + state);
        }
        final IPropertiesConnection given = null != properties ? properties : getPropertiesConnectDefault();
        connection = given instanceof PropertiesConnection ? (PropertiesConnection) given
                : new PropertiesConnection(given.getHostName(), given.getPort(), given.getTimeOutMs(), given.getProxy());
        state = State.Waiting;
        if (!receivePage(null)) {
            state = State.Failed;
        }
    }

    public void cancelRegistration() throws IllegalStateException {
        if (!state.isStarted()) {
            throw new IllegalStateException("Registration not in progress: " + state);
        }
        state = State.Cancelled;
    }

    /**
     * Checks the values of the page first; a refused submit leaves the registration on the
     * submitted page, so it can be sent again.
     */
    public void submitPage(final IEIMPageRegister page)
            throws NullPointerException, IllegalStateException, EIMExceptionValidateParam {
        if (null == page) {
            throw new NullPointerException("page");
        }
        if (state != State.InProgress) {
            throw new IllegalStateException("Registration not in progress: " + state);
        }
        page.getListParam().validateAll();
        receivePage(page);
    }

    /**
     * Checks every value of a submitted page before a flow sends it on.
     */
    protected void submitPageData(final IEIMPageRegister page) throws EIMExceptionRegisterAccount {
        try {
            page.getListParam().validateAll();
        } catch (EIMExceptionValidateParam e) {
            throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, e.getMessage(), e);
        }
    }

    /**
     * Builds the page after the given one and hands it to the listeners; false if that failed.
     */
    private boolean receivePage(final IEIMPageRegister page) {
        final RegistrationPage next;
        try {
            next = handlePage(page);
        } catch (Exception e) {
            fireError(e);
            return false;
        }
        state = next.hasMorePages() ? State.InProgress : State.Finished;
        for (final IEIMListenerRegister listener : listeners) {
            listener.onReceivePage(next);
        }
        return true;
    }

    /**
     * Checks the value locally, then with the server where the key allows it.
     */
    public void validateParam(final IEIMPageRegister page, final EIMKeyAccount key, final Object value)
            throws NullPointerException, EIMExceptionValidateParam {
        if (null == page || null == key) {
            throw new NullPointerException("page or key");
        }
        key.validateValue(value);
        EIMErrorRegister error = null;
        if (key.canValidateRemote()) {
            try {
                error = validateParameter(page, key, value);
            } catch (Exception e) {
                fireError(e);
                return;
            }
        }
        for (final IEIMListenerRegister listener : listeners) {
            listener.onParamValidated(page, key, value, error);
        }
    }

    public void updateParam(final IEIMPageRegister page, final EIMKeyAccount key)
            throws NullPointerException, IllegalArgumentException {
        checkOnPage(page, key);
        try {
            final Object value = updateParameter(page, key);
            page.setParamValue(key, value);
            fireParamUpdated(page, key, value);
        } catch (Exception e) {
            fireError(e);
        }
    }

    public void updateParamKey(final IEIMPageRegister page, final EIMKeyAccount keyNew)
            throws NullPointerException, IllegalArgumentException {
        final EIMKeyAccount keyOld = checkOnPage(page, keyNew);
        final EIMKeyAccount key;
        try {
            key = updateParameterKey(page, keyNew);
        } catch (Exception e) {
            fireError(e);
            return;
        }
        page.getListParam().removeParam(keyOld);
        page.getListParam().addParam(key, null);
        for (final IEIMListenerRegister listener : listeners) {
            listener.onParamKeyUpdated(page, keyOld, key);
        }
    }

    private static EIMKeyAccount checkOnPage(final IEIMPageRegister page, final EIMKeyAccount key) {
        if (null == page || null == key) {
            throw new NullPointerException("page or key");
        }
        final EIMKeyAccount onPage = page.getListParam().getKey(key.getUid());
        if (null == onPage) {
            throw new IllegalArgumentException("No such key in page: " + key);
        }
        return onPage;
    }

    /**
     * Tells the listeners a parameter of the page has a new value.
     */
    protected void fireParamUpdated(final IEIMPageRegister page, final EIMKeyAccount key, final Object value) {
        for (final IEIMListenerRegister listener : listeners) {
            listener.onParamUpdated(page, key, value);
        }
    }

    private void fireError(final Exception cause) {
        final EIMErrorRegister error;
        if (cause instanceof EIMExceptionRegisterAccount) {
            error = ((EIMExceptionRegisterAccount) cause).getError();
        } else if (cause instanceof ProtocolCodecException) {
            error = EIMErrorRegister.HttpProtocol;
        } else if (cause instanceof IOException) {
            error = EIMErrorRegister.IOGeneral;
        } else {
            error = EIMErrorRegister.Unknown;
        }
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, uid + " registration: " + error, cause);
        for (final IEIMListenerRegister listener : listeners) {
            listener.onError(error, cause);
        }
    }

    /**
     * The settings the registration was created with.
     */
    protected PropertySource getSettings() {
        return settings;
    }

    /**
     * The first page of the registration.
     */
    protected URL getBaseUrl() {
        return registerUrl;
    }

    /**
     * The connection given to {@link #startRegistration}, or the default one.
     */
    protected PropertiesConnection getConnectionSettings() {
        return connection;
    }

    @Override
    public String toString() {
        return uid + " registration " + state;
    }
}
