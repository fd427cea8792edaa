/*
 * Starts outgoing file transfers and receives incoming ones, keeping the active ones in a shared
 * TransferRegistry. attach must run before create, because create throws without a connection
 * manager. attach registers a handler that wraps each incoming SendFileCommand in a FileSendTask,
 * registers it, and passes it to the request listener inside a FileTransferEvent2. Each task is
 * given the registry as its listener, and the registry's onFileTransfer removes it. forceCancelAll
 * closes the registry and fails whatever is still listed.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.IdFactory;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.event.FileTransferEvent2;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.FileSendSession;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.RvConnection;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.RvConnectionManager;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.RvListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.SendFileCommand;
import com.zalrelix.eim.service.oscar.protocol.command.file.RvFileInfo;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

final class FileTransferManager
  implements com.zalrelix.eim.model.filetransfer.OutgoingTransferFactory
{
  /**
   * Read once, when the class loads, from the OscarLogFT tag, with false as the default.
   */
  private static final boolean debugLog = EIMLogger.getLogger().getTag("OscarLogFT", false);
  private final IdFactory factory;
  private final TransferRequestListener receiverListener;
  private final TransferRegistry transfers;
  private RvConnectionManager connectionManager;
  private RvListener rvListener;
  
  public FileTransferManager(IdFactory factory, TransferRequestListener receiverListener)
  {
    if (null == factory) {
      throw new NullPointerException("factory");
    }
    if (null == receiverListener) {
      throw new NullPointerException("receiverEvent");
    }
    this.factory = factory;
    this.receiverListener = receiverListener;
    this.transfers = new TransferRegistry();
  }
  
  /**
   * A new handler is created on each call, and only the latest one is kept for detach.
   */
  void attach(ImService service)
  {
    this.connectionManager = service.getRvConnectionManager();
    this.rvListener = new IncomingRequestHandler();
    this.connectionManager.addRvListener(this.rvListener);
  }
  
  /**
   * If attach was never called, this does nothing. The fields are left set afterwards.
   */
  void detach()
  {
    if ((null != this.connectionManager) && (null != this.rvListener)) {
      this.connectionManager.removeRvListener(this.rvListener);
    }
  }
  
  /**
   * Returns the number of transfers failed, or 0 once the registry has already been closed.
   */
  int forceCancelAll()
  {
    if (debugLog) {
      EIMLogger.getLogger().traceInfo(EIMLogger.Loc.OSCAR, "Forcely cancel all active file transfers...");
    }
    return this.transfers.cancelAll();
  }
  
  /**
   * A single file must be added successfully, or the request fails with IllegalArgumentException.
   * With several files, each one that cannot be added is skipped, and the transfer still goes
   * ahead. An empty set takes the multi-file path, adds nothing and still returns a task.
   */
  public OutgoingTransferControl create(ContactEntry contact, Set files)
  {
    if (null == this.connectionManager) {
      throw new IllegalStateException("No RvConnectionManager is set - cannot initiate outgoing transfer");
    }
    // The contact's id is used directly as the peer's screen name.
    FileSendSession session = this.connectionManager.createOutgoingFileTransfer(new ScreenName(contact.getId()));
    if (files.size() == 1)
    {
      File file = (File)files.iterator().next();
      try
      {
        session.setSingleFile(file);
      }
      catch (IOException e)
      {
        // A file that cannot be added ends the request with an error. It is
        // logged only when the debug tag is set.
        if (debugLog) {
          EIMLogger.getLogger().traceWarn(EIMLogger.Loc.OSCAR, "Could not add file for sending : " + file, e);
        }
        throw new IllegalArgumentException("Could not add file for sending : " + file, e);
      }
    }
    else
    {
      for (File file : (Set<File>)files)
      {
        try
        {
          session.addFile(file);
        }
        catch (IOException e)
        {
          if (debugLog) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.OSCAR, "Could not add file for sending : " + file, e);
          }
        }
      }
      session.setTransferName(null);
    }
    // The registry is both the task's listener and its tracker, so a transfer that finishes
    // removes itself.
    FileReceiveTask task = new FileReceiveTask(session, this.transfers);
    this.transfers.register(task);
    return task;
  }
  
  /**
   * All methods synchronize on the registry, so registration, removal and the one-time cancel do
   * not interleave.
   */
  private class TransferRegistry
    implements OscarProcessFileTransfer.Listener
  {
    private final List transferList = new LinkedList();
    private boolean closed = false;
    
    public synchronized void register(OscarProcessFileTransfer transfer)
    {
      // After cancelAll, new transfers are silently not tracked.
      if (this.closed) {
        return;
      }
      if (FileTransferManager.debugLog) {
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.OSCAR, "Add file transfer : " + transfer);
      }
      this.transferList.add(transfer);
    }
    
    public synchronized void onFileTransfer(OscarProcessFileTransfer transfer)
    {
      if (this.closed) {
        return;
      }
      if (FileTransferManager.debugLog) {
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.OSCAR, "Finished file transfer : " + transfer);
      }
      this.transferList.remove(transfer);
    }
    
    public synchronized int cancelAll()
    {
      if (this.closed) {
        return 0;
      }
      // closed is set before the loop. If a fail call reports back through onFileTransfer on this
      // thread, it returns early instead of removing entries from the list being iterated.
      this.closed = true;
      for (OscarProcessFileTransfer transfer : (List<OscarProcessFileTransfer>)this.transferList)
      {
        if (FileTransferManager.debugLog) {
          EIMLogger.getLogger().traceInfo(EIMLogger.Loc.OSCAR, "Forcely cancel file transfer : " + transfer);
        }
        transfer.fail(null);
      }
      // The list is never cleared, so this count includes every transfer just failed.
      return this.transferList.size();
    }
  }
  
  private class IncomingRequestHandler
    implements RvListener
  {
    public void onEvent(RvConnectionManager manager, RvConnection connection)
    {
      // Connections other than incoming file offers are ignored.
      if ((connection instanceof SendFileCommand))
      {
        SendFileCommand command = (SendFileCommand)connection;
        RvFileInfo fileInfo = command.getFileInfo();
        ScreenName screenName = command.getScreenName();
        int fileCount = fileInfo.getFileCount();
        long totalSize = fileInfo.getTotalSize();
        String fileName = fileInfo.getFileName();
        // A single name array is supplied only when at most one file is offered. For example,
        // fileCount 1 gives {fileName} and fileCount 3 gives null. The fileName value is still
        // passed on separately.
        String[] fileNames = fileCount > 1 ? null : new String[] { fileName };
        User user = OscarUtil.toUser(FileTransferManager.this.factory, screenName);
        FileSendTask task = new FileSendTask(command, FileTransferManager.this.transfers);
        // The task is registered before the listener sees it, so forceCancelAll can reach it even
        // if the listener acts on it immediately.
        FileTransferManager.this.transfers.register(task);
        FileTransferManager.this.receiverListener.onTransferRequest(new FileTransferEvent2(user, fileCount, totalSize, fileName, fileNames, task));
      }
    }
  }
  
  /**
   * This is the callback that receives each incoming offer, with the task used to accept or reject
   * it.
   */
  static abstract interface TransferRequestListener
  {
    public abstract void onTransferRequest(FileTransferEvent2 event);
  }
}
