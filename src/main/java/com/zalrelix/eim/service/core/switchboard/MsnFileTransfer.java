package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.IncomingTransferControl;
import com.zalrelix.eim.model.filetransfer.ProcessListener;
import com.zalrelix.eim.service.msn.CallState;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.sip.message.SlpBinaryPayload;
import com.zalrelix.eim.service.msnslp.session.P2PMessage;
import com.zalrelix.eim.service.msnslp.session.SlpByeMessage;
import com.zalrelix.eim.service.msnslp.session.SlpDataMessage;
import com.zalrelix.eim.service.msnslp.session.SlpInviteMessage;
import com.zalrelix.eim.service.msnslp.session.SlpResponseMessage;
import com.zalrelix.eim.service.msnslp.session.SlpTextMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *  
 * Incoming file transfers
 * 
 */
public class MsnFileTransfer extends FileTransfer implements
		IncomingTransferControl {
	/** The stream for writing the file. */
	private OutputStream outputStream;

	/** Synchronize when writing the stream. */
	private final Object writeLock = new Object();

	/** Invitation for receiving the file. */
	private SlpTextMessage invitation;

	/**
	 * Constructs a file transfer based on a SLP INVITE message used to receive
	 * the file.
	 * 
	 * @param session
	 *            Session used for this call.
	 * @param contact
	 *            Contact that initiated this call.
	 * @param path
	 *            Path of the file to write.
	 * @param size
	 *            Size of the data being transferred (bytes).
	 * @param sessionId
	 *            Identifier of the session.
	 * @param invite
	 *            Invitation to receive the file.
	 */
	public MsnFileTransfer(Session session, ContactEntry contact, String path, long size, int sessionId, SlpTextMessage invite) {
		// The invitation's context is the value passed to the superclass here.
		super(session, session.getConnection(), contact, sessionId, invite.getMessage().getBodyBuffer().getValue("Context"), new File(baseName(path)));

		// The transfer is registered with the session before the acknowledgment goes out, so later
		// messages for this session can reach it.
		setFileSize(size);
		((BaseSession) session).addSessionContext(this);

		//
		// Set the invitation and send an acknowledgment.
		//
		invitation = invite;
		// The INVITE is acknowledged at once. Accepting or denying it comes later, through
		// accept() or reject().
		acknowledge((P2PMessage) invite);
	}

	/**
	 * Sets the listener and puts the transfer into the invited state, since
	 * it arrives with an invitation.
	 */
	@Override
	public void setProcessListener(ProcessListener listener) {
		super.setProcessListener(listener);

		// Setting the listener is what moves the transfer into INVITE. accept, reject and
		// cancelTransfer act only from that state.
		setState(CallState.INVITE);
	}

	/**
	 * Whether or not this transfer can be resumed.
	 */
	public boolean canResume() {
		return false;
	}

	/**
	 * Sends an OK response accepting the invitation.
	 * 
	 * @param request Message to respond to.
	 */
	private void sendAccept(SlpTextMessage request) {
		// Status 200 accepts the invitation. 603 in sendDeny declines it.
		SlpResponseMessage ok = new SlpResponseMessage(200, getLocalUri(), getContactEntry().getContact().getAddress(), request.getMessage());
		connection.send(ok);

		//
		// Set the state to accepted as soon we respond.
		//
		setState(CallState.ACCEPTED);
		// ACCEPTED is set right after the reply, so the first data chunk passes the state check in
		// dispatch.
		log("Session:" + sessionId + " - Sent 200 OK: ");
	}

	/**
	 * Sends a DENY message.
	 * 
	 * @param message Message to respond to.
	 */
	private void sendDeny(SlpTextMessage message) {
		SlpResponseMessage deny = new SlpResponseMessage(603, getLocalUri(), getContactEntry().getContact().getAddress(), message.getMessage());
		connection.send(deny);
		log("Session:" + sessionId + " - Sent DENY: ");
	}

	//
	// Connection callbacks
	//

	/**
	 * Closes the stream when the session closes.
	 */
	@Override
	protected void onClose() {
		// The stream reference is cleared only when close succeeds.
		if (outputStream != null) {
			synchronized (writeLock) {
				try {
					outputStream.close();
					outputStream = null;
				}
				catch (IOException exp) {
					exp.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles a message received for this transfer.
	 */
	@Override
	protected void dispatch(Session session, P2PMessage message, ContactEntry from) {
		if (message instanceof SlpDataMessage) {
			//
			// There has to be a state to receive data.
			//
			if (CallState.ACCEPTED.equals(getState()) == false
					&& CallState.PROGRESS.equals(getState()) == false) {
				// Data arriving before accept(), or after the transfer ended, aborts the transfer.
				abort("Invalid state on receiving file data: " + getState());
				return;
			}

			//
			// Save the data and set the state for this session.
			//
			byte[] data = ((SlpDataMessage) message).getData();
			if (outputStream != null) {
				synchronized (writeLock) {
					try {
						outputStream.write(data);
					}
					catch (IOException exp) {
						exp.printStackTrace();
						abort("Error writing file data: " + exp.getMessage());
						return;
					}
				}
			}
			// The count grows by the message length even when nothing was written to the stream.
			setBytesTransferred(getBytesTransferred() + message.getMessageLength());
			setState(CallState.PROGRESS);

			//
			// Notify progress listener.
			//
			((Dispatcher) getDispatcher()).notifyProgress(this);
			log("Session: " + sessionId + " - Received data: " + getBytesTransferred() + " of " + getFileSize());

			//
			// If the last message, send an acknowledge and terminate the
			// session.
			//
			if (message.getDataTotalSize() == getBytesTransferred()) {
				// Only the final chunk is acknowledged here.
				acknowledge(message);
				setState(CallState.COMPLETED);

				((Dispatcher) getDispatcher()).notifyFinished(this);
				log("Session:" + sessionId + " FINISHED ");
			}
		}
		else if (message instanceof SlpResponseMessage) {
			acknowledge(message);

			SlpBinaryPayload status = (SlpBinaryPayload) ((SlpResponseMessage) message).getMessage();
			switch (status.getStatusCode()) {
				case 603:
					// 603 means the peer declined. Every other status code ends the transfer as
					// FAILED.
					setState(CallState.DECLINED);
					((Dispatcher) getDispatcher()).notifyFinished(this);
					break;

				default:
					setState(CallState.FAILED);
					log("Session:" + sessionId + " - Response: " + status.getStatusCode());
					((Dispatcher) getDispatcher()).notifyFinished(this);
					break;
			}
		}
		else if (message instanceof SlpByeMessage) {
			//
			// Treat this as a cancel.
			//
			if (CallState.COMPLETED.equals(getState()) == false) {
				setState(CallState.CANCELED);
				((Dispatcher) getDispatcher()).notifyFinished(this);
				log("Session:" + sessionId + " CANCELED ");
			}
		}
        else if (message instanceof SlpInviteMessage)
        {
            // A further INVITE on this session is acknowledged and then refused with 603.
            acknowledge(message);
            this.sendDeny((SlpInviteMessage) message);
        }
	}

	//
	// IncomingTransferControl implementation
	//

	/**
	 * Accepts the invitation and opens the file for writing.
	 */
	public void accept() throws EIMExceptionNet {
		// A missing target file fails before any reply is sent to the peer.
		if (getFile() == null) {
			throw new NullPointerException("File");
		}

		//
		// Init the write stream.
		//
		if (CallState.INVITE.equals(getState())) {
			// The output stream is opened before the 200 OK goes out.
			synchronized (writeLock) {
				try {
					outputStream = new FileOutputStream(getFile());
				}
				catch (FileNotFoundException exp) {
					exp.printStackTrace();
					sendDeny(invitation);
					setState(CallState.FAILED);
					return;
				}
			}
			sendAccept(invitation);
		}
		else {
			abort("Invalid state at start: " + getState());
		}
	}

	/**
	 * Declines the invitation.
	 */
	public void reject(String message) throws EIMExceptionNet {
		if (CallState.INVITE.equals(getState())) {
			sendDeny(invitation);
			setState(CallState.DECLINED);
		}
		else {
			abort("Invalid state at Reject: " + getState());
		}
	}

	/**
	 * Sets the target file; a directory gets the transfer's file name appended.
	 */
	public void setSaveDirectory(File directory) {
		// An existing directory gets the sender's file name appended. Any other path is used as
		// the file itself.
		if (directory.isDirectory() == true)
			setFile(new File(directory, baseName(getName())));
		else
			setFile(directory);
	}

	/**
	 * Reduces a file name to its last path component.
	 * 
	 * @param name File name as given in the invitation.
	 * @return Last component of the name.
	 */
	private static String baseName(String name) {
		// Only the last component of the sender's name is kept, so "dir/sub/report.txt" becomes
		// "report.txt".
		String base = new File(name).getName();
		// Names with nothing usable left, such as empty, "." or "..", are rejected.
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			throw new IllegalArgumentException("Invalid file name: " + name);
		}
		return base;
	}

	/**
	 * Fails the transfer by cancelling it.
	 */
	public void fail(String reason) {
		cancelTransfer();
	}

	/**
	 * Cancels the transfer.
	 */
	public void cancelTransfer() {
		// The state is read once. Setting CANCELED in the first branch therefore cannot also
		// trigger the second.
		CallState state = getState();

		if (CallState.INVITE.equals(state) == true) {
			sendDeny(invitation);
			setState(CallState.CANCELED);
		}

		// In any other state, such as COMPLETED or DECLINED, nothing is sent and the state is
		// kept.
		if (CallState.ACCEPTED.equals(state) == true
				|| CallState.PROGRESS.equals(state) == true) {
			release();
			setState(CallState.CANCELED);
		}
	}
}
