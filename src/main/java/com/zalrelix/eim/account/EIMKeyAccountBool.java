/*
 * Boolean-valued account key: any non-null Boolean passes, and any other type fails at the cast in
 * validateImpl(Object), which validateValue turns into a validation error.
 */
package com.zalrelix.eim.account;

public final class EIMKeyAccountBool extends EIMKeyAccount
{
    public EIMKeyAccountBool(Uid uid, int prop)
    {
        super(uid, prop);
    }
    
    protected void validateImpl(Boolean value)
        throws EIMExceptionValidateParam    
    {
    }

    @Override
    protected void toStringEx(StringBuilder sb)
    {
        sb.append("{bool}");
    }
    
    @Override
    protected void validateImpl(Object value)
        throws EIMExceptionValidateParam
    {
        validateImpl((Boolean)value);
    }
}
