package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.packet.Packet.Pair;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

/**
 * Reply to an IGNORECONTACT request. Every field is filled in the constructor, and a key that is
 * absent or unreadable leaves its field at NOT_SET (-1).
 */
public final class ContactIgnore extends ParsedPacket implements RecipientHolder {
    // Module Static
    public static final int RESULT_SUCCESS = 0;
    /**
     * isSuccess treats only SUCCESS (0) and PENDING (2) as success. FAILED and REJECTED are kept
     * for callers to compare against.
     */
    public static final int RESULT_PENDING = 2;
    public static final int RESULT_FAILED = 3;
    public static final int RESULT_REJECTED = 12;

    /** Flag indicates no value is set */
    private static final int NOT_SET = -1;

    // EVENT: ContactIgnore

    private final YimUserUid uid;

    // 1 - "Ignore" / 2 - "UnIgnore"
    private int ignoreAction = NOT_SET;

    private int result = NOT_SET;

    private YimUserUid recipient = null;

    ContactIgnore(IncomingPacket packet, YimUidFactory keyFactory) {
        super(EventType.ContactIgnore, packet);

        String uidUser = null;
        int version = keyFactory.getMinAttempt();
        Enumeration<Pair> pairs = packet.getPairs();

        // Temp variables
        Pair pair;

        while (pairs.hasMoreElements()) {
            pair = pairs.nextElement();

            switch (pair.getKey()) {
                case 0:
                    uidUser = pair.getValue();
                    break;
                case 1:
                    recipient = keyFactory.tryCreateUid(pair.getValue(), recipient);
                    break;
                case 241:
                    // If key 241 is unreadable, the version read so far is kept.
                    version = pair.getIntValueOr(version);
                    break;
                case 13:
                    ignoreAction = pair.getIntValueOr(NOT_SET);
                    break;
                case 66:
                    result = pair.getIntValueOr(NOT_SET);
                    break;
                default:
                    if (logUnusedEnabled) {
                        logUnusedAttribute(pair);
                    }
                    break;
            }
        }

        // The uid is built after the loop, so key 241 applies whatever its position relative to
        // key 0. The fallback is null, and a null uid makes isSuccess false.
        uid = keyFactory.tryCreateUidWithProtocol(uidUser, version, null);
    }

    public int getResult() {
        return result;
    }

    /**
     * This method checks for values that indicate if the event was successful Does not indicate that it is Ignore or
     * UnIgnore yet (only those are remaining other than the result being in a pending state)
     * 
     * @return True if the event indicates <b>success</b>
     */
    public final boolean isSuccess() {
        // Three things must all hold: a uid exists, the result is 0 or 2, and the action is 1 or
        // 2. For example, result 3 with action 1 gives false, and result 0 with action NOT_SET
        // also gives false.
        return null != uid && (RESULT_SUCCESS == result || (RESULT_PENDING == result)) && (1 == ignoreAction || (2 == ignoreAction));
    }

    /**
     * Returns <code>true</code> if this action was "Ignore" otherwise returns <code>false</code>.
     * 
     * @return <code>true</code> if this action was "Ignore"
     * @throws IllegalStateException
     *             If the function is called when the ignore or un-ignore function was not a success
     */
    public final boolean isIgnoreAction() {
        // Callers must check isSuccess first, because failed or unknown replies throw here.
        if (false == isSuccess()) {
            throw new IllegalStateException("Invalid check for action on error result: " + this);
        }

        // Once isSuccess holds, the action can only be 1 (ignore) or 2 (un-ignore).
        return (1 == ignoreAction);
    }

    /**
     * User UID for the ignore or un-ignore process
     * 
     * @return Contact's UID for this action
     */
    public YimUserUid getUid() {
        return uid;
    }

    /* From class ParsedPacket */
    @Override
    boolean accepts(ServiceCode action) {
        return ServiceCode.IGNORECONTACT == action;
    }

    /* From class Object */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());

        buf.append("\nuid=");
        buf.append(uid);
        buf.append(", recipient=");
        buf.append(recipient);
        buf.append(", ignoreAction=");
        buf.append(ignoreAction);
        buf.append(", result=");
        buf.append(result);
        buf.append(", isSuccess=");
        // isSuccess never throws, so toString works on failed replies too.
        buf.append(isSuccess());

        return buf.toString();
    }

    /* From Interface RecipientHolder */
    @Override
    public YimUserUid getRecipient() {
        return recipient;
    }
}
