/*
 * String-valued key whose value must be one of a fixed set of allowed strings, tested with
 * Set.contains, that is, by equals.
 */
package com.zalrelix.eim.account;

import com.zalrelix.eim.util.ByteUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class EIMKeyAccountSelect extends EIMKeyAccount
{
    private final Set validValues;
    
    public EIMKeyAccountSelect(Uid uid, int prop, String... validValues)
        throws IllegalArgumentException
    {
        this(uid, prop, ByteUtil.setOf(validValues));
    }
    
    /**
     * The set is copied into a LinkedHashSet, so later changes to the caller's set do not affect
     * validation, and iteration keeps the order of the source set.
     */
    public EIMKeyAccountSelect(Uid uid, int prop, Set validValues)
        throws NullPointerException, IllegalArgumentException
    {
        super(uid, prop);
        
        if(null == validValues)
            throw new NullPointerException("listValueValid");
        
        this.validValues = new LinkedHashSet(validValues);
    }

    protected void validateImpl(String value)
        throws EIMExceptionValidateParam    
    {
        if(false == validValues.contains(value))
        {
            throw new EIMExceptionValidateParam("Not in the list with allowed", this, value);
        }
    }
    
    /**
     * Returns a read-only view of the internal copy; any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public final Set getListValueValid()
    {
        return Collections.unmodifiableSet(validValues);
    }
    
    @Override
    protected void toStringEx(StringBuilder sb)
    {
        sb.append("{select count=").append(validValues.size()).append('}');
    }
    
    @Override
    protected void validateImpl(Object value)
        throws EIMExceptionValidateParam
    {
        validateImpl((String)value);
    }
}
