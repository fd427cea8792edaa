/*
 * Sends a file to a contact over MSNSLP. invite sends the INVITE on the session it has, or has the
 * dispatcher open one first. dispatch reacts to the contact's replies: on acceptance it streams
 * the file from a separate thread, and it finishes the transfer at the final OK. State moves from
 * INVITE to ACCEPTED, PROGRESS and COMPLETED, with DECLINED or CANCELED ending it early.
 */
package com.zalrelix.eim.service.msn.switchboard;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.FileTransfer;
import com.zalrelix.eim.service.msn.CallState;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.msnslp.session.P2PMessage;
import com.zalrelix.eim.service.msnslp.session.SlpDataMessage;
import com.zalrelix.eim.service.msnslp.session.SlpFragmentMessage;
import com.zalrelix.eim.service.msnslp.session.SlpInviteMessage;
import com.zalrelix.eim.service.msnslp.session.SlpOkMessage;
import com.zalrelix.eim.service.msnslp.session.SlpResponseMessage;
import com.zalrelix.eim.service.sip.message.SlpBinaryPayload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A file offered to a contact over MSNSLP: an INVITE for the file (its size and name in the
 * context), then, once the contact answers 200 OK, the file in data chunks; the contact's
 * acknowledgement of the last chunk ends it, a 603 means the contact declined. Without a
 * switchboard with the contact, the messenger opens one.
 */
public class OutgoingFileTransfer extends FileTransfer implements OutgoingTransferControl {
	static final String FILE_GUID = "{5D3E02AB-6190-11D3-BBBB-00C04F795683}";
	private static final int APP_ID = 2;

	public OutgoingFileTransfer(Session session, ContactEntry contact, File file) {
		super(session, session.getConnection(), contact, newSessionId(), context(file), file);
		setFileSize(file.length());
	}

	public OutgoingFileTransfer(SessionHandler handler, ContactEntry contact, File file) {
		super(null, handler, contact, newSessionId(), context(file), file);
		setFileSize(file.length());
	}

	private static int newSessionId() {
		// Keeps the low 27 bits of the clock and adds one, so the id lies between 1 and 134217728
		// and is never zero.
		return (int) (System.nanoTime() & 0x7FFFFFF) + 1;
	}

	/** The file context: a 20-byte little-endian header (length, version, size, type) and the UTF-16LE name. */
	private static String context(File file) {
		// The buffer is 574 bytes in all: a 20-byte header of length 574, value 2, the 8-byte file
		// size and value 1, then up to 518 bytes of name. The last 36 bytes, and any space a
		// shorter name leaves, stay zero.
		ByteBuffer context = ByteBuffer.allocate(574).order(ByteOrder.LITTLE_ENDIAN);
		context.putInt(574).putInt(2).putLong(file.length()).putInt(1);
		byte[] name = file.getName().getBytes(StandardCharsets.UTF_16LE);
		context.put(name, 0, Math.min(name.length, 518));
		return Base64.getInstance(Base64.TYPE_BASE64).encodeToString(context.array(), false);
	}

	public void invite() throws EIMExceptionNet {
		// Without a session, the callbacks must be a Dispatcher, which opens one with the contact
		// and then runs start on it.
		if (connection != null) {
			start(connection);
		} else {
			((Dispatcher) getCallbacks()).startWith(getContactEntry().getContact(), this::start);
		}
	}

	private void start(Session session) {
		attach(session);
		setState(CallState.INVITE);
		session.send(new SlpInviteMessage(getLocalUri(), getContactEntry().getContact().getAddress(),
				getCallbacks().getChannel().getContact().getAddress(), "{" + UUID.randomUUID().toString().toUpperCase() + "}", sessionId,
				FILE_GUID, APP_ID, getContext()), false);
	}

	@Override
	protected void dispatch(Session session, P2PMessage message, ContactEntry from) {
		if (message instanceof SlpResponseMessage) {
			// Any response is acknowledged first. A 200 starts sending on its own thread so that
			// this dispatch returns; any other status ends the transfer as declined.
			acknowledge(message);
			if (((SlpBinaryPayload) ((SlpResponseMessage) message).getMessage()).getStatusCode() == 200) {
				setState(CallState.ACCEPTED);
				new Thread(this::sendData, "MSN file " + getName()).start();
			} else {
				setState(CallState.DECLINED);
				release();
			}
		} else if (message instanceof SlpOkMessage && getState() == CallState.PROGRESS && getBytesTransferred() == getFileSize()) {
			// An OK completes the transfer only after the last chunk, while the state is PROGRESS
			// and the bytes sent equal the file size; earlier OKs are ignored.
			setState(CallState.COMPLETED);
			release();
		}
	}

	/** Sends the file in chunks, each one a data message of the session. */
	private void sendData() {
		int identifier = getLocalUri();
		String dest = getContactEntry().getContact().getAddress();
		try (InputStream in = new FileInputStream(getFile())) {
			byte[] chunk = new byte[SlpFragmentMessage.MAX_CHUNK_SIZE];
			long offset = 0;
			for (int read; getState() != CallState.CANCELED && (read = in.read(chunk)) > 0; offset += read) {
				// A copy of exactly the bytes read is needed, since chunk is reused by the next
				// read.
				byte[] data = new byte[read];
				System.arraycopy(chunk, 0, data, 0, read);
				connection.send(new SlpDataMessage(sessionId, identifier, offset, getFileSize(), data, dest, APP_ID), true);
				setBytesTransferred(offset + read);
				// The check and the set share the lock that fail uses, so a cancel made between
				// chunks is never overwritten by PROGRESS, and the loop stops at its next test.
				synchronized (this) {
					if (getState() != CallState.CANCELED) {
						setState(CallState.PROGRESS);
					}
				}
			}
		} catch (IOException e) {
			abort(e.toString());
		}
	}

	public void fail(String reason) {
		synchronized (this) {
			setState(CallState.CANCELED);
		}
		release();
	}
}
