package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;

/**
 * The manipulator conference INIT event.<br></br> The event of conference initialization.<br> Each way of conference
 * initialization has own request.
 *
 * @see EIMTypeConference
 */
public final class EIMEventManipulatorConferenceInit extends EIMEventManipulatorConference {

    /**
     * The manner of conference initialization.
     */
    private final EIMTypeConference type;

    /**
     * The user of invitation.
     */
    private final String user;

    /**
     * The message of invitation for type {@link EIMTypeConference#Invited} or conference message.
     */
    private final IMessage message;

    /**
     * Constructs an instance for invitation.
     *
     * @param uid     the UID of conference.
     * @param type    the manner of conference initialization.
     * @param user    the user UID to invite.
     * @param message the message.
     * @throws NullPointerException if uidConference or type is null.
     * @throws IllegalArgumentException if {@link IMessage#getType()} != 0.
     */
    public EIMEventManipulatorConferenceInit(final String uid,
                                             final EIMTypeConference type,
                                             final String user,
                                             final IMessage message) throws NullPointerException {
        // Only uid and type are required; user and message may be null.
        super(uid);
        if (null == type) throw new NullPointerException("type");

        this.type = type;
        this.user = user;
        // A non-null message must have type 0, otherwise IllegalArgumentException is thrown. The
        // check runs after the fields are set, but a failure still discards the object.
        if (null != message && message.getType() != 0) {
            throw new IllegalArgumentException("Invalid message type: " + message);
        }

        this.message = message;
    }

    /**
     * Returns the type of conference init event.
     *
     * @return the type of init.
     */
    public EIMTypeConference getType() {
        return type;
    }

    /**
     * Returns the user invited.
     *
     * @return the user.
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns the message associated with event, for type {@link EIMTypeConference#Invited} or conference message.
     *
     * @return the message or null.
     */
    public IMessage getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "'Conf Init' : " + super.toString() + ", user=" + user + ", message=" + message;
    }
}
