/*
 * Holds one contact's address, phone profile, flags and attribute store, plus the current and
 * previous value of both its name and its presence. setName and setStatus move the current value
 * into the previous slot before storing the new one. The getters return the fields as they are.
 */
package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.service.msn.ContactFlags;
import com.zalrelix.eim.service.msn.ContactLookup;
import com.zalrelix.eim.service.msn.ContactRecord;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.PhoneAddress;
import com.zalrelix.eim.service.msn.PresenceStatus;

public abstract class BaseContact implements ContactRecord {
    private EmailAddress contact;
    private PhoneAddress profile;
    private String currentName;
    private PresenceStatus status = PresenceStatus.OFFLINE;
    private String previousName;
    /**
     * Starts equal to status, so before any setStatus call both getStatus and getPresence report
     * OFFLINE.
     */
    private PresenceStatus previousStatus = status;
    private ContactFlags flags = ContactFlags.fromBits(0);
    private final ContactLookup attributes = new ContactListStore();

    public EmailAddress getContact() {
        return contact;
    }

    public String getDisplayName() {
        return currentName;
    }

    public PresenceStatus getStatus() {
        return status;
    }

    /**
     * Returns the name that setName displaced, not a separate stored field.
     */
    public String getPersonalMessage() {
        return previousName;
    }

    public PresenceStatus getPresence() {
        return previousStatus;
    }

    public ContactFlags getFlags() {
        return flags;
    }

    public ContactLookup getAttributes() {
        return attributes;
    }

    public void setContact(EmailAddress contact) {
        this.contact = contact;
    }

    /**
     * A null name is ignored. The first non-null name fills both slots, and after that the old
     * name moves back. Example: setName("A") leaves A and A, then setName("B") leaves current B
     * and previous A.
     */
    public void setName(String name) {
        if (name !=null) {
            if (currentName ==null) {
                previousName=name;
            }
            else {
                previousName= currentName;
            }

            currentName=name;
        }
    }

    /**
     * A null status is ignored. Otherwise the old status becomes the previous one, so two calls
     * with the same status leave both slots equal.
     */
    public void setStatus(PresenceStatus status) {
        if (status!=null) {
            previousStatus= this.status;
            this.status=status;
        }
    }

    public void setFlags(ContactFlags value) {
        this.flags = value;
    }

    public PhoneAddress getProfile() {
        return profile;
    }

    public void setProfile(PhoneAddress profile) {
        this.profile = profile;
    }
}
