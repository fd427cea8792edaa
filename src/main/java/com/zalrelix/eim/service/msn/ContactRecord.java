package com.zalrelix.eim.service.msn;

/**
 * BaseContact implements this: getPersonalMessage and getPresence hold the name and status
 * replaced by the last change.
 */
public interface ContactRecord {
    /**
     * Get the contact's e-mail address.
     *
     * @return contact e-mail address
     */
    EmailAddress getContact();

    /**
     * Get the name of this contact.
     *
     * @return the name of this contact
     */
    String getDisplayName();

    /**
     * Get the status of this contact.
     *
     * @return the status of this contact
     */
    PresenceStatus getStatus();

    /**
     * Get the previously set name of this contact.
     *
     * @return the previous name of this contact
     */
    String getPersonalMessage();

    /**
     * Get the previous status of this contact.
     *
     * @return the previous status of this contact
     */
    PresenceStatus getPresence();

    /**
     * Get the flags identifying this contact.
     *
     * @return the flags that identify this contact
     */
    ContactFlags getFlags();

    /**
     * Get the attributes of this contact.
     *
     * @return the attributes of this contact
     */
    ContactLookup getAttributes();

    /** The address under the name most callers use. */
    default EmailAddress getAccount() {
        return getContact();
    }

    default ContactLookup getStore() {
        return getAttributes();
    }
}
