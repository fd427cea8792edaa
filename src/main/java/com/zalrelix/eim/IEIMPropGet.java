package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Map;

/**
 * Get contact properties values. These properties correspond with action type
 * of call {@link com.zalrelix.eim.IEIMCaps#ACTION_PROP_OWNER} for owner, or
 * {@link com.zalrelix.eim.IEIMCaps#ACTION_PROP_CONTACT} for contact. Map keys have
 * same values that returned by
 * {@link com.zalrelix.eim.IEIMCaps#getSupportedPropKey(int)}.
 */
public interface IEIMPropGet
{
    /**
     * Get property supported for current source
     * {@link com.zalrelix.eim.IEIMCaps#ACTION_PROP_OWNER} or current contact
     * {@link com.zalrelix.eim.IEIMCaps#ACTION_PROP_CONTACT}.
     * 
     * @param property
     *            case sensitive key for property
     * @return value stored for supported property or <code>null</code> if no
     *         value assigned
     * @throws NullPointerException
     *             if name is <code>null</code>
     */
    public String getProperty( String property ) throws NullPointerException;

    /**
     * Full properties map.
     * 
     * @return map of keys and values that supported for current source
     *         {@link com.zalrelix.eim.IEIMCaps#ACTION_PROP_OWNER} or contact
     *         {@link com.zalrelix.eim.IEIMCaps#ACTION_PROP_CONTACT}.
     * @see com.zalrelix.eim.IEIMCaps#getSupportedPropKey(int)
     */
    public Map getProperties();

    /**
     * Start retrieval of current source properties values
     * {@link com.zalrelix.eim.IEIMCaps#ACTION_PROP_OWNER} or current contact
     * {@link com.zalrelix.eim.IEIMCaps#ACTION_PROP_CONTACT}.
     * 
     * @throws EIMExceptionNet
     *             if failed to obtain information from server
     */
    public void requestProperties() throws EIMExceptionNet;
}
