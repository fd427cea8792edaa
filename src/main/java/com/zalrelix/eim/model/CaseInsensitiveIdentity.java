package com.zalrelix.eim.model;

import java.util.Locale;

/**
 * Identity that compares and hashes its name case-insensitively
 * where the subclass asks for it.
 */
public abstract class CaseInsensitiveIdentity extends NameBase
{
    // Implementation
    // ------------------------------------------------------------------------------------
    private final boolean caseInsensitive;

    /**
     * Initializes identity by a name.
     */
    protected CaseInsensitiveIdentity(final String name)
    {
        super(name);
        // Called from this constructor before any subclass constructor body runs, so an override
        // must return a fixed value and must not read subclass fields. The result is cached for
        // the life of the object.
        caseInsensitive = isCaseInsensitive();
    }

    // Abstract Methods
    // ------------------------------------------------------------------------------------

    /**
     * Checks whether id names compared in a case-insensitive manner.
     * @return <code>true</code> to compare id names in a case-insensitive manner,
     * otherwise the base implementation is used.
     * @see #compareName(NameBase)
     * @see #hashCode()
     */
    public abstract boolean isCaseInsensitive();

    /**
     * Compares the identifications case-insensitively if this identity is
     * case-insensitive, otherwise by the base implementation.
     * @return an integer greater than 0 if the instance is greater than the
     * object; 0 (zero) if they are equal; and a integer less than 0 if the
     * instance is less than the object
     */
    public int compareNames(final CaseInsensitiveIdentity base)
    {
        // The mode of this object decides, not that of base. A null base throws
        // NullPointerException in the case-insensitive path.
        if (caseInsensitive)
        {
            if (this == base)
            {
                return 0;
            }
            return this.getId().compareToIgnoreCase(base.getId());
        }
        return super.compareName(base); // Relies on base implementation
    }

    // Overrides
    // ------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if (caseInsensitive)
        {
            // Locale.ENGLISH keeps the hash independent of the default locale, e.g. "ABC" and
            // "abc" hash the same.
            return getId().toLowerCase(Locale.ENGLISH).hashCode();
        }
        return super.hashCode(); // Relies on base implementation
    }

    /**
     * Performs a comparison of this instance to the specified <code>base</code>
     * by {@link #compareNames(CaseInsensitiveIdentity) compareNames}.
     * @param base is a valid object against which this object is to be compared
     * @see #compareNames(CaseInsensitiveIdentity)
     */
    @Override
    public int compareName(final NameBase base)
    {
        // A NameBase that is not a CaseInsensitiveIdentity throws ClassCastException.
        return compareNames((CaseInsensitiveIdentity) base);
    }

    @Override
    public int compareTo(final Object o)
    {
        // Same cast rule: an argument of any other type throws ClassCastException.
        return compareNames((CaseInsensitiveIdentity) o);
    }
}
