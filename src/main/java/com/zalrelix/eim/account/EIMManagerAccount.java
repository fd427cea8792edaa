/*
 * Resolves service uids and names against the Uid enum and builds account registration handlers
 * per service. createRegister finds the service by uid, derives its properties file under the
 * "lib" directory, and picks a service-specific factory. The resulting handler is wrapped in
 * AccountRegister, which checks that the uids match and then forwards every IEIMRegisterAccount
 * call to the handler. The static arrays are filled once, in enum declaration order, and back the
 * list getters, which hand out copies.
 */
package com.zalrelix.eim.account;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.service.gtalk.account.GtalkCreateAccount;
import com.zalrelix.eim.service.oscar.registration.AimAccountFactory;
import com.zalrelix.eim.service.oscar.registration.IcqAccountFactory;

import java.io.File;
import java.util.Locale;

/**
 * The Registration Account manager.<br>
 * Gives access to the account registration by EIM-UID.
 */
public final class EIMManagerAccount {

    /**
     * names and uids are parallel arrays: index i of each holds the name and uid of the same Uid
     * constant, so AIM/10 sits at index 0.
     */
    private final static String[] names;
    private final static int[] uids;

    /**
     * A relative path, so java.io.File resolves it against the process working directory when the
     * file is opened.
     */
    private final static File libDirectory;

    static {
        final int count = IEIMRegisterAccount.Uid.values().length;
        uids = new int[count];
        names = new String[count];

        // num advances in step with values(), so each slot index equals the constant's ordinal and
        // the two arrays stay aligned.
        int num = 0;
        for (final IEIMRegisterAccount.Uid value : IEIMRegisterAccount.Uid.values()) {
            uids[num] = value.getUid();
            names[num] = value.getName();
            num++;
        }

        libDirectory = new File("lib");
    }


    public static String getNameService(final int uid) throws IllegalArgumentException {
        return findServiceByUid(uid).getName();
    }

    /**
     * Matching ignores case, so "icq" resolves to ICQ and returns 20; an unknown name throws
     * IllegalArgumentException.
     */
    public static int getUidServiceByName(final String name) throws IllegalArgumentException {
        return findServiceByName(name).getUid();
    }

    /**
     * Returns a copy so callers cannot alter the shared static array that every caller relies on.
     */
    public static String[] getListService() {
        return names.clone();
    }

    public static int[] getListUidService() {
        return uids.clone();
    }

    /**
     * Linear scan over all constants, returning the first match; for example 51 yields GTALK and
     * 52 throws.
     */
    private static IEIMRegisterAccount.Uid findServiceByUid(final int uid) {
        for (final IEIMRegisterAccount.Uid value : IEIMRegisterAccount.Uid.values()) {
            if (value.getUid() == uid) {
                return value;
            }
        }

        throw new IllegalArgumentException("Invalid service uid: " + uid);
    }

    /**
     * A null name never matches, because equalsIgnoreCase(null) returns false, so it ends in the
     * "Invalid service name: null" exception.
     */
    private static IEIMRegisterAccount.Uid findServiceByName(final String name) {
        for (final IEIMRegisterAccount.Uid value : IEIMRegisterAccount.Uid.values()) {
            if (value.getName().equalsIgnoreCase(name)) {
                return value;
            }
        }

        throw new IllegalArgumentException("Invalid service name: " + name);
    }


