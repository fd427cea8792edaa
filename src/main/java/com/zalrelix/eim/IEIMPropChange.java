package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Map;

/**
 * Manipulation with properties. To get current properties values use
 * {@link com.zalrelix.eim.IEIMPropGet}. Map keys have same values that returned by
 * {@link com.zalrelix.eim.IEIMCaps#getSupportedPropKey(int)}.
 */
public interface IEIMPropChange
{
    /** Set (replace) values */
    static final int OPER_SET = 1;

    /**
     * Update values.
     */
    static final int OPER_UPDATE = 2;

    /**
     * Change owner properties.
     * 
     * @param properties
     *            where key is supported property key
     * @param operation
     *            <code>OPER_xxx</code> constants
     * @return <code>true</code> if changed
     * @throws NullPointerException
     *             if argument is <code>null</code>
     * @throws EIMExceptionNet
     *             if failed to change information on server
     */
    public boolean changePropertiesOwner( Map properties, int operation ) throws NullPointerException, EIMExceptionNet;

    /**
     * Set user properties.
     * 
     * @param userName
     *            user name
     * @param properties
     *            where key is supported property key
     * @param operation
     *            <code>OPER_xxx</code> constants
     * @return <code>true</code> if changed
     * @throws IllegalArgumentException
     *             if neither <code>OPER_SET</code> nor
     *             <code>OPER_UPDATE</code>
     * @throws NullPointerException
     *             if <code>userName</code> or <code>properties</code> are
     *             <code>null</code>
     * @throws EIMExceptionNet
     *             if failed to change information on server
     */
    public boolean changePropertiesUser( String userName, Map properties, int operation ) throws NullPointerException,
            IllegalArgumentException, EIMExceptionNet;
}
