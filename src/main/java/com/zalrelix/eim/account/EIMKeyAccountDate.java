/*
 * Date-valued account key limited by an earliest and a latest date; either limit may be null,
 * which leaves that side unbounded.
 */
package com.zalrelix.eim.account;

import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

public final class EIMKeyAccountDate extends EIMKeyAccount
{
    private final Date earliest;
    private final Date latest;
    
    /**
     * The upper limit is the current time, read once here and not at each validation, so any value
     * later than the moment this key was built fails as too late.
     */
    public EIMKeyAccountDate(Uid uid, int prop, Date earliest)
    {
        this(uid, prop, earliest, EIMManagerDate.getInstance().getNow());
    }
    
    public EIMKeyAccountDate(Uid uid, int prop, Date earliest, Date latest)
        throws IllegalArgumentException
    {
        super(uid, prop);
        
        this.earliest = earliest;
        this.latest = latest;
        
        // Order is checked only when both limits exist. Equal limits are accepted and allow
        // exactly one instant.
        if(null != earliest && null != latest)
        {
            if(latest.before(earliest))
            {
                throw new IllegalArgumentException("earliest>latest " + earliest + ">" + latest);
            }
        }
    }

    public Date getEarliest()
    {
        return earliest;
    }

    public Date getLatest()
    {
        return latest;
    }
    
    /**
     * Both limits are inclusive because before and after are strict: a value equal to earliest
     * passes, and one millisecond earlier fails as too early.
     */
    protected void validateImpl(Date value)
        throws EIMExceptionValidateParam    
    {
        if(null != earliest)
        {
            if(value.before(earliest))
            {
                throw new EIMExceptionValidateParam("Too early date", this, value);
            }
        }
        if(null != latest)
        {
            if(value.after(latest))
            {
                throw new EIMExceptionValidateParam("Too late date", this, value);
            }
        }
    }
    
    @Override
    protected void toStringEx(StringBuilder sb)
    {
        EIMManagerDate dm = EIMManagerDate.getInstance();
        
        sb.append("{date ");
        // A missing limit prints as -Inf or Inf.
        sb.append(null != earliest ? dm.formatDate(earliest) : "-Inf");
        sb.append(" - ");
        sb.append(null != latest ? dm.formatDate(latest) : "Inf");
        sb.append('}');
    }
    
    @Override
    protected void validateImpl(Object value)
        throws EIMExceptionValidateParam    
    {
        validateImpl((Date)value);
    }
}
