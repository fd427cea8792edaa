/*
 * Holds one registration's parameters as key-to-value pairs in insertion order, and every access
 * locks on the map itself. Because keys compare by Uid, the map holds at most one entry per Uid.
 * Package code adds keys with addParam and sets values with setParamValue, which checks each
 * value, and validateAll checks them all. Public methods only read.
 */
package com.zalrelix.eim.account;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class EIMListParamAccount
{
    private final Map params;
    
    /**
     * Copies while holding the source map's lock, so concurrent changes to the source cannot
     * interleave with the copy; keys and values are shared, not duplicated.
     */
    EIMListParamAccount(EIMListParamAccount listParamAccount) 
    {
    	synchronized(listParamAccount.params)
    	{
    		params = new LinkedHashMap(listParamAccount.params);
    	}
	}

	EIMListParamAccount()
    {
        params = new LinkedHashMap();
    }

    public final int getSize()
    {
        synchronized(params)
        {
            return params.size();
        }
    }
    
    /**
     * Returns a new snapshot set that callers can iterate without holding the lock.
     */
    public final Set getListKey()
    {
        synchronized(params)
        {
            return new LinkedHashSet(params.keySet());
        }
    }
    
    /**
     * Lookup goes through key equality, that is, by Uid. Null is returned both for a missing key
     * and for a key stored with a null value.
     */
    public final Object getValue(EIMKeyAccount key)
        throws NullPointerException
    {
        if(null == key)
            throw new NullPointerException("key");
        
        synchronized(params)
        {
            return params.get(key);
        }
    }
    
    /**
     * Linear scan that returns the stored key instance, with the flags and limits the list was
     * built with, or null if no key has that Uid.
     */
    public final EIMKeyAccount getKey(EIMKeyAccount.Uid uid)
        throws NullPointerException
    {
        if(null == uid)
            throw new NullPointerException("key uid");
        
        synchronized(params)
        {
            for(Iterator it = params.entrySet().iterator();it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                
                if(((EIMKeyAccount)entry.getKey()).getUid().equals(uid))
                {
                    return (EIMKeyAccount)entry.getKey();
                }
            }
        }
        
        return null;
    }
    
    /**
     * An output-only key must be added with a null value. An existing key for the same Uid is
     * never replaced: the call logs a warning and returns false.
     */
    final boolean addParam(EIMKeyAccount key, Object value)
        throws NullPointerException, IllegalArgumentException
    {
        if(null == key)
            throw new NullPointerException("key");
        
        if(true == key.isOutput() && false == key.isInput() && null != value)
            throw new IllegalArgumentException("Should not provide value in output key: " + key);
        
        boolean success = false;
        synchronized(params)
        {
            if(false == params.containsKey(key))
            {
                params.put(key, value);
                success = true;
            }
        }
        
        if(false == success)
        {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "Param already exists: " + key);
        }
        
        return success;
    }
    
    /**
     * containsKey tells a missing key apart from one mapped to null. A missing key logs a warning,
     * and both cases return null.
     */
    final Object removeParam(EIMKeyAccount key)
        throws NullPointerException
    {
        if(null == key)
            throw new NullPointerException("key");
        
        Object value = null;
        int count = 0;
        
        synchronized(params)
        {
            if(params.containsKey(key))
            {
                value = params.remove(key);
                count = 1;
            }
        }
        
        if(0 == count)
        {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "Param doesn't exists: " + key);
        }
        
        return value;
    }

    /**
     * Validation runs before the lock, so an invalid value leaves the map unchanged. The call
     * inserts an absent key or replaces an existing value, and it warns only when a non-null old
     * value differs.
     */
    final void setParamValue(EIMKeyAccount key, Object value)
        throws NullPointerException, EIMExceptionValidateParam
    {
        if(null == key)
            throw new NullPointerException("key");
        
        // Validate param
        key.validateValue(value);
        
        synchronized(params)
        {
            Object old = params.put(key, value);
            if(null != old)
            {
                if( false == old.equals(value) )
                {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "Override value of " + key + " " + old + " -> " + value);
                }
            }
        }
    }

    /**
     * Stops at the first invalid entry and propagates its exception; later entries go unchecked.
     */
    final void validateAll()
        throws EIMExceptionValidateParam
    {
        synchronized(params)
        {
            // Validate params
            for(Iterator it = params.entrySet().iterator();it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                
                ((EIMKeyAccount)entry.getKey()).validateValue(entry.getValue());
            }
        }
    }
    
    public String toString()
    {
        synchronized(params)
        {
            return DbgEx.toString(null, params, 1);
        }
    }
}
