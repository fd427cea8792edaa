package com.zalrelix.eim.account;

/**
 * The registration listener.
 *
 */
public interface IEIMListenerRegister {
    /**
     * Invoked when page {@link IEIMPageRegister} receives.
     */
    void onReceivePage(final IEIMPageRegister page);

    /**
     * Invoked when param {@link EIMKeyAccount} validated.
     */
    void onParamValidated(final IEIMPageRegister page, final EIMKeyAccount key, final Object value,
                          final EIMErrorRegister error);

    /**
     * Invoked when param {@link EIMKeyAccount} updates.
     */
    void onParamUpdated(final IEIMPageRegister page, final EIMKeyAccount key, final Object value);

    /**
     * Invoked when page param key has changed.
     */
    void onParamKeyUpdated(final IEIMPageRegister page, final EIMKeyAccount keyOld, final EIMKeyAccount keyNew);

    /**
     * Invoked when an error occurs.
     *
     * @param error the error.
     * @param cause the exception for the error.
     */
    void onError(final EIMErrorRegister error, final Throwable cause);
}
