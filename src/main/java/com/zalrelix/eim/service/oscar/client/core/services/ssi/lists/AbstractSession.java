/*
 * Holds a stored-list group's name, its buddies and its rename listeners for subclasses to build
 * on. The name is read and written under the object's lock, and getName and getScreenName both
 * return that same name. Buddies and listeners sit in copy-on-write lists, so they can be read
 * while others change them.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of the stored list as its listeners see it: the name (its status text), the buddies and the listeners of a rename.
 */
abstract class AbstractSession implements ContactContext
{
    /**
     * Declared as CopyOnWriteArrayList so addIfAbsent is available; a listener added twice is kept
     * once.
     */
    private final CopyOnWriteArrayList<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
    private final List<Contact> contacts = new CopyOnWriteArrayList<Contact>();
    private String statusText;

    protected AbstractSession(SessionConfig config)
    {
        this.statusText = config.getName();
    }

    /** The group's name. */
    protected synchronized String getStatusText()
    {
        return statusText;
    }

    protected synchronized void setStatusText(String text)
    {
        this.statusText = text;
    }

    protected List<StatusListener> getStatusListeners()
    {
        return statusListeners;
    }

    public String getName()
    {
        return getStatusText();
    }

    public String getScreenName()
    {
        return getStatusText();
    }

    public List getContacts()
    {
        // Returns an unmodifiable snapshot copy, so later adds or removes do not show in a list a
        // caller already holds.
        return Collections.unmodifiableList(new ArrayList<Contact>(contacts));
    }

    public void addContact(Contact contact)
    {
        contacts.add(contact);
    }

    public void removeContact(Contact contact)
    {
        // Drops only the first equal entry; addContact does not skip duplicates, so a buddy added
        // twice needs two removes.
        contacts.remove(contact);
    }

    public void addListener(StatusListener listener)
    {
        statusListeners.addIfAbsent(listener);
    }

    public void removeListener(StatusListener listener)
    {
        statusListeners.remove(listener);
    }
}
