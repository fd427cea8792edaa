/*
 * Downloads one contact's display picture as a P2P session on a switchboard Session. The
 * constructor registers the transfer with the switchboard through attach, and invite then sends
 * the INVITE. dispatch handles each P2P message the session receives: it acknowledges the reply
 * and the empty message, and copies each data chunk into the data buffer. On the final chunk it
 * compares the buffer's SHA1 with the MSN object's checksum. finish then reports the outcome to
 * the listener and hands over the bytes only when they match.
 */
package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.eim.service.msn.CallState;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.FileTransferListener;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionEndpoint;
import com.zalrelix.eim.service.msnslp.session.P2PEmptyMessage;
import com.zalrelix.eim.service.msnslp.session.P2PMessage;
import com.zalrelix.eim.service.msnslp.session.SlpDataMessage;
import com.zalrelix.eim.service.msnslp.session.SlpInviteMessage;
import com.zalrelix.eim.service.msnslp.session.SlpResponseMessage;
import com.zalrelix.eim.service.sip.message.SlpBinaryPayload;
import com.zalrelix.eim.util.Sha1Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Fetches a contact's display picture over a switchboard: an MSNSLP INVITE for the picture's MSN
 * object, then the acknowledgements the contact's client waits for (its 200 OK, the data
 * preparation and the last data chunk), and the picture bytes, checked against the SHA1 of the
 * MSN object.
 */
public class DisplayPictureTransfer extends FileTransfer {
	static final String PICTURE_GUID = "{A4268EEC-FEC5-49E5-95C3-F126696BDBF6}";

	private final SessionEndpoint picture;
	private final FileTransferListener listener;
	/**
	 * Reassembly buffer for the picture; null until the first data chunk arrives, then grown to
	 * the furthest byte end seen so far.
	 */
	private byte[] data;

	public DisplayPictureTransfer(Session session, ContactEntry contact, SessionEndpoint picture, FileTransferListener listener) {
		// The session id is the low 27 bits of nanoTime plus one, so it lies in 1..134217728 and
		// is never 0. The context is the MSN object text with a trailing NUL byte, UTF-8 encoded
		// and then Base64 encoded.
		super(session, session.getConnection(), contact, (int) (System.nanoTime() & 0x7FFFFFF) + 1,
				Base64.getInstance(Base64.TYPE_BASE64).encodeToString((picture.toString() + "\0").getBytes(StandardCharsets.UTF_8), false), null);
		this.picture = picture;
		this.listener = listener;
		// Adds this transfer to the switchboard's session contexts; release removes it again.
		attach(session);
	}

	@Override
	public String getName() {
		// Named after the picture's creator, since no File is given to the superclass and
		// setState(PROGRESS) reads getName.
		return picture.getCreator();
	}

	/** Sends the INVITE. */
	public void invite() {
		// Set before sending, so the model sees Negotiate before the INVITE goes out.
		setState(CallState.INVITE);
		// The INVITE carries a fresh upper-case random UUID in braces, the sessionId chosen in the
		// constructor and the Base64 MSN object context.
		connection.send(new SlpInviteMessage(getLocalUri(), getContactEntry().getContact().getAddress(),
				getCallbacks().getChannel().getContact().getAddress(), "{" + UUID.randomUUID().toString().toUpperCase() + "}", sessionId,
				PICTURE_GUID, 1, getContext()), false);
	}

	@Override
	protected void dispatch(Session session, P2PMessage message, ContactEntry from) {
		if (message instanceof SlpResponseMessage) {
			// Every SLP reply is acknowledged, whatever its status, before its status is read.
			acknowledge(message);
			int status = ((SlpBinaryPayload) ((SlpResponseMessage) message).getMessage()).getStatusCode();
			// Only 200 accepts. Any other code, e.g. 603, ends the transfer as DECLINED with
			// PROTOCOL_ERROR and no data.
			if (status == 200) {
				setState(CallState.ACCEPTED);
			} else {
				finish(CallState.DECLINED, FileTransferListener.TransferResult.PROTOCOL_ERROR);
			}
		} else if (message instanceof P2PEmptyMessage) {
			// The empty message (data preparation) only needs an acknowledgement.
			acknowledge(message);
		} else if (message instanceof SlpDataMessage) {
			byte[] chunk = ((SlpDataMessage) message).getData();
			if (data == null) {
				data = new byte[0];
			}
			long offset = message.getDataOffset();
			// A chunk must start at or before the current end of the buffer, so no gap is left,
			// and must not run past the announced total. E.g. with 1202 bytes held, a chunk at
			// offset 2404 ends the transfer with PROTOCOL_ERROR.
			if (offset < 0 || offset > data.length || offset + chunk.length > message.getDataTotalSize()) {
				finish(CallState.COMPLETED, FileTransferListener.TransferResult.PROTOCOL_ERROR);
				return;
			}
			if (offset + chunk.length > data.length) {
				// Grows the buffer only when the chunk reaches past its end: 1202 bytes held plus
				// a 1202-byte chunk at offset 1202 gives 2404. A repeated chunk at an earlier
				// offset is written in place.
				data = Arrays.copyOf(data, (int) (offset + chunk.length));
			}
			System.arraycopy(chunk, 0, data, (int) offset, chunk.length);
			// Adds each chunk's length, repeated chunks included.
			setBytesTransferred(getBytesTransferred() + chunk.length);
			setState(CallState.PROGRESS);
			// The chunk that reaches the total is the last one and the only data chunk
			// acknowledged. After it, the whole buffer is hashed and compared with the
			// Base64-decoded checksum.
			if (message.getDataOffset() + chunk.length >= message.getDataTotalSize()) {
				acknowledge(message);
				boolean good = Arrays.equals(Base64.getInstance(Base64.TYPE_BASE64).decode(picture.getChecksum()), Sha1Utils.sha1(data));
				finish(CallState.COMPLETED, good ? FileTransferListener.TransferResult.GOOD : FileTransferListener.TransferResult.PROTOCOL_ERROR);
			}
		}
	}

	public void fail(String reason) {
		abort(reason);
	}

	private void finish(CallState state, FileTransferListener.TransferResult result) {
		setState(state);
		release();
		// Released before the listener runs; the listener gets the bytes only for GOOD and null
		// for every other result.
		listener.onTransferResult(getCallbacks(), this, picture, result, result == FileTransferListener.TransferResult.GOOD ? data : null, null);
	}
}
