/*
 * Reads a contact's personal message from a UBX payload, stores it on the matching contact and
 * tells the Dispatcher of the presence change.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UBX address length, then &lt;Data&gt;&lt;PSM&gt;text&lt;/PSM&gt;...: a contact's personal message.
 */
public class MediaStatusCommand extends MessageCommand {
	/**
	 * Reluctant and DOTALL: matches only the first PSM element, even across line breaks.
	 */
	private static final Pattern PSM = Pattern.compile("<PSM>(.*?)</PSM>", Pattern.DOTALL);

	public MediaStatusCommand(Endpoint context) {
		super(context);
	}

	public String getPersonalMessage() {
		Matcher m = PSM.matcher(getBytes() == null ? "" : Utf8Util.decode(getBytes()));
		// E.g. <PSM>a &amp; b</PSM> gives "a & b"; no payload or no PSM element gives an empty
		// string.
		return m.find() ? StringCodecUtil.unescapeXml(m.group(1)) : "";
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);
		MsnContact contact = (MsnContact) connection.getConfig().getGroup().getContact(getAccount());
		// A sender not in the contact list is ignored.
		if (contact != null) {
			contact.setPersonalMessage(getPersonalMessage());
			((Dispatcher) connection.getConfig()).notifyPresenceChanged(contact);
		}
	}
}
