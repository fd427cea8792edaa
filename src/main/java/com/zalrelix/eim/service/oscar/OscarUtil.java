/*
 * Logging wrappers that tag messages with the OSCAR location, a null guard for the connection, and
 * helpers that build users, contact entries and contact ids through an IdFactory. Contact entries
 * come from normalized screen names. A map helper strips null and empty-string values in place.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.IdFactory;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactContext;

import java.util.Iterator;
import java.util.Map;

/**
 * OSCAR static utilities
 */
public final class OscarUtil {
	public static void logInfo(String msg) {
		EIMLogger.getLogger().traceInfo(EIMLogger.Loc.OSCAR, msg);
	}

	public static void logWarn(String msg) {
		EIMLogger.getLogger().traceWarn(EIMLogger.Loc.OSCAR, msg);
	}

	public static void logError(String msg, Throwable ex) {
		EIMLogger.getLogger().traceErr(EIMLogger.Loc.OSCAR, msg, ex);
	}

	/**
	 * Only a null connection fails; the link state is not checked.
	 */
	static void checkConnected(OscarConnection conn) {
		if (null == conn) {
			throw new IllegalStateException("Connection is not available");
		}
	}

	static User toUser(IdFactory factory, ScreenName name) {
		// The factory receives only the normalized form of the screen name.
		return factory.createUsername(name.normalize());
	}

	static ContactEntry getContact(IdFactory factory, ScreenName screenName) {
		return getContact(factory, screenName, null);
	}

	static ContactEntry getContact(IdFactory factory, ScreenName scnName, UserDetails details) {
		User ref = toUser(factory, scnName);
		return getContactByUser(factory, ref, details);
	}

	static ContactEntry getContactByUser(IdFactory factory, User ref) {
		return getContactByUser(factory, ref, null);
	}

	static ContactEntry getContactByUser(IdFactory factory, User userRef, UserDetails details) {
		// Without details a bare contact entry is made; with details the entry is created in a
		// group from those details.
		if (null == details) {
			return factory.createContactEntry(userRef);
		}
		return factory.createContactInGroup(userRef, details);
	}

	static ContactId getContactId(IdFactory factory, ContactContext ci) {
		return getContactId(factory, ci.getScreenName());
	}

	static ContactId getContactId(IdFactory factory, String name) {
		// The name is first turned into a group name by the factory, and that group name becomes
		// the contact id.
		return factory.createContactId(factory.createGroupName(name));
	}

	static void removeEmptyValues(Map<String, Object> params) {
		// Removal goes through the iterator, which avoids ConcurrentModificationException; the
		// map's entry set must support remove. Example: {a="", b=null, c=" ", d=0} becomes {c=" ",
		// d=0}, since whitespace and non-string values stay.
		for (final Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, Object> entry = it.next();
			Object value = entry.getValue();
			if (null == value || value instanceof String && ((String) value).length() == 0) {
				it.remove();
			}
		}
	}
}
