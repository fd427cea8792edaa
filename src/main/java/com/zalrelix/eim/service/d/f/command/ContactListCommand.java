/*
 * Handles a contact-list reply that may arrive in either of two forms. parse first tries the form
 * with a binary payload; if that fails it retries without one, and rejects the retry when the last
 * argument is an integer. process then takes one of two paths. It either reports the list
 * memberships of the contact named by the matching ContactDataCommand request, or reads an XML
 * payload describing one contact, adds that contact if unknown and syncs its list flags. Errors on
 * the XML path go to the dispatcher.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.core.switchboard.ContactGroupStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.session.RequestCommand;
import com.zalrelix.eim.service.msn.session.request.ContactDataCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;
import com.zalrelix.eim.util.xml.XmlUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactListCommand extends ReplyCommand {

	/**
	 * Decides which form hasBinaryPayload reports. It starts true and is switched off for good
	 * once the payload form fails to parse.
	 */
	private boolean firstAttempt;

	public ContactListCommand(Endpoint context) {
		super(context);
		firstAttempt = true;
	}

	@Override
	protected boolean hasBinaryPayload() {
		return firstAttempt;
	}

	@Override
	protected boolean parse(ByteBuffer input) {
		// The first attempt expects a payload. Because hasBinaryPayload reads firstAttempt,
		// flipping it before the second super.parse changes how that call reads the input.
		boolean reply = super.parse(input);
		if (!reply) {
			// failed on first attempt
			// second attempt without a binary payload
			firstAttempt = false;
			reply = super.parse(input);

			// the last argument must not be a number
			int len = getArgumentCount();
			// A trailing integer looks like a payload length, so the payload-less form is refused
			// in that case and parse returns false.
			if (reply && len > 0 && NumberUtil.isInteger(getArgument(len - 1))) {
				return false;
			}
		}
		return reply;
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		ContactGroupStore contacts = (ContactGroupStore) connection.getConfig().getGroup();

		// When this reply answers a ContactDataCommand that carried an address and nonzero flags,
		// only the dispatcher is notified and the payload is never parsed.
		RequestCommand request = getRequest();
		if (null != request && request instanceof ContactDataCommand) {
			ContactDataCommand command = (ContactDataCommand) request;

			int listTypes = command.getFlags();
			String addressText = command.getAddress();

			// only adding a contact to forward list, allow list, or block list
			if (null != addressText && listTypes != 0) {
				ContactEntry contactEntry = contacts.getContact(EmailAddress.parse(addressText));
				if (null != contactEntry) {
					Dispatcher dispatcher = (Dispatcher) connection.getConfig();
					// FORWARD, ALLOW and BLOCK are each tested on their own bits, so flags
					// covering two of them produce two notifications. Other bits are ignored.
					if ((listTypes & ContactListType.FORWARD.getValue()) == ContactListType.FORWARD.getValue()) {
						dispatcher.notifyContactListChange(contactEntry, null, ContactListType.FORWARD);
					}
					if ((listTypes & ContactListType.ALLOW.getValue()) == ContactListType.ALLOW.getValue()) {
						dispatcher.notifyContactListChange(contactEntry, null, ContactListType.ALLOW);
					}
					if ((listTypes & ContactListType.BLOCK.getValue()) == ContactListType.BLOCK.getValue()) {
						dispatcher.notifyContactListChange(contactEntry, null, ContactListType.BLOCK);
					}
				}

				// Returns here even when the address is not in the roster, so the payload path is
				// skipped whenever the request had both an address and flags.
				return;
			}
		}

		byte[] data = getPayload();
		if (null == data || data.length == 0) {
			return;
		}

		try {
			String packet = new String(data, "UTF-8");
			Document doc = XmlUtil.parseString(packet);
			if (null == doc)
				return;

			Element rootNode = doc.getDocumentElement();

			Element d = XmlUtil.getChildElement(rootNode, "d");
			String domain = d.getAttribute("n");

			Element c = XmlUtil.getDescendantElement(rootNode, new String[] { "d", "c" });
			String id = c.getAttribute("n");
			String m = c.getAttribute("t");
			String l = c.getAttribute("l");
			String f = c.getAttribute("f");

			// A known contact is reused. A new MsnContact is built only when the joined address is
			// not yet in the roster, and its friendly name and name are both taken from the f
			// attribute.
			MsnContact contact = (MsnContact) contacts.getContact(EmailAddress.parse(id + "@" + domain));
			if (null == contact) {
				contact = new MsnContact(contacts);
				contact.setAccountType(m != null ? NumberUtil.parseInt(m) : 1);
				contact.setContact(EmailAddress.parse(id + "@" + domain));
				contact.setFriendlyName(f);
				contact.setName(f);

				contacts.addContact(contact);
			}

			boolean isOnReverse = contact.isInList(ContactListType.REVERSE);
			// The l attribute is parsed as a decimal bit set of list types. A non-numeric value
			// throws NumberFormatException, which the catch below reports.
			int flags = Integer.parseInt(l);
			// Only contacts not yet flagged REVERSE whose new flags include the REVERSE bit are
			// updated; in every other case the contact is left as it is.
			if (!isOnReverse && (flags & ContactListType.REVERSE.getValue()) == ContactListType.REVERSE.getValue()) {
				// With no length and REVERSE as the only bit, the contact is just marked REVERSE
				// and added to the connection's contacts, with no dispatcher call.
				if (getLength() == 0 && flags == ContactListType.REVERSE.getValue()) {
					contact.setFlag(ContactListType.REVERSE, true);
					connection.getContacts().addContact(contact);
				}
				else {
					// Otherwise each of these five list flags is set or cleared to match the bits
					// in l. A list missing from l is therefore removed from the contact, and
					// listeners are notified once.
					ContactListType[] options = { ContactListType.ALLOW, ContactListType.BLOCK, ContactListType.FORWARD, ContactListType.PENDING, ContactListType.REVERSE };
					for (int k = 0; k < options.length; k++) {
						ContactListType option = options[k];
						if ((flags & option.getValue()) == option.getValue()) {
							contact.setFlag(option, true);
						}
						else {
							contact.setFlag(option, false);
						}
					}

					Dispatcher dispatcher = (Dispatcher) connection.getConfig();
					dispatcher.notifyContactListChange(contact, null);
				}
			}
		}
		catch (Exception e) {
			Dispatcher dispatcher = (Dispatcher) connection.getConfig();
			dispatcher.notifyError(e);
		}
	}
}
