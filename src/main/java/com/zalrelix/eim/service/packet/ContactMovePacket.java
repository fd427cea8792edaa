/*
 * Reads the server's answer to moving a contact between groups in one pass over the pairs. Callers
 * get a success test and a failure text. Values that are not sent stay null. The result starts as
 * RESULT_OK, so an answer without key 66 counts as success as long as the user and both groups are
 * present.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.IMessage.Reason;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

/**
 * Incoming Y7_CHANGE_GROUP answer: 1 owner, 7 contact, 224 old group, 264 new group, 66 result
 * (0 or absent is success).
 */
public final class ContactMovePacket extends ParsedPacket implements RecipientHolder {

    private YimUserUid owner = null;
    private YimUserUid user = null;
    private Group oldGroup = null;
    private Group newGroup = null;
    private int result = ContactListResult.RESULT_OK;

    ContactMovePacket(final IncomingPacket packet, final YimUidFactory factory) {
        super(EventType.ContactMove, packet);
        for (Enumeration e = packet.enumerate(); e.hasMoreElements();) {
            final Packet.Pair pair = (Packet.Pair) e.nextElement();
            switch (pair.getKey()) {
            case 1:
                // The value read so far is the fallback argument for a repeated key. The user and
                // both group keys below follow the same pattern.
                owner = factory.tryCreateUid(pair.getValue(), owner);
                break;
            case 7:
                user = factory.tryCreateUid(pair.getValue(), user);
                break;
            case 224:
                oldGroup = factory.groupOrDefault(pair.getValue(), oldGroup);
                break;
            case 264:
                newGroup = factory.groupOrDefault(pair.getValue(), newGroup);
                break;
            case 66:
                // A key 66 whose value is not a number becomes RESULT_UNSET rather than keeping
                // the initial RESULT_OK.
                result = pair.getIntValueOr(ContactListResult.RESULT_UNSET);
                break;
            default:
                logUnusedAttribute(pair);
            }
        }
    }

    @Override
    boolean accepts(final ServiceCode action) {
        return ServiceCode.Y7_CHANGE_GROUP == action;
    }

    /**
     * The owner from key 1 serves as the RecipientHolder recipient.
     */
    public YimUserUid getRecipient() {
        return owner;
    }

    public YimUserUid getUser() {
        return user;
    }

    public Group getOldGroup() {
        return oldGroup;
    }

    public Group getNewGroup() {
        return newGroup;
    }

    /**
     * A server OK is not enough on its own. A missing user, old group or new group still makes the
     * move a failure.
     */
    public boolean isSuccess() {
        return ContactListResult.RESULT_OK == result && null != user && null != oldGroup && null != newGroup;
    }

    public Reason getServerReason() {
        return ContactListResult.toReason(result);
    }

    /**
     * Null fields print as null. The raw code follows the mapped reason, so a code without its own
     * reason still shows up.
     */
    public String describeError() {
        return "Cannot move user '" + user + "' from '" + oldGroup + "' to '" + newGroup + "' ServerError='"
            + getServerReason() + "' [" + result + ']';
    }
}
