package com.zalrelix.eim.service.msn.switchboard;

import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.AbstractProcess;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionHandler;

import java.io.File;

/**
 * A file offered to a contact, on the switchboard the contact is in or, without one, through the
 * messenger. Sending (the MSNSLP invitation and the data) is not written yet (issue 17): invite
 * fails.
 */
public class OutgoingFileTransfer extends AbstractProcess implements OutgoingTransferControl {
	private final Session session;
	private final SessionHandler handler;
	private final ContactEntry contact;
	private final File file;

	public OutgoingFileTransfer(Session session, ContactEntry contact, File file) {
		this.session = session;
		this.handler = session.getConnection();
		this.contact = contact;
		this.file = file;
	}

	public OutgoingFileTransfer(SessionHandler handler, ContactEntry contact, File file) {
		this.session = null;
		this.handler = handler;
		this.contact = contact;
		this.file = file;
	}

	public void invite() throws EIMExceptionNet {
		throw new EIMExceptionNet("MSN file sending is not available: " + file + " to " + contact);
	}

	public void fail(String reason) {
	}
}