    /**
     * The account registration handler constructor.
     *
     * @param uid the EIM-UID of those service.
     * @throws IllegalArgumentException      if the uid is unknown.
     * @throws UnsupportedOperationException if the service has no account registration.
     */
    public static final IEIMRegisterAccount createRegister(final int uid)
            throws IllegalArgumentException, UnsupportedOperationException {
        // An unknown uid fails here, before any properties file or handler is built.
        final IEIMRegisterAccount.Uid service = findServiceByUid(uid);
        final File file = getPropertiesFile(service);

        RegisterAccountHandler registration = null;

        // If the chosen factory returns null, or a constant has no case, registration stays null
        // and the check below turns that into UnsupportedOperationException.
        switch (service) {
            case AIM:
                registration = AimAccountFactory.createFromFile(file);
                break;
            case ICQ:
                registration = IcqAccountFactory.createFromFile(file);
                break;
            case MSN:
                registration = com.zalrelix.eim.service.msn.account.MsnRegisterAccount.create(file);
                break;
            case XMPP:
                registration = com.zalrelix.eim.service.xmpp.listener.XmppAccountFactory.createFromFile(file);
                break;
            case YIM:
                registration = com.zalrelix.eim.service.yim.account.YimAccountFactory.createFromFile(file);
                break;
            case GTALK:
                registration = GtalkCreateAccount.createFromFile(file);
                break;
            case FACEBOOK:
                registration = com.zalrelix.eim.service.facebook.account.FacebookAccountFactory.createFromFile(file);
                break;
            case MYSPACE:
                registration = com.zalrelix.eim.service.buddy.account.MyspaceAccountFactory.createFromFile(file);
                break;
        }

        if (null == registration) {
            throw new UnsupportedOperationException("No account registration of service " + uid);
        }

        // The wrapper's constructor throws IllegalStateException if the factory built a handler
        // whose uid differs from the requested service.
        return new AccountRegister(service, registration);
    }

    private static File getPropertiesFile(final IEIMRegisterAccount.Uid service) {
        // Locale.ENGLISH keeps the lowercasing independent of the default locale; for example,
        // GTALK gives lib/gtalk.properties.
        final String fileName = service.getName().toLowerCase(Locale.ENGLISH) + ".properties";
        return new File(libDirectory, fileName);
    }


    /**
     * Pins the requested service uid and delegates the whole registration API to the factory-built
     * handler without adding state.
     */
    private final static class AccountRegister implements IEIMRegisterAccount {

        private final RegisterAccountHandler registration;

        private final IEIMRegisterAccount.Uid uid;


        AccountRegister(final Uid uid, final RegisterAccountHandler registration) {
            // Enum constants are singletons, so the reference comparison is enough to detect a
            // mismatch.
            if (uid != registration.getUid()) {
                throw new IllegalStateException("UIDs differ " + uid + "!=" + registration.getUid());
            }

            this.registration = registration;
            this.uid = uid;
        }

        public Uid getServiceUid() {
            return uid;
        }

        @Override
        public String getDescription() {
            return registration.getDescription();
        }

        @Override
        public PropertiesConnection getPropertiesConnectDefault() {
            return registration.getPropertiesConnectDefault();
        }

        @Override
        public void addListener(final IEIMListenerRegister listener) throws NullPointerException {
            registration.addListener(listener);
        }

        @Override
        public void removeListener(final IEIMListenerRegister listener) throws NullPointerException {
            registration.removeListener(listener);
        }

        @Override
        public void startRegistration(final IPropertiesConnection properties) throws IllegalStateException {
            registration.startRegistration(properties);
        }

        @Override
        public void cancelRegistration() throws IllegalStateException {
            registration.cancelRegistration();
        }

        @Override
        public void submitPage(final IEIMPageRegister page)
                throws NullPointerException, IllegalStateException, EIMExceptionValidateParam {
            registration.submitPage(page);
        }

        @Override
        public void validateParam(final IEIMPageRegister page, final EIMKeyAccount key, final Object value)
                throws NullPointerException, EIMExceptionValidateParam {
            registration.validateParam(page, key, value);
        }

        @Override
        public void updateParam(final IEIMPageRegister page, final EIMKeyAccount key)
                throws NullPointerException, IllegalArgumentException {
            registration.updateParam(page, key);
        }

        @Override
        public void updateParamKey(final IEIMPageRegister page, final EIMKeyAccount keyNew)
                throws NullPointerException, IllegalArgumentException {
            registration.updateParamKey(page, keyNew);
        }

        @Override
        public State getState() {
            return registration.getState();
        }

        @Override
        public String toString() {
            // Produces, for example, ICQ [20] followed by the handler's description in single
            // quotes.
            return uid.getName() + " [" + uid.getUid() + "] '" + getDescription() + '\'';
        }
    }
}
