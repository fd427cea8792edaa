/*
 * Adapts an offered incoming file to the model's incoming-transfer control and relays the
 * session's state and progress callbacks as model notifications. Until accept runs there is no
 * session, so fail rejects the offer itself; after accept, fail cancels the session. accept
 * registers the session with the connection's permission cache and subscribes this object as its
 * listener. It then sets a target file built from the save directory and the offered name cut down
 * to its last path component.
 */
package com.zalrelix.eim.service.xmpp.filetransfer;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.AbstractProcess;
import com.zalrelix.eim.model.filetransfer.IncomingTransferControl;
import com.zalrelix.eim.model.filetransfer.TransferProgress;
import com.zalrelix.eim.model.filetransfer.TransferState;
import com.zalrelix.eim.model.filetransfer.TransferStatus;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.connection.TransferException;
import com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer.FileTransfer;
import com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer.IncomingFile;
import com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer.TransferSession;

import java.io.File;
import java.io.OutputStream;

public class IncomingTransfer extends AbstractProcess implements IncomingTransferControl, FileTransfer.TransferListener {

    XmppClient connection;
    private String saveDirectory;
    private IncomingFile fileTransfer;
    private TransferSession transferSession;

    public IncomingTransfer(XmppClient connection, IncomingFile fileTransfer) {
        this.connection = connection;
        this.fileTransfer = fileTransfer;
    }

    public void fail(String reason) throws EIMExceptionNet {
        if (transferSession != null) {
            transferSession.cancel();
        } else {
            fileTransfer.reject();
        }
    }

    public void accept() throws EIMExceptionNet {
        this.transferSession = fileTransfer.accept();
        connection.getPermissionCacheOrCreate().addTransfer(transferSession);
        transferSession.addListener(this);
        try {
            // Only the text after the last slash, backslash or colon is kept, so a name like
            // dir/../x.txt becomes x.txt and the file is created directly in the save directory;
            // an empty result, "." or ".." leaves no usable name, so the session is cancelled.
            String fileName = baseName(transferSession.getName());
            if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
                transferSession.cancel();
                return;
            }
            // setSaveDirectory must be called before accept, or the file lands in the working
            // directory.
            transferSession.setTargetFile(new File(saveDirectory, fileName));
        } catch (TransferException e) {
            // If the target file cannot be set, the error is logged and the session is cancelled
            // so it is not left open with nowhere to write.
            logError(e);
            transferSession.cancel();
        }
    }

    public void reject(String reason) throws EIMExceptionNet {
        fileTransfer.reject();

    }

    public void setSaveDirectory(File saveDir) {
        this.saveDirectory = saveDir.getPath();
    }

    /**
     * Both state callbacks report only the new state, mapped through toModelState.
     */
    public void onStateChanged(FileTransfer.Status oldState, FileTransfer.Status newState) {
        this.notifyState(new TransferStatus(toModelState(newState)));
    }

    public void onStateChanged(FileTransfer.Status state) {
        this.notifyState(new TransferStatus(toModelState(state)));
    }

    public void write(OutputStream out) {
    }

    /**
     * Errors are only logged here, not forwarded as a model notification.
     */
    public void onError(Exception e) {
        logError(e);
    }

    /**
     * Progress is reported against the offer's total size, using the offer's first file entry as
     * the file description.
     */
    public void onProgress(long totalReceived) {
        this.notifyState(new TransferProgress(fileTransfer.getFileInfo(0), fileTransfer.getSize(), totalReceived));
    }

    /**
     * Maps the protocol status to the model state: error and cancelled both become Cancelled, the
     * two negotiating steps become Negotiate, and any status not listed falls through to Accepted.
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

    private void logError(Throwable e) {
        EIMLogger.getLogger().traceErr(EIMLogger.Loc.XMPP_JINGLE, e);
    }

    /**
     * Returns the text after the last slash, backslash or colon. For C:\docs\a.txt the colon is at
     * 1 and the last backslash at 7, so cut is 7 and the result is a.txt. With no separator,
     * lastIndexOf gives -1 and the whole name is kept. A null name gives an empty string.
     */
    private static String baseName(String name) {
        if (name == null) {
            return "";
        }
        int cut = Math.max(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')), name.lastIndexOf(':'));
        return name.substring(cut + 1);
    }
}
