/*
 * Controls an outgoing file transfer built around a FileSendSession, which the superclass holds as
 * fileTransfer. invite sends the request, and the transfer layer then calls onStateChange and
 * onEvent. These map protocol states and progress events onto model TransferStatus and
 * TransferProgress objects, which are passed to notifyState. The FINISHED and FAILED states also
 * call notifyListener after their status.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.TransferProgress;
import com.zalrelix.eim.model.filetransfer.TransferStatus;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.FileSendSession;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.TransferFlag;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.TransferState;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.LocalCancelEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.ProgressEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.ProtocolEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.RemoteCancelEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.RvEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.StatusEvent;

final class FileReceiveTask
  extends OscarProcessFileTransfer
  implements com.zalrelix.eim.model.filetransfer.OutgoingTransferControl
{
  /**
   * The session becomes the superclass's fileTransfer, which invite casts back to FileSendSession.
   */
  public FileReceiveTask(FileSendSession session, OscarProcessFileTransfer.Listener listener)
  {
    super(session, listener);
  }
  
  public void invite()
    throws EIMExceptionNet
  {
    ((FileSendSession)this.fileTransfer).sendRequest();
  }
  
  @Override
  protected void onStateChange(TransferState state, RvEvent event)
  {
    // Each protocol state maps to one model state. States not listed here produce no notification.
    if (state == TransferState.NEGOTIATING) {
      notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Negotiate));
    } else if (state == TransferState.STARTED) {
      notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Started));
    } else if (state == TransferFlag.TRANSFERRING) {
      notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.InProgress));
    } else if (state == TransferState.FINISHED) {
      notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Finished));
      // Only the terminal states call notifyListener, and they do so after the final status has
      // been sent.
      notifyListener();
    } else if (state == TransferState.FAILED) {
      // A cancel from the remote side is reported as Rejected and a local cancel as Cancelled. Any
      // other failure gets a generic status carrying a message.
      if ((event instanceof RemoteCancelEvent)) {
        notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Rejected));
      } else if ((event instanceof LocalCancelEvent)) {
        notifyState(new TransferStatus(com.zalrelix.eim.model.filetransfer.TransferState.Cancelled));
      } else {
        notifyState(new TransferStatus("File transfer failed", null));
      }
      notifyListener();
    }
  }
  
  @Override
  protected void onEvent(RvEvent event)
  {
    // Status events are ignored, and protocol events fall into an empty branch. Only progress
    // events reach notifyState.
    if (!(event instanceof StatusEvent)) {
      if ((event instanceof ProgressEvent))
      {
        ProgressEvent progressEvent = (ProgressEvent)event;
        String fileName = progressEvent.getFileEntry().getFile().getName();
        long position = progressEvent.getProgress().getPosition();
        long length = progressEvent.getProgress().getLength();
        // Length comes before position in this call. For example, 512 of 2048 bytes sent gives
        // TransferProgress(name, 2048, 512).
        notifyState(new TransferProgress(fileName, length, position));
      }
      else if (event instanceof ProtocolEvent) {}
    }
  }
}
