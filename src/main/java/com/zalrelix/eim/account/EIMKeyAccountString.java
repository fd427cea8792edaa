/*
 * String-valued key checked in a fixed order: first an inclusive length range, then an optional
 * regular expression that must match the whole value.
 */
package com.zalrelix.eim.account;

import java.util.regex.Pattern;

public class EIMKeyAccountString extends EIMKeyAccount
{
    private final int lengthMin;
    private final int lengthMax;
    private final Pattern pattern;

    /**
     * Defaults: any length from 0 to Integer.MAX_VALUE and no pattern.
     */
    public EIMKeyAccountString(Uid uid, int prop)
    {
        this(uid, prop, 0, Integer.MAX_VALUE);
    }
   
    public EIMKeyAccountString(Uid uid, int prop, int lengthMin, int lengthMax)
        throws IllegalArgumentException
    {
        this(uid, prop, lengthMin, lengthMax, null);
    }
    
    public EIMKeyAccountString(Uid uid, int prop, int lengthMin, int lengthMax, Pattern pattern)
        throws IllegalArgumentException
    {
        super(uid, prop);
        
        // A negative minimum, or a minimum above the maximum, is rejected; equal limits demand one
        // exact length.
        if(lengthMin < 0 || lengthMin > lengthMax)
        {
            throw new IllegalArgumentException("Invalid range: " + lengthMin + '-' + lengthMax);
        }
        this.lengthMin = lengthMin;
        this.lengthMax = lengthMax;
        
        this.pattern = pattern;
    }
    
    /**
     * Length is String.length(), which counts UTF-16 units. With limits 3-8, "ab" fails as too low
     * and "abcdefghi" as too high. Only a value inside the limits reaches the pattern, and
     * matches() anchors both ends, so pattern [a-z]+ rejects "abc1".
     */
    protected void validateImpl(String value)
        throws EIMExceptionValidateParam    
    {
        int length = value.length();
        
        if(length < lengthMin)
        {
            throw new EIMExceptionValidateParam("Too low length", this, value);
        }
        if(length > lengthMax)
        {
            throw new EIMExceptionValidateParam("Too high length", this, value);
        }
        if(null != pattern)
        {
            if(false == pattern.matcher(value).matches())
            {
                throw new EIMExceptionValidateParam("Pattern does not match " + pattern, this, value);
            }
        }
    }
    
    public final int getLengthMin()
    {
        return lengthMin;
    }
    
    public final int getLengthMax()
    {
        return lengthMax;
    }
    
    public Pattern getPattern()
    {
        return pattern;
    }

    @Override
    protected void toStringEx(StringBuilder sb)
    {
        // Prints text such as {string 3-8, pattern=[a-z]+}; the pattern part is left out when no
        // pattern is set.
        sb.append("{string ").append(lengthMin).append('-').append(lengthMax);
        
        if(null != pattern)
        {
            sb.append(", pattern=").append(pattern);
        }
        sb.append('}');
    }
    
    @Override
    protected void validateImpl(Object value)
        throws EIMExceptionValidateParam
    {
        validateImpl((String)value);
    }
}
