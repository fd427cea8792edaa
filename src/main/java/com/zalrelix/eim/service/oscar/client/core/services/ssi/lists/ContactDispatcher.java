/*
 * Fan-out contract for contact-list changes: every method takes the ContactsUpdate plus the new
 * items and their relations, and the replace, update, change, remove and group variants also carry
 * the contact context snapshot from before the change.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import java.util.List;

public interface ContactDispatcher {
    public void notifyAdded(ContactsUpdate cu, List items, List relations);

    public void notifyReplaced(ContactsUpdate cu, ContactContext oldSnapshot,
            List newItems, List relations, Contact change);

    public void notifyUpdated(ContactsUpdate cu, ContactContext oldSnapshot,
            List newItems, List relations, Contact change);

    public void notifyChanged(ContactsUpdate cu, List newItems, List relations,
            ContactContext oldSnapshot, List change);

    public void notifyRemoved(ContactsUpdate cu, List newItems, List relations,
            ContactContext oldSnapshot);
    
    public void notifyGroup(ContactsUpdate cu, ContactContext oldSnapshot,
            List newItems, List relations);
}
