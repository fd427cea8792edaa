/*
 * Reports that one account parameter value failed validation and keeps the key and value so
 * callers can point at the field. The message is composed before the superclass constructor runs.
 * A null key is logged but not rejected.
 */
package com.zalrelix.eim.account;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMException;

public class EIMExceptionValidateParam extends EIMException
{
    private final EIMKeyAccount key;
    private final Object value;
    
    public EIMExceptionValidateParam(String message, EIMKeyAccount key, Object value, Throwable cause)
    {
        super(buildMessage(message, key, value), cause);
        
        if(null == key)
        {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.CREATE_ACCOUNT, "Key is null", true);
        }
        
        this.key = key;
        this.value = value;
    }
    
    public EIMExceptionValidateParam(String message, EIMKeyAccount key, Object value)
    {
        this(message, key, value, null);
    }
    
    public EIMExceptionValidateParam(EIMKeyAccount key, Object value, Throwable cause)
    {
        this(null, key, value, cause);
    }
    
    /**
     * Static because it runs inside the super(...) argument. A null message becomes "Invalid
     * value", so a value 5 gives Invalid value: '5' of key followed by the key's toString.
     */
    private final static String buildMessage(String message, EIMKeyAccount key, Object value)
    {
        if(null == message)
        {
            message = "Invalid value";
        }
        
        return message + ": '" + value + "' of key " + key;
    }
    
    public final EIMKeyAccount getKey()
    {
        return key;
    }
    
    public final Object getValue()
    {
        return value;
    }
}
