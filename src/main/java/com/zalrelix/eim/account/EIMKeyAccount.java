/*
 * Describes one account registration field: the Uid it stands for, a bit set of properties
 * (supplied by the user, shown to the user, optional, updatable, secure) and a type-specific rule
 * that subclasses supply. The constructor masks and cross-checks the flags. validateValue handles
 * null and wrong types before it delegates to validateImpl. equals and hashCode compare only the
 * Uid, so a key finds its map entry whatever its flags or limits.
 */
package com.zalrelix.eim.account;

public abstract class EIMKeyAccount
{
    /**
     * Field is optional, user is not required to fill it
     */
    public static final int PROP_OPTIONAL = 1;
    
    /**
     * Field is provided by user
     */
    public static final int PROP_IN = 1 << 1;
    
    /**
     * Field is provided by manager and should be presented to user
     */
    public static final int PROP_OUT = 1 << 2;

    /**
     * Field can be updated, only makes sense for input fields
     */
    public static final int PROP_CAN_UPDATE = 1 << 3;

    /**
     * Key of a field can be updated, only makes sense for input fields
     */
    public static final int PROP_CAN_UPDATE_KEY = 1 << 4;
    
    /**
     * Can be validated remotely in source resources, e.g. by SMS, Email, CAPTCHA image 
     */
    public static final int PROP_CAN_VALIDATE = 1 << 5;

    /**
     * Value of a key should be kept secure, not visible, encrypted. 
     */
    public static final int PROP_SECURE = 1 << 6;

    /**
     * Mask of the seven defined property bits (value 127); the constructor ANDs the flags with it,
     * so any higher bits passed in are dropped.
     */
    protected static final int PROP_ALL = (1 << 7) - 1;

    
    /**
     * Field is required and edit-able, both input and output. 
     */
    public final static int PROP_OUT_IN = PROP_OUT | PROP_IN;
    
    /**
     * Fixed set of field identities; toString returns the readable description, so keys print as
     * First Name rather than NameFirst.
     */
    public enum Uid
    {
        // General Attributes
        UserID("UID"),
        Domain("Domain"),

        // Personal Attributes
        NameFirst("First Name"),
        NameLast("Last Name"),
        NameFull("Full Name"),
        NameNick("Nick Name"),
        Gender("Gender"),
        Age("Age"),
        Birthday("Birthday"),

        // Home Attributes
        Address("Address"),
        City("City"),
        PostalCode("Postal Code"),
        Country("Country"),
        Region("Region"),

        Email("Alternative Email"),
        WebURL("Web Page"),
        
        // Security Attributes
        Password("Password"),
        PasswordConfirm("Confirm Password"),
        SecureQuestion1("Secure Question"),
        SecureAnswer1("Secure Answer"),
        SecureQuestion2("Secure Question 2"),
        SecureAnswer2("Secure Answer 2"),
        CaptchaImage("Captcha Image"),
        CaptchaText("Captcha Text"),
        
        // User Description
        Description("Description"),
        
        PhoneNo("Phone Number"),
        
        // Special attributes
        TermsOfService("TermsOfService"),
        VerificationKey("Verification Key"),
        ;
        
        private final String description;
        
        private Uid(String description)
        {
            this.description = description;
        }
        
        String getDescription()
        {
            return description;
        }
        
        public String toString()
        {
            return description;
        }
    }
    
    private final Uid uid;
    private final int flags;

    /**
     * Package-private, so only classes in this package can create keys. It rejects contradictory
     * flags: a key must be input or output, both update flags need PROP_IN, and remote validation
     * and secure need PROP_OUT. For example PROP_OUT | PROP_CAN_UPDATE (4 | 8) fails with
     * IllegalArgumentException.
     */
    EIMKeyAccount(Uid uid, int flags)
        throws NullPointerException, IllegalArgumentException
    {
        if(null == uid)
            throw new NullPointerException("uid");
        
        this.uid = uid;
        // The mask is applied before the checks below, so they see only recognised bits.
        this.flags = flags & PROP_ALL;
        
        if(false == isOutput() && false == isInput())
        {
            throw new IllegalArgumentException("At least one input or output should be set: " + this);
        }
        
        if(false == isInput() && true == canUpdate())
        {
            throw new IllegalArgumentException("Only input key can be updateable, not: " + this);
        }
        
        if(false == isInput() && true == canUpdateKey())
        {
            throw new IllegalArgumentException("Only input key can be updateable, not: " + this);
        }
        
        if(false == isOutput() && true == canValidateRemote())
        {
            throw new IllegalArgumentException("Only output key can be remote validateable, not: " + this);
        }
        if(false == isOutput() && true == isSecure())
        {
            throw new IllegalArgumentException("Only output key can be secure, not: " + this);
        }
    }
    
