/*
 * Controls an incoming file transfer through the wrapped SendFileCommand. It lets the user accept
 * or reject the offer and choose where received files are saved. Callbacks from the transfer layer
 * are turned into model status and progress notifications through notifyState. Finished and failed
 * states also call notifyListener so the owner can drop the transfer.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.TransferProgress;
import com.zalrelix.eim.model.filetransfer.TransferStatus;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.SendFileCommand;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.SendFileRequest;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.TransferFlag;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.TransferState;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.CancelEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.LocalCancelEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.ProgressEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.ProtocolEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.RemoteCancelEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.RvEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.StatusEvent;

import java.io.File;

final class FileSendTask
  extends OscarProcessFileTransfer
  implements com.zalrelix.eim.model.filetransfer.IncomingTransferControl
{
  /**
   * The command is kept by the superclass as fileTransfer, and every method here casts it back.
   */
  public FileSendTask(SendFileCommand command, OscarProcessFileTransfer.Listener listener)
  {
    super(command, listener);
  }
  
  /**
   * The call is passed straight to the command, and any network error propagates as
   * EIMExceptionNet.
   */
  public void accept()
    throws EIMExceptionNet
  {
    ((SendFileCommand)this.fileTransfer).accept();
  }
  
  public void reject(String reason)
    throws EIMExceptionNet
  {
    ((SendFileCommand)this.fileTransfer).reject();
  }
  
  /**
   * This builds a new SendFileRequest from the sender's screen name and the directory's path, then
   * installs it as the command's destination. Each call replaces the previous destination.
   */
  public void setSaveDirectory(File directory)
  {
    ((SendFileCommand)this.fileTransfer).setDestination(new SendFileRequest(((SendFileCommand)this.fileTransfer).getScreenName(), directory.getPath()));
  }
  
  @Override
  protected void onStateChange(TransferState state, RvEvent event)
  {
    // Protocol states map to model states the same way as for an outgoing transfer, and unlisted
    // states are ignored.
    if (state == TransferState.NEGOTIATING) {
      notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Negotiate));
    } else if (state == TransferState.STARTED) {
      notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Started));
    } else if (state == TransferFlag.TRANSFERRING) {
      notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.InProgress));
    } else if (state == TransferState.FINISHED) {
      notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Finished));
      notifyListener();
    } else if (state == TransferState.FAILED) {
      // A remote cancel, a generic cancel event and a local cancel are all reported as Cancelled.
      // Only other failures get the generic failure message.
      if ((event instanceof RemoteCancelEvent)) {
        notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Cancelled));
      } else if ((event instanceof CancelEvent)) {
        notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Cancelled));
      } else if ((event instanceof LocalCancelEvent)) {
        notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Cancelled));
      } else {
        notifyState(new TransferStatus("File transfer failed", null));
      }
      // This runs for every failure cause, after its status has been sent.
      notifyListener();
    }
  }
  
  @Override
  protected void onEvent(RvEvent event)
  {
    // Only progress events are forwarded. Status and protocol events produce nothing.
    if (!(event instanceof StatusEvent)) {
      if ((event instanceof ProgressEvent))
      {
        ProgressEvent progressEvent = (ProgressEvent)event;
        String fileName = progressEvent.getFileEntry().getFile().getName();
        long position = progressEvent.getProgress().getPosition();
        long length = progressEvent.getProgress().getLength();
        // Note the argument order, which is length and then position.
        notifyState(new TransferProgress(fileName, length, position));
      }
      else if (event instanceof ProtocolEvent) {}
    }
  }
}
