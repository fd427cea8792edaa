package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread-safe bag of string keys to non-null values. Once a key holds a value, later puts to that
 * key must use exactly the same class until the key is removed.
 */
public class PropertyBag
    implements Cloneable
{
    public static final String TITLE        = "Title";
    public static final String IS_PUBLIC   = "IsPublic";
    public static final String USER_INVITER = "UserInviter";
    private final Map values;

    /**
     * Used only by clone(). The map is copied, but the values themselves are shared with the
     * source bag.
     */
    private PropertyBag(PropertyBag from)
    {
        this.values = new HashMap(from.values);
    }

    public PropertyBag()
    {
        // The cast picks the Map constructor; a bare null would match both one-argument
        // constructors. With no map, the bag starts with capacity 2.
        this((Map) null);
    }

    public PropertyBag(String key, Object value)
    {
        // Goes through putAll, so a null key or value still throws NullPointerException.
        this(Collections.singletonMap(key, value));
    }

    public PropertyBag(Map init)
    {
        values = new HashMap((null != init) ? init.size() : 2);
        // Entries go through put, so they get the same null and class checks as later calls.
        if (null != init)
            putAll(init);
    }

    public synchronized boolean isEmpty()
    {
        return values.isEmpty();
    }

    public synchronized int size()
    {
        return values.size();
    }

    /**
     * Puts all values from the map through {@link #put(String, Object)}.
     */
    public synchronized void putAll(Map init)
    {
        for (Iterator i = init.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            put((String) entry.getKey(), entry.getValue());
        }
    }

    /**
     * @return null if there was no previous association.
     * @throws IllegalArgumentException
     *             if has different value class.
     */
    public synchronized Object put(String key, Object value)
    {
        if (null == key)
            throw new NullPointerException("key");
        if (null == value)
            throw new NullPointerException("value");
        Object old = values.get(key);
        // The class must match exactly, so a subclass is rejected too. For example, if the key
        // holds an Integer, putting a Long throws.
        if ((null != old) && (old.getClass() != value.getClass()))
            throw new IllegalArgumentException("Invalid class: " + value + " expected: " + old.getClass());
        values.put(key, value);
        return old;
    }

    public synchronized Object remove(String key)
    {
        if (null == key)
            throw new NullPointerException("key");
        return values.remove(key);
    }

    /**
     * Puts value is not null, else does remove().
     * 
     * @return null if there was no previous association.
     * @throws IllegalArgumentException
     *             if has different value class.
     */
    public synchronized Object set(String key, Object value)
    {
        // A null value removes the key, so it never reaches put's null check.
        if (null == value)
            return remove(key);
        return put(key, value);
    }

    /**
     * @return the value or null if there is no key.
     */
    public synchronized Object get(String key)
    {
        if (null == key)
            throw new NullPointerException("key");
        return values.get(key);
    }

    /**
     * @return not null value from the key.
     * @throws IllegalArgumentException
     *             if value not found.
     * @throws ClassCastException
     *             if invalid class.
     */
    public Object getChecked(String key, Class cls)
        throws NullPointerException, IllegalArgumentException, ClassCastException
    {
        Object value = get(key);
        if (null == value)
            throw new IllegalArgumentException("No key " + key);
        // This is an exact class match; a value whose class is a subclass of cls still throws.
        if (value.getClass() != cls)
            throw new ClassCastException("Unexpected class '" + value.getClass() + "' != '" + cls + "' of key: " + key);
        return value;
    }

    /**
     * @throws IllegalStateException
     *             If value and default has different class
     */
    public synchronized Object getOrDefault(String key, Object dflt)
    {
        Object val = values.get(key);
        if (null != val)
        {
            // The class check only runs when a value is present and the default is non-null;
            // otherwise the default is returned unchecked.
            if ((null != dflt) && (val.getClass() != dflt.getClass()))
                throw new IllegalStateException("Invalid default class " + dflt.getClass());
            return val;
        }
        return dflt;
    }

    /**
     * Modify existent PropertyBag, object is not cloned.
     */
    public synchronized void putAllFrom(PropertyBag from)
    {
        // The source is copied under its own lock first. Entries are applied one by one, so a
        // class mismatch part way leaves the earlier entries already set.
        PropertyBag copy = from.clone();
        for (Iterator i = copy.values.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            set((String) entry.getKey(), entry.getValue());
        }
    }

    @Override
    public synchronized PropertyBag clone()
    {
        return new PropertyBag(this);
    }

    @Override
    public synchronized String toString()
    {
        return DbgEx.toString(null, values, 0);
    }
}
