/*
 * Looks up names by list type and gives the contact set; getValue and getValues only delegate to
 * getNameOf and getContacts.
 */
package com.zalrelix.eim.service.msn;

import java.util.Set;

public interface ContactLookup {
	public String getNameOf(ListType listType);
	public Set getContacts();

	default String getValue(ListType listType) {
		return getNameOf(listType);
	}

	default Set getValues() {
		return getContacts();
	}
}
