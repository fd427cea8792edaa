/*
 * Reads an XML payload carried by this reply and updates the account type of one contact already
 * in the roster. process decodes the payload as UTF-8, parses it, then reads the n attribute of
 * the child d element and the n, t and actual attributes of its d/c descendant. It looks the
 * contact up by the joined address. An unknown contact is silently ignored, and nothing is added
 * to the roster.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.core.switchboard.ContactGroupStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;
import com.zalrelix.eim.util.xml.XmlUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AvatarUpdateCommand extends ReplyCommand {

	public AvatarUpdateCommand(Endpoint context) {
		super(context);
	}

	/**
	 * Tells the base parser that a binary payload follows this reply; getPayload returns it in
	 * process.
	 */
	@Override
	protected boolean hasBinaryPayload() {
		return true;
	}

	@Override
	protected void process(Connection connection) throws IOException {
		super.process(connection);

		// An absent or empty payload leaves nothing to update, so the method stops before touching
		// the roster.
		byte[] data = getPayload();
		if (null == data || data.length == 0)
			return;

		ContactGroupStore contacts = (ContactGroupStore) connection.getConfig().getGroup();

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
			String e = c.getAttribute("actual");

			MsnContact contact = (MsnContact) contacts.getContact(EmailAddress.parse(id + "@" + domain));
			if (null == contact && null != e) {
				contact = (MsnContact) contacts.getContact(EmailAddress.parse(e));
			}
			if (null != contact) {
				// A missing t attribute reads as an empty string from the DOM, which selects
				// account type 1 here.
				contact.setAccountType(m != null && m.length() > 0 ? NumberUtil.parseInt(m) : 1);
			}
		}
		catch (Exception e) {
			// Exceptions from decoding, parsing or lookup end here and are passed to the
			// dispatcher instead of propagating out of process.
			Dispatcher dispatcher = (Dispatcher) connection.getConfig();
			dispatcher.notifyError(e);
		}
	}
}
