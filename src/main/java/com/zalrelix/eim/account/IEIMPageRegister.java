package com.zalrelix.eim.account;

/**
 * The param page of registration.<br>
 * This is a container for access to those parameters.
 * <p/>
 */
public interface IEIMPageRegister {

    /**
     * Returns the position of page according registration pages list.<br>
     * The first page has zero position. The last page has position number - 1
     */
    int getPosition();

    /**
     * Returns true if there are more pages after this one.
     */
    boolean hasMorePages();

    /**
     * Returns the description, the user message.
     */
    String getDescription();

    /**
     * Returns the parameters to register account.
     */
    EIMListParamAccount getListParam();

    /**
     * Sets user value of parameter.
     *
     * @throws EIMExceptionValidateParam if validation error occurs.
     */
    void setParamValue(final EIMKeyAccount key, final Object value) throws EIMExceptionValidateParam;

    /**
     * Returns the user value of registration parameter.
     *
     * @throws NullPointerException if any argument is null.
     */
    Object getParamValue(final EIMKeyAccount key) throws NullPointerException;
}
