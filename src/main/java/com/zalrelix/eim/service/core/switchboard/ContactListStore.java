/*
 * Keeps one string per ListType in an insertion-ordered map, with all reads and writes going
 * through synchronized methods on the instance. add and setRemark simply overwrite through
 * setValue.
 */
package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.service.msn.ContactLookup;
import com.zalrelix.eim.service.msn.ListType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The properties of a contact or of the owner (friendly name, alias, phones) by their type.
 */
public class ContactListStore implements ContactLookup {
	private final Map<ListType, String> values = new LinkedHashMap<ListType, String>();

	public synchronized String getNameOf(ListType type) {
		return values.get(type);
	}

	public synchronized Set getContacts() {
		// Hands back a copy of the keys in insertion order, so callers can iterate it while other
		// threads change the map.
		return new java.util.LinkedHashSet<ListType>(values.keySet());
	}

	public Set getKeys() {
		return getContacts();
	}

	public synchronized void setValue(ListType type, String value) {
		values.put(type, value);
	}

	public void add(ListType type, String value) {
		setValue(type, value);
	}

	public void setRemark(ListType type, String value) {
		setValue(type, value);
	}

	/**
	 * After clear, getNameOf returns null, the same as for a type never set.
	 */
	public synchronized void clear(ListType type) {
		values.remove(type);
	}
}
