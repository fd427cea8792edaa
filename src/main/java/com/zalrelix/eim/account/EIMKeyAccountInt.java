/*
 * Integer-valued account key limited to an inclusive range, unbounded by default
 * (Integer.MIN_VALUE to Integer.MAX_VALUE).
 */
package com.zalrelix.eim.account;

public final class EIMKeyAccountInt extends EIMKeyAccount
{
    private final int valueMin;
    private final int valueMax;
    
    public EIMKeyAccountInt(Uid uid, int prop)
    {
        this(uid, prop, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
    
    /**
     * Equal limits are allowed and restrict the key to a single value. A minimum above the maximum
     * is rejected, but only after the base flag checks have run.
     */
    public EIMKeyAccountInt(Uid uid, int prop, int valueMin, int valueMax)
        throws IllegalArgumentException
    {
        super(uid, prop);
        
        if(valueMin > valueMax)
        {
            throw new IllegalArgumentException("Invalid range " + valueMin + '>' +valueMax);
        }
            
        this.valueMin = valueMin;
        this.valueMax = valueMax;
    }
    
    public int getValueMin()
    {
        return valueMin;
    }
    
    public int getValueMax()
    {
        return valueMax;
    }
    
    /**
     * Both ends are inclusive: with range 18-99, 18 and 99 pass, while 17 fails with "Out of
     * range: [18-99]".
     */
    protected void validateImpl(Integer value)
        throws EIMExceptionValidateParam    
    {
        if(value.intValue() < valueMin || value.intValue() > valueMax)
        {
            throw new EIMExceptionValidateParam("Out of range: [" + valueMin + '-' + valueMax + "]", this, value);
        }
    }

    @Override
    protected void toStringEx(StringBuilder sb)
    {
        sb.append("{int ").append(valueMin).append('-').append(valueMax).append('}');
    }
    
    @Override
    protected void validateImpl(Object value)
        throws EIMExceptionValidateParam
    {
        validateImpl((Integer)value);
    }
}
