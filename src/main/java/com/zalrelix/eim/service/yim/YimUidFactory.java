/*
 * Builds the identifiers used by the YIM service: user ids parsed from strings with an optional
 * service suffix, groups, contacts and conference ids. Validation goes through isValidString with
 * a numeric string type, and failures are logged. A static map links each supported service to a
 * numeric code, used both to check support and to translate codes read from the protocol. The
 * owner's id is parsed once at construction and prefixes each random conference id.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.IdentityFactory;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.conference.ConferenceId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class YimUidFactory extends IdentityFactory {

    private static final boolean strictMode = true;
    /**
     * Upper length bound handed to isValidLength for group names.
     */
    private static final int maxGroupLength = 160;

    /**
     * Numeric codes paired with services in protocolMap; the values must stay distinct for
     * findProtocolByCode to map a code to a single service.
     */
    static final int protocolYim = 0;
    static final int protocolLcs = 1;
    static final int protocolMsn = 2;
    static final int protocolLst = 9;

    private static final int defaultProtocol = protocolYim;
    private final YimUserUid uid;

    /**
     * Parsing errors for the owner's name propagate out of the constructor.
     */
    public YimUidFactory(final String uidName) {
        super();
        this.uid = createUsername(uidName);
    }

    public YimUserUid getUid() {
        return uid;
    }

    /**
     * An existing YimUserUid is returned as is; any other User is logged and reparsed from its id,
     * so a suffix in that id can select the service.
     */
    public final YimUserUid toYimUid(final User uid) {
        if (null == uid) throw new NullPointerException("uid");

        YimUserUid yimUid;
        if (uid instanceof YimUserUid)
            yimUid = (YimUserUid)uid;
        else {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Unexpected uid class: " + uid + ' ' + uid.getClass(), strictMode);
            yimUid = createUsername(uid.getId());
        }
        return yimUid;
    }

    /**
     * Runs string type 1 validation, then parses with no expected service, so the service comes
     * from a trailing separator suffix or defaults to YIM.
     */
    @Override
    public YimUserUid createUsername(final String wsUsername) {
        validateString(wsUsername, 1);
        return YimUserUid.parseUidString(wsUsername);
    }

    @Override
    public Group createGroupName(String wsGroup) {
        validateString(wsGroup, 3);
        return new YimGroup(wsGroup);
    }

    /**
     * Parses with the given service required; a suffix naming a different service throws
     * IllegalArgumentException.
     */
    public YimUserUid createUidWithService(final String uidName,
                                           final EIMUidService uidProtocol)
        throws IllegalArgumentException
    {
        validateString(uidName, 1);
        return YimUserUid.parseUidWithProtocol(uidName, uidProtocol);
    }

    /**
     * Type 1 accepts any non-empty string, even " ", while types 2 and 4 need text left after
     * trimming and type 3 checks the length against maxGroupLength. An unknown type throws instead
     * of returning false.
     */
    @Override
    public boolean isValidString(final String wsString, final int anType) {
        boolean valid;
        String sStringName;
        switch (anType) {
        case 1:
            sStringName = "username";
            valid = null != wsString && wsString.length() > 0;
            break;
        case 2:
            sStringName = "nickname";
            valid = null != wsString && wsString.trim().length() > 0;
            break;
        case 3:
            sStringName = "group";
            valid = isValidLength(wsString, maxGroupLength);
            break;
        case 4:
            sStringName = "conference";
            valid = null != wsString && wsString.trim().length() > 0;
            break;
        default:
            throw new IllegalArgumentException("Unknown string type: " + anType);
        }

        if (false == valid)
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM, "Invalid " + sStringName + ": '" + wsString + '\'');
        return valid;
    }

    public boolean isValidGroup(final String wsGroup) {
        return isValidString(wsGroup, 3);
    }

    public boolean isValidUsername(final String wsUsername) {
        return isValidString(wsUsername, 1);
    }

    /**
     * Null gives null. The LinkedHashSet keeps the input order, and each element must be a User,
     * or the cast throws ClassCastException.
     */
    public final Set toYimUids(final Set setUids) {
        if (null == setUids) return null;

        final Set rc = new LinkedHashSet(setUids.size());

        for (Iterator it = setUids.iterator(); it.hasNext(); ) {
            final User uid = (User) it.next();
            rc.add(toYimUid(uid));
        }
        return rc;
    }

    public String extractId(final Message credential) {
        return null != credential ? credential.getText() : null;
    }

    /**
     * Wraps the password in a Message of kind "plain"; extractId reads the text back.
     */
    public Message createPlainCredential(final String szPassword) {
        return null != szPassword ? new Message(szPassword, "plain") : null;
    }

    @Override
    public ConferenceId createRandomConferenceId() {
        // The id is "<own id>-<seconds since epoch>", e.g. "bob-1200000000"; the number is moved
        // past the last one handed out, so two calls within the same second give different ids.
        return createConferenceId(uid.getId() + '-' + nextConferenceStamp());
    }

    /**
     * Shared by every factory instance and only touched inside the synchronized
     * nextConferenceStamp.
     */
    private static long lastConferenceStamp;

    /**
     * With the clock at 100 and the last stamp at 100, the result is 101, and a further call in
     * that second gives 102, so stamps may run ahead of the clock.
     */
    private static synchronized long nextConferenceStamp() {
        final long now = System.currentTimeMillis() / 1000L;
        lastConferenceStamp = Math.max(now, lastConferenceStamp + 1);
        return lastConferenceStamp;
    }

    public final static Set getProtocols() {
        return Collections.unmodifiableSet(protocolMap.keySet());
    }

    /**
     * A null service returns false without logging; an unmapped one is logged first.
     */
    public final static boolean isSupportedProtocol(final EIMUidService protocol) {
        if (null == protocol) return false;
        boolean supported = protocolMap.containsKey(protocol);
        if (false == supported)
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Unsupported protocol: " + protocol);
        return supported;
    }

    /**
     * Filled once by the static block below and not changed afterwards; HashMap order is
     * unspecified, so code lookups must not depend on it.
     */
    private final static Map protocolMap = new HashMap(4);
    static {
        protocolMap.put(EIMUidService.YIM, new Integer(protocolYim));
        protocolMap.put(EIMUidService.MSN, new Integer(protocolMsn));
        protocolMap.put(EIMUidService.LST, new Integer(protocolLst));
        protocolMap.put(EIMUidService.LCS, new Integer(protocolLcs));
    }

    /**
     * Scans the entries for a matching code: 9 yields LST, while 3 logs a warning and returns
     * null.
     */
    private final static EIMUidService findProtocolByCode(int nCode) {
        for (Iterator it = protocolMap.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) it.next();
            if (((Integer)entry.getValue()).intValue() == nCode)
                return (EIMUidService) entry.getKey();
        }
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM, "Unknow protocol: " + nCode, strictMode);
        return null;
    }

    /**
     * Unlike isSupportedProtocol, an unmapped or null service throws IllegalArgumentException
     * here.
     */
    public final static int getProtocolCode(final EIMUidService protocol) {
        Integer code = (Integer)protocolMap.get(protocol);
        if (null == code)
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);
        return code.intValue();
    }

    /**
     * Always expects the YIM service; any parse failure, such as a suffix naming another service,
     * is logged and defUid is returned.
     */
    public final YimUserUid tryCreateUid(final String szUid, final YimUserUid defUid) {
        YimUserUid uid = defUid;
        try {
            uid = createUidWithService(szUid, EIMUidService.YIM);
        } catch (Exception e) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM, e);
        }
        return uid;
    }

    /**
     * An unknown code logs twice, once in findProtocolByCode and once here, before defUid is
     * returned.
     */
    public final YimUserUid tryCreateUidWithProtocol(final String szUid, final int nProtocolCode, final YimUserUid defUid) {
        YimUserUid uid = defUid;
        final EIMUidService protocol = findProtocolByCode(nProtocolCode);
        if (null != protocol) {
            try {
                uid = createUidWithService(szUid, protocol);
            } catch (Exception e) {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM, e);
            }
        }
        else
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM, "Invalid protocol: " + nProtocolCode);
        return uid;
    }

    /**
     * This is the strict variant. An unknown code raises ProtocolException2, and parse failures
     * propagate as IllegalArgumentException.
     */
    public final YimUserUid createUidWithProtocol(final String szUid, final int nProtocolCode)
        throws ProtocolException2
    {
        final EIMUidService protocol = findProtocolByCode(nProtocolCode);
        if (null == protocol)
            throw new ProtocolException2("Invalid protocol " + nProtocolCode);
        return createUidWithService(szUid, protocol);
    }

    /**
     * An invalid name returns groupDefault unchanged, which can be null.
     */
    public final Group groupOrDefault(final String strGroup, final Group groupDefault) {
        return true == isValidGroup(strGroup) ? createGroupName(strGroup) : groupDefault;
    }

    public final ContactId contactOrDefault(final String strGroup, final ContactId contactDefault) {
        return true == isValidGroup(strGroup) ? createContactId(createGroupName(strGroup)) : contactDefault;
    }

    public final int getMinAttempt() { return 0; }
    public final int getDefaultVersion() { return 0; }
}
