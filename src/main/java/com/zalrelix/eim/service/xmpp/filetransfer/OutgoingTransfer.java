/*
 * Exposes one outgoing transfer handle to the model as an outgoing-transfer control and listens to
 * the protocol transfer, turning its callbacks into model notifications. Cancelling and writing
 * are passed on to the handle, and invite only traces a message. State changes map through a
 * status table, errors become a status carrying the exception, and progress reports the handle's
 * name and bytes sent together with the running total.
 */
package com.zalrelix.eim.service.xmpp.filetransfer;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.AbstractProcess;
import com.zalrelix.eim.model.filetransfer.FileInfo;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.model.filetransfer.TransferProgress;
import com.zalrelix.eim.model.filetransfer.TransferState;
import com.zalrelix.eim.model.filetransfer.TransferStatus;
import com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer.FileTransfer;

import java.io.OutputStream;

public class OutgoingTransfer extends AbstractProcess implements OutgoingTransferControl, FileTransfer.TransferListener {

	private TransferHandle handle;

	public OutgoingTransfer(TransferHandle handle) {
		this.handle = handle;
	}

	public void invite() throws EIMExceptionNet {
		logTrace("EIMXmppProcessFileTransferOutgoing.doInvite");
	}

	public void fail(String reason) throws EIMExceptionNet {
		handle.cancel();
	}

	/**
	 * Error and cancelled both map to Cancelled, both negotiating steps map to Negotiate, and
	 * unlisted statuses map to Accepted.
	 */
	private TransferState toModelState(FileTransfer.Status state) {
		TransferState modelState;
		switch (state) {
			case complete:
				modelState = TransferState.Finished;
				break;
			case error:
			case cancelled:
				modelState = TransferState.Cancelled;
				break;
			case in_progress:
				modelState = TransferState.InProgress;
				break;
			case initial:
				modelState = TransferState.Create;
				break;
			case negotiating_stream:
			case negotiating_transfer:
				modelState = TransferState.Negotiate;
				break;
			case refused:
				modelState = TransferState.Rejected;
				break;
			case negotiated:
				modelState = TransferState.Started;
				break;
			default:
				modelState = TransferState.Accepted;
				break;
		}
		return modelState;
	}

	public void onStateChanged(FileTransfer.Status oldState, FileTransfer.Status newState) {
		TransferState state = toModelState(newState);
		this.notifyState(new TransferStatus(state));
	}

	public void onStateChanged(FileTransfer.Status state) {
		TransferState modelState = toModelState(state);
		this.notifyState(new TransferStatus(modelState));
	}

	public void write(OutputStream out) {
		handle.write(out);
	}

	public void onError(Exception e) {
		// The exception's message becomes the status text; a null message is passed on as null.
		this.notifyState(new TransferStatus(e.getMessage(), e));
	}

	public void onProgress(long totalSent) {
		// FileInfo takes the handle's own byte count, while totalSent from the callback is passed
		// to the progress separately.
		FileInfo finf = new FileInfo(handle.getName(), handle.getBytesSent());
		this.notifyState(new TransferProgress(finf, totalSent));

	}

	private void logTrace(String message) {
		EIMLogger.getLogger().traceInfo(EIMLogger.Loc.XMPP_JINGLE, DbgEx.toString(this) + message);
	}
}
