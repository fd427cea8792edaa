package com.zalrelix.eim.account;

/**
 * Error type that occurs during account registration. 
 * 
 */
public enum EIMErrorRegister
{
    /**
     * Account with such UID already registered. 
     */
    AlredyRegistered,
    
    /**
     * General I/O error during registration. 
     */
    IOGeneral,
    
    /**
     * IO http error on client side
     */
    HttpProtocol,
    
    /**
     * Server processing error (http error code)
     */
    HttpServer,
    
    /**
     * Invalid registration format
     */
    RegistrationFormat,
    
    /**
     * One of arguments is invalid
     */
    InvalidParameter,
    
    /**
     * Unknown reason. 
     */
    Unknown
    ;
    
    /**
     * Appends " error" to the constant name, so AlredyRegistered prints as "AlredyRegistered
     * error"; use name() where the bare constant is needed.
     */
    public String toString()
    {
        return super.toString() + " error";
    }
}
