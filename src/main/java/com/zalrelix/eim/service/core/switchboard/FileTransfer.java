/*
 * Holds the base state for one P2P session run over a switchboard Session: session id, contact,
 * context, file, size, byte count and a CallState. setState maps each CallState onto a model
 * TransferStatus or TransferProgress through notifyState and stamps the last activity time. attach
 * adds the session to a BaseSession, and release removes it and calls onClose. acknowledge and
 * getLocalUri build replies with identifiers taken from one counter shared by every transfer.
 * Subclasses implement dispatch to handle received P2P messages.
 */
package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.filetransfer.AbstractProcess;
import com.zalrelix.eim.model.filetransfer.TransferProgress;
import com.zalrelix.eim.model.filetransfer.TransferState;
import com.zalrelix.eim.model.filetransfer.TransferStatus;
import com.zalrelix.eim.service.msn.CallState;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionContext;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.msnslp.session.P2PMessage;
import com.zalrelix.eim.service.msnslp.session.SlpOkMessage;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A file transfer with one contact over a switchboard (an MSNSLP session): its file, size,
 * progress and state. The subclass reads the P2P messages of its session.
 */
public abstract class FileTransfer extends AbstractProcess implements SessionContext {
	/**
	 * Shared by all instances and seeded from the low 24 bits of nanoTime, so identifiers start at
	 * a varying point and rise by one per call.
	 */
	private static final AtomicInteger IDENTIFIERS = new AtomicInteger((int) (System.nanoTime() & 0xFFFFFF));

	/**
	 * Not final: attach replaces it, and release treats null as nothing to do.
	 */
	protected Session connection;
	protected final int sessionId;
	private final SessionHandler handler;
	private final ContactEntry contact;
	private final String context;
	/**
	 * Fixed at construction; lastActivity starts equal to it and moves with each setState.
	 */
	private final long startTime = System.currentTimeMillis();
	private long lastActivity = startTime;
	private File file;
	private long fileSize;
	private long bytesTransferred;
	private CallState state = CallState.INIT;

	protected FileTransfer(Session session, SessionHandler handler, ContactEntry contact, int sessionId, String context, File file) {
		this.connection = session;
		this.handler = handler;
		this.contact = contact;
		this.sessionId = sessionId;
		this.context = context;
		this.file = file;
	}

	public Session getParticipant() {
		return connection;
	}

	public SessionHandler getCallbacks() {
		return handler;
	}

	/**
	 * Returns the same handler as getCallbacks.
	 */
	public SessionHandler getDispatcher() {
		return handler;
	}

	public ContactEntry getContactEntry() {
		return contact;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getContext() {
		return context;
	}

	public CallState getStore() {
		return state;
	}

	/**
	 * Returns the same field as getStore.
	 */
	public CallState getState() {
		return state;
	}

	/** Sets the state and tells the process listener (the model's transfer) of it. */
	public void setState(CallState state) {
		this.state = state;
		// Every state change counts as activity, including states that raise no model event.
		lastActivity = System.currentTimeMillis();
		if (state == CallState.INVITE) {
			notifyState(new TransferStatus(TransferState.Negotiate));
		} else if (state == CallState.ACCEPTED) {
			notifyState(new TransferStatus(TransferState.Started));
		} else if (state == CallState.PROGRESS) {
			// The progress event reads getName(), which a subclass may override, plus fileSize and
			// bytesTransferred at this moment, so both should be updated before PROGRESS is set.
			notifyState(new TransferProgress(getName(), fileSize, bytesTransferred));
		} else if (state == CallState.COMPLETED) {
			notifyState(new TransferStatus(TransferState.Finished));
		} else if (state == CallState.DECLINED || state == CallState.REFUSED) {
			notifyState(new TransferStatus(TransferState.Rejected));
		} else if (state == CallState.CANCELED) {
			notifyState(new TransferStatus(TransferState.Cancelled));
		} else if (state == CallState.FAILED) {
			// FAILED reports an error status with no cause; INIT and any state not listed here
			// send nothing.
			notifyState(new TransferStatus((Throwable) null));
		}
	}

	/** Puts this session on the switchboard it runs over. */
	protected void attach(Session session) {
		// The given session replaces the one from the constructor. The cast requires a BaseSession
		// and throws ClassCastException otherwise.
		connection = session;
		((BaseSession) session).addSessionContext(this);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getLastActivityTime() {
		return lastActivity;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getName() {
		return file.getName();
	}

	public String getFileName() {
		return getName();
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long size) {
		fileSize = size;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public void setBytesTransferred(long bytes) {
		bytesTransferred = bytes;
	}

	/** A new identifier for the next P2P message this side sends. */
	public int getLocalUri() {
		// incrementAndGet is atomic, so concurrent callers get distinct values.
		return IDENTIFIERS.incrementAndGet();
	}

	/** Acknowledges a received P2P message (flag 2), in the message's session. */
	public void acknowledge(P2PMessage message) {
		// The ack is addressed to the contact and built from the received message. Its session id
		// is copied from that message, not from this transfer's sessionId.
		SlpOkMessage ack = new SlpOkMessage(getLocalUri(), contact.getContact().getAddress(), message);
		ack.setSessionId(message.getSessionId());
		connection.send(ack, false);
	}

	public void abort(String reason) {
		log("Session:" + sessionId + " aborted: " + reason);
		// The abort is logged first, then FAILED is reported, then the session is released.
		setState(CallState.FAILED);
		release();
	}

	/** Ends the session: the switchboard forgets it and the subclass closes its file. */
	public void release() {
		// With no session there is nothing to remove or close.
		if (connection == null) {
			return;
		}
		((BaseSession) connection).removeSessionContext(this);
		// Runs after removal, so the subclass closes its file only once the switchboard no longer
		// holds the session.
		onClose();
	}

	public void close() {
		release();
	}

	public boolean isConnected() {
		// Only ACCEPTED and PROGRESS count as connected; INIT and INVITE are neither connected nor
		// closed.
		return state == CallState.ACCEPTED || state == CallState.PROGRESS;
	}

	public boolean isClosed() {
		return state == CallState.COMPLETED || state == CallState.CANCELED || state == CallState.FAILED
				|| state == CallState.DECLINED || state == CallState.REFUSED;
	}

	protected void log(String text) {
		EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, text);
	}

	protected void onClose() {
	}

	protected abstract void dispatch(Session session, P2PMessage message, ContactEntry from);
}
