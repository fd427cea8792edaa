/*
 * Checked exception for registration failures that carries an EIMErrorRegister category next to
 * the message and cause, so callers can branch on getError() instead of parsing text.
 */
package com.zalrelix.eim.account;

import com.zalrelix.eim.model.exception.EIMException;

/**
 * Exception occurs during registration of EIM account. 
 * 
 */
public class EIMExceptionRegisterAccount extends EIMException
{
    /**
     * Set once per instance; the constructors store whatever category they receive, including
     * null.
     */
    private final EIMErrorRegister error;
    
    public EIMExceptionRegisterAccount(EIMErrorRegister error, String message, Throwable cause)
    {
        super(message, cause);
        
        this.error = error;
    }
    
    public EIMExceptionRegisterAccount(EIMErrorRegister error, String message)
    {
        this(error, message, null);
    }
    
    public EIMExceptionRegisterAccount(EIMErrorRegister error, Throwable cause)
    {
        this(error, null, cause);
    }
    
    public EIMErrorRegister getError()
    {
        return error;
    }
}
