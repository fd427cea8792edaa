package com.zalrelix.eim.model;

/**
 * Factory implementation for creating instances of identity classes.<br>
 * Subclasses may want to override the
 * {@link #isValidString(java.lang.String, int) isValidString} method,
 * to implement string limitations imposed by the specific network.
 */
public class IdentityFactory implements IdFactory {

    /**
     * Checks if the given string is a valid string of the given type.<br>
     * <br>
     * This implementation accepts all known types if the string is not
     * <code>null</code> and its trimmed length is greater than 0.
     *
     * @param input String to check
     * @param type  constant describing the type of the string to check
     * @return <code>true</code> if the string is valid, <code>false</code> otherwise
     */
    protected boolean isValidString(final String input, final int type) {
        // Types 1 to 4 all use the same rule: the input must be non-null and must not be
        // whitespace only. For example, "  " fails.
        boolean rc;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                rc = (null != input) && (0 < input.trim().length());
                break;
            default:
                // An unknown type throws instead of returning false.
                throw new IllegalArgumentException("Unknown string type: " + type);
        }
        return rc;
    }

    public void validateString(final String input, final int type)
            throws IllegalArgumentException {

        // The message names the type and quotes the rejected input.
        if (false == isValidString(input, type)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid ");
            sb.append(getStringTypeName(type));
            sb.append(" string: '");
            sb.append(input);
            sb.append('\'');

            throw new IllegalArgumentException(sb.toString());
        }
    }

    public User createUsername(String input) {
        // Type 1 is username, 3 is group and 4 is conference; this factory never validates type 2
        // (nickname).
        validateString(input, 1);
        return new User(input);
    }

    public Group createGroupName(String groupname) {
        validateString(groupname, 3);
        return new Group(groupname);
    }

    public com.zalrelix.eim.model.conference.ConferenceId createConferenceId(String id) {
        validateString(id, 4);
        return new com.zalrelix.eim.model.conference.ConferenceId(id);
    }

    public com.zalrelix.eim.model.conference.ConferenceId createRandomConferenceId() {
        final String nickname = generateRandomChatName();
        return createConferenceId(nickname);
    }

    /**
     * Generates a (presumably) random nickname. Subclasses can
     * override this method to produce a nickname better suited to the
     * respective service.
     *
     * @return a random nickname
     */
    protected String generateRandomChatName() {
        // "chat" followed by 15 digits from 0 to 9, always 19 characters. Nothing guarantees it is
        // unique.
        StringBuilder sb = new StringBuilder("chat");
        final int digits = 15;
        for (int i = 0; i < digits; i++) {
            // Math.random() is below 1.0, so the digit is 0 to 9.
            final int digit = (int) (10.0 * Math.random());
            sb.append(digit);
        }
        return sb.toString();
    }

    public ContactEntry createContactEntry(final User user) {
        return new ContactEntry(user);
    }

    public ContactEntry createContactInGroup(final User user, final UserDetails group) {
        return new ContactEntry(user, group);
    }

    public ContactId createContactId(final Group uid) {
        return new ContactId(uid);
    }

    public Group getDefaultGroupName() {
        return Group.DEFAULT_INSTANCE;
    }

    /**
     * Returns the name of the type for the given type of a string.
     * Useful for names in error messages.
     */
    protected String getStringTypeName(int type) {
        String name;

        switch (type) {
            case 1:
                name = "Username";
                break;
            case 2:
                name = "Nickname";
                break;
            case 3:
                name = "Group";
                break;
            case 4:
                name = "Conference";
                break;
            default:
                throw new IllegalArgumentException("Unknown string type: " + type);
        }

        return name;
    }

    /**
     * Check length validity. The input must be non-empty; if maxLength is
     * 0 or less, or Integer.MAX_VALUE, no further limit is applied.
     */
    protected final static boolean isValidLength(String input, int maxLength) {
        // Null and empty input fail whatever the limit.
        if (null == input) {
            return false;
        }

        final int inputLength = input.length();
        if (inputLength <= 0) {
            return false;
        }

        // only a real limit is checked against the encoded length
        if ((maxLength > 0) && (maxLength != Integer.MAX_VALUE)) {
            // The limit applies to the length of the byte array from Utf8Util.toBytes, not to
            // input.length().
            int byteLength = com.zalrelix.eim.util.bytes.Utf8Util.toBytes(input).length;
            if (byteLength <= maxLength) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

}