    public final String getDescription()
    {
        return uid.getDescription();
    }
    
    /**
     * Only the Uid is compared, so two keys with the same Uid but different flags or limits are
     * equal; EIMListParamAccount therefore keeps at most one entry per Uid.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if( this == obj )
        {
            return true;
        }
        if( false == obj instanceof EIMKeyAccount)
        {
            return false;
        }
        
        EIMKeyAccount key = (EIMKeyAccount)obj;
        
        if( false == uid.equals(key.uid) )
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    public final int hashCode()
    {
        return uid.hashCode();
    }
    
    public final Uid getUid()
    {
        return uid;
    }
    
    /**
     * Produces text such as 'Age' [IN|OPT] {int 0-150}: the quoted description, the direction
     * tags, the property tags each prefixed by |, then the subclass details from toStringEx. IN
     * and OUT are appended with no separator, so a key with both reads INOUT.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(32);
        
        sb.append('\'').append(uid).append("' [");

        if(isInput())
        {
            sb.append("IN");
        }
        if(isOutput())
        {
            sb.append("OUT");
        }
        if(isOptional())
        {
            sb.append("|OPT");
        }
        if(canUpdate())
        {
            sb.append("|UP");
        }
        if(canUpdateKey())
        {
            sb.append("|UP_KEY");
        }
        if(canValidateRemote())
        {
            sb.append("|VAL");
        }
        
        sb.append("] ");
        
        toStringEx(sb);

        return sb.toString();
    }
    
    /**
     * Subclasses append a summary of their own constraints, such as a range or pattern, to the
     * shared builder.
     */
    protected abstract void toStringEx(StringBuilder sb);
    
    private boolean hasFlag(int flag)
    {
        return 0 != (flags & flag);
    }
    
    /**
     * User is not required to fill the parameter (can be null)
     */
    public final boolean isOptional()
    {
        return hasFlag(PROP_OPTIONAL);
    }
    
    /**
     * User provides this parameter
     */
    public final boolean isInput()
    {
        return hasFlag(PROP_IN);
    }
    
    /**
     * User is presented this parameter. 
     */
    public final boolean isOutput()
    {
        return hasFlag(PROP_OUT);
    }
    
    public final boolean isSecure()
    {
        return hasFlag(PROP_SECURE);
    }
    
    public final boolean canUpdate()
    {
        return hasFlag(PROP_CAN_UPDATE);
    }
    

    public final boolean canUpdateKey()
    {
        return hasFlag(PROP_CAN_UPDATE_KEY);
    }
    
    /**
     * Param can be remotely validated, e.g. by email, SMS, CAPTCHA test.  
     */
    public final boolean canValidateRemote()
    {
        return hasFlag(PROP_CAN_VALIDATE);
    }

    
    /**
     * Null passes only when the key is optional and otherwise fails with "Null value". A non-null
     * value goes to validateImpl, whose cast throws ClassCastException for a wrong type; that
     * exception is rewrapped here as EIMExceptionValidateParam naming the actual class.
     */
    public final void validateValue(Object value)
        throws EIMExceptionValidateParam    
    {
        if(null == value)
        {
            if(false == isOptional())
            {
                throw new EIMExceptionValidateParam("Null value", this, value);
            }
        }
        else
        {
            try
            {
                validateImpl(value);
            }
            catch(ClassCastException e)
            {
                throw new EIMExceptionValidateParam("Invalid value type " + value.getClass(), this, value, e);
            }
        }
    }
    
    /**
     * Receives only non-null values; implementations cast to their expected type and throw
     * EIMExceptionValidateParam for content outside their limits.
     */
    protected abstract void validateImpl(Object value) throws EIMExceptionValidateParam;
}
