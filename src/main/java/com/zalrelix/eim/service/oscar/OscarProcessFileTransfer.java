/*
 * Base class for file-transfer processes. The constructor installs an EventHandler on the
 * FileTransfer, which optionally logs each callback. It forwards every state change to
 * onStateChange, but other events reach onEvent only while the source reports itself active.
 * Subclasses call notifyListener to report the process to the optional Listener.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.filetransfer.AbstractProcess;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.FileTransfer;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.FileTransferListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.FileTransferSource;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.TransferState;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.ProgressEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.RvEvent;

abstract class OscarProcessFileTransfer extends AbstractProcess {
	private static final boolean logFileTransfer = EIMLogger.getLogger().getTag("OscarLogEventFT", false);
	/**
	 * Progress events are logged only when both this flag and logFileTransfer are set.
	 */
	private static final boolean logFileTransferProgress = EIMLogger.getLogger().getTag("OscarLogEventFTTransferring",
																						false);

	protected final FileTransfer fileTransfer;
	private final Listener listener2;

	protected OscarProcessFileTransfer(FileTransfer ft, Listener listener) {
		fileTransfer = ft;
		fileTransfer.setEventHandler(new EventHandler());
		listener2 = listener;
	}

	/**
	 * The reason is not passed on; cancelling the transfer is the only effect.
	 */
	public final void fail(String reason) {
		fileTransfer.cancel();
	}

	@Override
	public String toString() {
		return "EIMOscarProcessFileTransfer{" + "fileTransfer=" + fileTransfer + '}';
	}

	protected abstract void onStateChange(TransferState state, RvEvent message);

	protected abstract void onEvent(RvEvent message);

	protected final void notifyListener() {
		// The listener may be null, in which case notification does nothing.
		if (null != listener2) {
			listener2.onFileTransfer(this);
		}
	}

	private class EventHandler implements FileTransferListener {
		public void onStateChange(FileTransferSource src, TransferState state, RvEvent message) {
			if (logFileTransfer) {
				OscarUtil.logInfo("received FT event with state change (" + state + ") - " + message);
			}
			OscarProcessFileTransfer.this.onStateChange(state, message);
		}

		public void onEvent(FileTransferSource src, RvEvent message) {
			if (logFileTransfer && (!(message instanceof ProgressEvent) || logFileTransferProgress)) {
				OscarUtil.logInfo("received FT event - " + message);
			}
			// Events arriving after the source stops being active are dropped, while state changes
			// are still delivered.
			if (src.isActive()) {
				OscarProcessFileTransfer.this.onEvent(message);
			}
		}
	}

	public interface Listener {
		void onFileTransfer(OscarProcessFileTransfer process);
	}
}
