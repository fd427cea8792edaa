package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.filetransfer.AbstractProcess;
import com.zalrelix.eim.service.oscar.protocol.connection.services.modules.transfer.file.FileTransfer;
import com.zalrelix.eim.service.oscar.protocol.connection.services.modules.transfer.file.FileTransferListener;
import com.zalrelix.eim.service.oscar.protocol.connection.services.modules.transfer.file.FileTransferSource;
import com.zalrelix.eim.service.oscar.protocol.connection.services.modules.transfer.file.TransferState;
import com.zalrelix.eim.service.oscar.protocol.connection.services.modules.transfer.file.events.FileInfoEvent;
import com.zalrelix.eim.service.oscar.protocol.connection.services.modules.transfer.file.events.TransferMessage;

/**
 * Wraps a FileTransfer, forwards its events to the subclass hooks and lets subclasses report to an
 * optional listener.
 */
abstract class OscarProcessFileTransfer extends AbstractProcess {
	/**
	 * Both flags are read once when the class loads, so changing the log tags later has no effect
	 * here.
	 */
	private static final boolean logFileTransfer = EIMLogger.getLogger().getTag("OscarLogEventFT", false);
	private static final boolean logFileTransferProgress = EIMLogger.getLogger().getTag("OscarLogEventFTTransferring",
																						false);

	protected final FileTransfer fileTransfer;
	private final Listener listener2;

	protected OscarProcessFileTransfer(FileTransfer ft, Listener listener) {
		fileTransfer = ft;
		// The handler calls the abstract hooks, so a subclass must be ready to handle events as
		// soon as this constructor has run.
		fileTransfer.setEventHandler(new EventHandler());
		listener2 = listener;
	}

	public final void fail(String reason) {
		fileTransfer.cancel();
	}

	@Override
	public String toString() {
		return "EIMOscarProcessFileTransfer{" + "fileTransfer=" + fileTransfer + '}';
	}

	protected abstract void onStateChange(TransferState state, TransferMessage message);

	protected abstract void onEvent(TransferMessage message);

	/**
	 * A null listener is allowed; the notification is then skipped.
	 */
	protected final void notifyListener() {
		if (null != listener2) {
			listener2.onFileTransfer(this);
		}
	}

	private class EventHandler implements FileTransferListener {
		public void onStateChange(FileTransferSource src, TransferState state, TransferMessage message) {
			if (logFileTransfer) {
				OscarUtil.logInfo("received FT event with state change (" + state + ") - " + message);
			}
			OscarProcessFileTransfer.this.onStateChange(state, message);
		}

		public void onEvent(FileTransferSource src, TransferMessage message) {
			// FileInfoEvent messages are logged only when the progress tag is also on; all other
			// events need only the main tag.
			if (logFileTransfer && (!(message instanceof FileInfoEvent) || logFileTransferProgress)) {
				OscarUtil.logInfo("received FT event - " + message);
			}
			// Events from an inactive source are dropped, but state changes are always forwarded.
			if (src.isActive()) {
				OscarProcessFileTransfer.this.onEvent(message);
			}
		}
	}

	public interface Listener {
		void onFileTransfer(OscarProcessFileTransfer process);
	}
}
