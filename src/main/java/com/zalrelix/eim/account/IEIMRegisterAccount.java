package com.zalrelix.eim.account;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;

/**
 * The Registration Account.<br>
 * Manages the account registration of one account.
 */
public interface IEIMRegisterAccount {

    /**
     * The UID of EIM service.
     *
     */
    enum Uid {
        /**
         * Uids and names must stay unique. Lookups return the first match by uid or by
         * case-insensitive name, and the lowercased name selects lib/<name>.properties.
         */
        AIM(10, "AIM"),
        ICQ(20, "ICQ"),
        MSN(30, "MSN"),
        YIM(40, "YIM"),
        XMPP(50, "XMPP"),
        GTALK(51, "GTALK"),
        FACEBOOK(60, "FACEBOOK"),
        MYSPACE(70, "MYSPACE");

        private final int uidValue;
        private final String serviceName;

        Uid(final int uid, final String name) {
            uidValue = uid;
            serviceName = name;
        }

        public int getUid() {
            return uidValue;
        }

        public String getName() {
            return serviceName;
        }
    }

    /**
     * The account registration state.
     */
    enum State {
        /**
         * Registration was just created.
         */
        Created,
        /**
         * Registration is waiting connection.
         */
        Waiting,
        /**
         * Registration is in progress.
         */
        InProgress,
        /**
         * Registration cancel request was sent.
         */
        Cancelling,
        /**
         * Registration was cancelled.
         */
        Cancelled,
        /**
         * Registration has ended with an error.
         */
        Failed,
        /**
         * Registration was finished successfully.
         */
        Finished;

        /**
         * Check state if cancel of registration was requested or processed.
         *
         * @return true if registration was cancelled or was requested cancel.
         */
        public boolean isCancelled() {
            // Cancelling already counts as cancelled, although it is not yet stopped.
            return this == Cancelled || this == Cancelling;
        }

        /**
         * Check state for stop of registration.
         *
         * @return true if registration was stopped.
         */
        public boolean isStopped() {
            // These are the final states. Cancelling is not among them, so a pending cancel is
            // neither stopped nor started.
            return this == Cancelled || this == Finished || this == Failed;
        }

        /**
         * Check state for started procedure of registration.
         *
         * @return true if registration was started.
         */
        public boolean isStarted() {
            // Created is not started. Cancelling is excluded too, even though the registration has
            // not ended.
            return this == Waiting || this == InProgress;
        }
    }


    /**
     * Return the description, the user message.
     */
    String getDescription();

    /**
     * Returns the connection settings.
     */
    PropertiesConnection getPropertiesConnectDefault();


    /**
     * Adds the registration listener.
     *
     * @throws NullPointerException if argument is null.
     */
    void addListener(final IEIMListenerRegister listener) throws NullPointerException;

    /**
     * Removes the registration listener.
     *
     * @throws NullPointerException if argument is null.
     */
    void removeListener(final IEIMListenerRegister listener) throws NullPointerException;

    /**
     * Starts the registration procedure.
     *
     * @param properties the parameters to register account.
     * @throws IllegalStateException if state was not Created.
     * @see #getState()
     * @see IEIMListenerRegister#onReceivePage(IEIMPageRegister)
     */
    void startRegistration(final IPropertiesConnection properties) throws IllegalStateException;

    /**
     * Cancels the registration procedure.
     *
     * @throws IllegalStateException if state was not Waiting or InProgress.
     * @see #getState()
     * @see #startRegistration(IPropertiesConnection)
     */
    void cancelRegistration() throws IllegalStateException;

    /**
     * Submit the page data to register an account.
     *
     * @param page the data page.
     * @throws NullPointerException     if the argument is null.
     * @throws IllegalStateException    if state was not InProgress.
     * @throws EIMExceptionValidateParam if register data invalid.
     * @see State#InProgress
     * @see #getState()
     * @see IEIMListenerRegister#onReceivePage(IEIMPageRegister)
     * @see IEIMPageRegister#getListParam()
     */
    void submitPage(final IEIMPageRegister page)
            throws NullPointerException, IllegalStateException, EIMExceptionValidateParam;

    /**
     * Validates or checks existing of a parameter value.
     *
     * @throws NullPointerException     if any argument is null.
     * @throws EIMExceptionValidateParam if parameter value invalid.
     * @see IEIMListenerRegister#onParamValidated(IEIMPageRegister, EIMKeyAccount, Object, EIMErrorRegister)
     */
    void validateParam(final IEIMPageRegister page, final EIMKeyAccount key, final Object params)
            throws NullPointerException, IllegalArgumentException, EIMExceptionValidateParam;

    /**
     * Updates or recalculates some parameter and its dependencies.
     *
     * @throws NullPointerException     if any argument is null.
     * @throws IllegalArgumentException if the key doesn't exist in page.
     * @see IEIMListenerRegister#onParamUpdated(IEIMPageRegister, EIMKeyAccount, Object)
     */
    void updateParam(final IEIMPageRegister page, final EIMKeyAccount key)
            throws NullPointerException, IllegalArgumentException;


    /**
     * Updates a parameter key (a name) of account.<br>
     * Use to suggest a new name of account.
     *
     * @throws NullPointerException     if any argument is null.
     * @throws IllegalArgumentException if the key has wrong format.
     * @see IEIMListenerRegister#onParamKeyUpdated(IEIMPageRegister, EIMKeyAccount, EIMKeyAccount)
     */
    void updateParamKey(final IEIMPageRegister page, final EIMKeyAccount keyNew)
            throws NullPointerException, IllegalArgumentException;

    /**
     * Returns the state of account registration.
     */
    State getState();
}
