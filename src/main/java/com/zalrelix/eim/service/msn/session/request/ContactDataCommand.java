/*
 * Builds the ADL payload that puts contacts on the forward, allow and block lists. It groups the
 * contacts by mail domain into one XML list and keeps the lists and address of the last contact it
 * included.
 */
package com.zalrelix.eim.service.msn.session.request;

import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.RequestCommand;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ADL n length, then &lt;ml&gt;&lt;d n="domain"&gt;&lt;c n="name" l="lists" t="1"/&gt;&lt;/d&gt;&lt;/ml&gt;:
 * puts contacts on lists (forward, allow, block).
 */
public class ContactDataCommand extends RequestCommand {
	/**
	 * Only these three list bits are sent; any other bit of a contact's list number is masked off.
	 */
	private static final int LISTS = ContactListType.FORWARD.getValue() | ContactListType.ALLOW.getValue()
			| ContactListType.BLOCK.getValue();

	private int flags;
	private String address;

	public ContactDataCommand(Endpoint from) {
		super(from);
		setCommand("ADL");
	}

	@Override
	protected boolean hasBinaryPayload() {
		return true;
	}

	public void setContacts(List<ContactEntry> contacts) {
		Map<String, StringBuilder> domains = new LinkedHashMap<String, StringBuilder>();
		for (ContactEntry contact : contacts) {
			EmailAddress email = contact.getContact();
			// Each entry must be an MsnContact or the cast throws. A contact with no address, or
			// with none of the three lists, is left out.
			int lists = ((MsnContact) contact).getListNumber() & LISTS;
			if (email == null || lists == 0) {
				continue;
			}
			flags = lists;
			address = email.getAddress();
			// The address must contain an @. The name before it goes into the c element, and the
			// domain after it keys the d element, in first-seen order.
			String[] parts = address.split("@", 2);
			StringBuilder domain = domains.get(parts[1]);
			if (domain == null) {
				domains.put(parts[1], domain = new StringBuilder());
			}
			domain.append("<c n=\"").append(parts[0]).append("\" l=\"").append(lists).append("\" t=\"1\"/>");
		}
		StringBuilder xml = new StringBuilder("<ml l=\"1\">");
		for (Map.Entry<String, StringBuilder> domain : domains.entrySet()) {
			xml.append("<d n=\"").append(domain.getKey()).append("\">").append(domain.getValue()).append("</d>");
		}
		setPayloadString(xml.append("</ml>").toString());
		// With any count other than one, the address is cleared, while flags keeps the lists of
		// the last contact that was included.
		if (contacts.size() != 1) {
			address = null;
		}
	}

	/** The lists of a request for one contact. */
	public int getFlags() {
		return flags;
	}

	/** The address of a request for one contact, else null. */
	public String getAddress() {
		return address;
	}
}
