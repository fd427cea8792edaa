/*
 * Icon-valued account key whose constructors default to Uid.CaptchaImage and PROP_IN; any Icon
 * with positive width and height passes validation.
 */
package com.zalrelix.eim.account;

import javax.swing.Icon;

public final class EIMKeyAccountIcon extends EIMKeyAccount
{
    public EIMKeyAccountIcon()
    {
        this(Uid.CaptchaImage);
    }
    
    public EIMKeyAccountIcon(Uid uid)
    {
        this(uid, PROP_IN);
    }

    public EIMKeyAccountIcon(int prop)
    {
        this(Uid.CaptchaImage, prop);
    }

    /**
     * Output flags are refused here after the base checks. Since the base class lets
     * PROP_CAN_VALIDATE and PROP_SECURE stand only with PROP_OUT, an icon key can carry neither of
     * them.
     */
    public EIMKeyAccountIcon(Uid uid, int prop)
    {
        super(uid, prop);

        if(isOutput())
        {
            throw new IllegalArgumentException("Captcha image is cannot be output");
        }
    }

    protected void validateImpl(Icon value)
        throws EIMExceptionValidateParam    
    {
        if(value.getIconWidth() <= 0 || value.getIconHeight() <= 0)
        {
            throw new EIMExceptionValidateParam("Invalid icon size: " +
                value.getIconWidth() + 'x' + value.getIconHeight(), this, value);
        }
    }

    @Override
    protected void toStringEx(StringBuilder sb)
    {
        sb.append("{icon}");
    }

    @Override
    protected void validateImpl(Object value)
        throws EIMExceptionValidateParam
    {
        validateImpl((Icon)value);
    }
}
