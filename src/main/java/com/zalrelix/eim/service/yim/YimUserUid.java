/*
 * Identifies a user by username and service. parseUid splits off an optional trailing "/<service
 * uid>" suffix, checks it against any expected service and defaults to YIM. For YIM it also strips
 * a listed domain after the last '@'. The constructor passes the superclass a combined id, bare
 * for YIM and suffixed otherwise, then validates the name and service. Comparison and hashing
 * treat usernames case-insensitively within a service.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.model.CaseInsensitiveIdentity;
import com.zalrelix.eim.model.User;

import java.util.Arrays;
import java.util.Locale;

public final class YimUserUid extends User {

    /**
     * Read once when the class loads; when set, each parse logs the source string and the
     * resulting uid.
     */
    private final static boolean logParseEnabled
        = EIMLogger.getLogger().getTag("YimLogParse", false);

    private final static char protocolSeparator = '/';
    /**
     * Domains stripped from YIM names by parseUid. Every entry is lowercase, so the natural-order
     * sort below agrees with the case-insensitive binary search; an entry with capitals could make
     * the search miss.
     */
    private final static String[] yahooDomains =
    {
        "yahoo.ca",
        "yahoo.cl",
        "yahoo.co.id",
        "yahoo.co.nz",
        "yahoo.co.uk",
        "yahoo.com",
        "yahoo.com.ar",
        "yahoo.com.au",
        "yahoo.com.br",
        "yahoo.com.co",
        "yahoo.com.mx",
        "yahoo.com.my",
        "yahoo.com.pe",
        "yahoo.com.ph",
        "yahoo.com.sg",
        "yahoo.com.tr",
        "yahoo.com.ve",
        "yahoo.com.vn",
        "yahoo.de",
        "yahoo.es",
        "yahoo.fr",
        "yahoo.gr",
        "yahoo.ie",
        "yahoo.in",
        "yahoo.it",
        "yahoo.no",
        "yahoo.pl",
        "yahoo.se",
    };

    private final String username;
    private final EIMUidService protocol;

    static
    {
        // Sorting must happen before any parse, since binarySearch needs a sorted array; static
        // initializers run in textual order, so this runs after the array is filled.
        Arrays.sort(yahooDomains);
    }

    /**
     * The superclass receives the combined id before validation runs, so an empty name or
     * unsupported service throws only after super returns.
     */
    private YimUserUid(final String usernameSource, final EIMUidService protocol)
        throws IllegalArgumentException
    {
        super(protocol == EIMUidService.YIM ? usernameSource : usernameSource + '/' + protocol.getUid());

        if (false == isValidUsername(usernameSource))
            throw new IllegalArgumentException("Invalid username: '" + usernameSource + '\'');
        if (false == YimUidFactory.isSupportedProtocol(protocol))
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);

        this.username = usernameSource;
        this.protocol = protocol;
    }

    public final String getUsername() { return username; }

    public final EIMUidService getProtocol() { return protocol; }

    /**
     * A non-YimUserUid is reparsed from its id. Services are compared first, then usernames
     * ignoring case, so "Bob" and "bob" on one service compare as 0.
     */
    public int compareUid(final User other)
    {
        if (this == other)
            return 0;

        User uidCompared = other;
        if (false == uidCompared instanceof YimUserUid)
            uidCompared = parseUidString(uidCompared.getId());

        final YimUserUid uidOther = (YimUserUid) uidCompared;

        int result = getProtocol().compareTo(uidOther.getProtocol());

        if (0 == result)
            result = getUsername().compareToIgnoreCase(uidOther.getUsername());

        return result;
    }

    @Override
    public int hashCode()
    {
        // Lowercases with a fixed locale so hashes agree with the case-insensitive comparison and
        // do not vary with the default locale.
        return 31 * username.toLowerCase(Locale.ENGLISH).hashCode() + protocol.hashCode();
    }

    static final boolean isValidUsername(final String username)
    {
        return null != username && username.length() > 0;
    }

    private static final YimUserUid parseUid(final String uidString, final EIMUidService protocolCustom)
        throws IllegalArgumentException
    {
        String sourceString = uidString;
        EIMUidService protocolSpecified = null, protocolExtracted = null;

        // A separator at index 0 or as the last character is ignored, so "/x" and "x/" keep their
        // whole text as the name.
        int nIndexProtocolSeparator = sourceString.lastIndexOf(protocolSeparator);
        if (nIndexProtocolSeparator > 0 && nIndexProtocolSeparator < sourceString.length() - 1)
        {
            protocolSpecified = EIMUidService.fromUidString(sourceString.substring(nIndexProtocolSeparator+1));
            // When fromUidString returns null, the string stays intact and the service stays
            // unset, so the slash remains part of the name.
            if (null != protocolSpecified)
            {
                protocolExtracted = protocolSpecified;
                sourceString = sourceString.substring(0, nIndexProtocolSeparator);
            }
        }

        if (null != protocolCustom)
        {
            if (null != protocolSpecified)
            {
                if (protocolSpecified != protocolCustom)
                    throw new IllegalArgumentException("Specified protocol " + protocolSpecified
                                                           + " differs from expected " + protocolCustom
                                                           + " for user '" + uidString + '\'');
            }
            // With no suffix, or a matching one, the expected service wins; a different suffix has
            // already thrown.
            protocolExtracted = protocolCustom;
        }

        if (null == protocolExtracted)
            protocolExtracted = EIMUidService.YIM;

        if (protocolExtracted == EIMUidService.YIM)
        {
            final int nIndexSeparator = sourceString.lastIndexOf('@');
            // Requires text on both sides of the last '@'. The domain match ignores case, so a
            // listed domain written in capitals still matches and is removed along with its '@'.
            if (0 < nIndexSeparator && nIndexSeparator < sourceString.length() - 1)
            {
                final String strLastname = sourceString.substring(nIndexSeparator+1);
                final int nIndex = Arrays.binarySearch(yahooDomains, strLastname, String.CASE_INSENSITIVE_ORDER);
                if (0 <= nIndex)
                    sourceString = sourceString.substring(0, sourceString.length()-strLastname.length()-1);
            }
        }

        final YimUserUid uid = new YimUserUid(sourceString, protocolExtracted);
        if (logParseEnabled)
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM, "Create UserUID: '" + uid + "' from string '" + uidString + "' and protocol: " + protocolCustom);
        return uid;
    }

    static final YimUserUid parseUidString(final String uidSource)
        throws IllegalArgumentException
    {
        return parseUid(uidSource, null);
    }

    static final YimUserUid parseUidWithProtocol(final String uidSource,
                                                 final EIMUidService protocol)
        throws IllegalArgumentException
    {
        if (null == protocol) throw new NullPointerException("uidProtocol");
        return parseUid(uidSource, protocol);
    }

    @Override
    public int compareName(final NameBase other)
    {
        return compareUid((User) other);
    }

    @Override
    public int compareNames(final CaseInsensitiveIdentity other)
    {
        return compareUid((User) other);
    }

    @Override
    public int compareTo(final Object other)
    {
        return compareUid((User) other);
    }
}
