/*
 * Tracks one file transfer between a sender and a recipient, and turns status callbacks from a
 * ProcessController into FileTransferEvents for registered listeners. The constructor checks its
 * arguments and registers the object as the controller's ProcessListener. The controller then
 * calls onStateChanged, which records any TransferProgress as the current file and in a per-file
 * map, stores the mapped state and fires the event through the Dispatcher. cancel runs the other
 * way: it tells the controller to fail, then fires Cancelled itself unless a stopped state was
 * already reached.
 */
package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.FileTransferEvent;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IFileTransfer;
import com.zalrelix.eim.IFileTransferListener;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ListenerRegistry;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*package*/ abstract class FileTransferBase implements IFileTransfer,
                                                       ProcessListener {

  /**
   * Read once when the class loads, so later changes to the logger's level have no effect on this
   * flag.
   */
  final static boolean logInfo =
      EIMLogger.getLogger().canLogInfo(EIMLogger.Loc.FT);
  
  private final Dispatcher listeners = new Dispatcher();
  private final IClient client;
  
  private final User sender;
  private final User recipient;
  private final int fileCount;
  private final long fileSize;
  private final String label;
  private final String[] fileNames;
  
  /**
   * The constructor registers this object with the controller, so the controller's callbacks
   * arrive in onStateChanged.
   */
  protected final ProcessController processor;
  /**
   * Stays null until the first event that maps to a FileTransferState. Create and plain
   * construction leave it unset.
   */
  private FileTransferState state = null;
  /**
   * Guards state and currentFile. When both locks are needed, this one is taken before
   * progressByFile.
   */
  private final Object lock = new Object();
  private TransferProgress currentFile;
  // latest progress reported for each file
  private final Map progressByFile; 

  protected FileTransferBase(IClient client, 
                            User sender, 
                            User recipient, 
                            int fileCount, 
                            long fileSize, 
                            String[] fileNames,
                            ProcessController processFileTransfer) {
    // Delegates with a null label.
    this(client, sender, recipient, fileCount, fileSize, null, fileNames, processFileTransfer);    
  }
  
  protected FileTransferBase(IClient client, User sender, 
                            User recipient, 
                            int fileCount, 
                            long fileSize, 
                            String label, 
                            String[] fileNames,
                            ProcessController processFileTransfer) {
    if (null==client)
      throw new NullPointerException("client");
    if (null==sender)
      throw new NullPointerException("sender");
    if (null==recipient)
      throw new NullPointerException("recepient");
    // fileCount must be at least 1, while fileSize may be 0.
    if (0>=fileCount)
      throw new IllegalArgumentException("fileCount must be possitive");
    if (0>fileSize)
      throw new IllegalArgumentException("fileSize must be non-negative");
    
    if (null==processFileTransfer)
      throw new NullPointerException("processFileTransfer");
    // fileNames may be null. When it is given, its length must match fileCount exactly.
    if (null!=fileNames) {
      if (fileNames.length!=fileCount)
        throw new IllegalArgumentException("fileCount "+fileCount+" differs from list with names: "+fileNames.length);
       
    }
    this.client = client;
    this.sender = sender;
    this.recipient = recipient;
    this.fileCount = fileCount;
    this.fileSize = fileSize;
    this.label = label;
    this.fileNames = fileNames;
    this.processor = processFileTransfer;
    this.progressByFile = new HashMap(fileCount);
    
    // Registration is the last step, so every field above is assigned before the controller can
    // call back.
    processor.setProcessListener(this);
  }
  
  public FileTransferState getState() {
    synchronized(lock) {
      return state;
    }
  }

  public final void addFileSessionListener(IFileTransferListener listener) {
    if (logInfo) {
      EIMLogger.getLogger().traceInfo(EIMLogger.Loc.FT, "+ Add listener '"+DbgEx.toString(listener, 1)+"' to [" + DbgEx.toString(this)+"] ");
    }
    listeners.register(listener);
  }

  public final void removeFileSessionListener(IFileTransferListener listener) {
    if (logInfo) {
      EIMLogger.getLogger().traceInfo(EIMLogger.Loc.FT, "- Remove listener '"+DbgEx.toString(listener,1)+"' to [" + DbgEx.toString(this)+"] ");
    }
    listeners.unregister(listener);
  }

  public final IClient getClient() {
    return client;
  }


  public final String getCurrentFileName() {
    synchronized(lock) {
      // Before the first progress event these three getters return null or -1.
      return null!=currentFile ? currentFile.getFileName() : null;
    }
  }

  public final long getCurrentFileProgress() {
    synchronized(lock) {
      return null!=currentFile ? currentFile.getSizeCurrent() : -1;
    }
  }

  public final long getCurrentFileSize() {
    synchronized(lock) {
      return null!=currentFile ? currentFile.getFileSize() : -1;
    }
  }

  public String getLabel() {
    return label;
  }

  public final String[] getFileNames() {
    return fileNames;
  }

  /**
   * Sums the latest reported byte count of each file. The map is keyed by file, so repeated
   * reports replace rather than add: reports of 30 then 100 for file A and 40 for B give 140.
   */
  public final long getFileProgress() {
    long total = 0;
    synchronized(progressByFile) {
      for(Iterator it = progressByFile.values().iterator(); it.hasNext();) {
        TransferProgress cur = (TransferProgress)it.next(); 
        total += cur.getSizeCurrent();
      }
    }
    return total;
  }

  public final long getFileSize() {
    return fileSize;
  }

  public final int getFileCount() {
    return fileCount;
  }

  public final String getRecipient() {
    // Only the users' ids are returned, not the User objects.
    return recipient.getId();
  }

  public final String getSender() {
   return sender.getId();
  }

  /**
   * An already stopped transfer only logs a warning. Otherwise the processor is failed first, then
   * Cancelled is fired here directly unless the transfer stopped in the meantime.
   */
  public final void cancel(String description) 
    throws EIMExceptionNet {
    synchronized (lock) {
      if ((state != null) && state.isStopped()) {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.FT, "Already in stopped state "+state+": "+this);
        return;
      }
    }
    if (logInfo) {
      EIMLogger.getLogger().traceInfo(EIMLogger.Loc.FT, "Request Cancel: " + this);
    }
    // Called without holding lock, so any onStateChanged callback the controller makes on another
    // thread during fail can still take it.
    processor.fail(description);
    FileTransferEvent evt = new FileTransferEvent(FileTransferState.Cancelled, description);
    synchronized (lock) {
      if ((state != null) && state.isStopped()) {
        return;
      }
      this.state = evt.getState();
    }
    // Listeners are notified outside the lock.
    listeners.fire(this, evt);
  }
  
  public void disconnect() {
    try {
      // A null description is passed, and a network failure is only logged, not thrown.
      cancel(null);
    } catch (EIMExceptionNet ex) {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.FT, ex);
    }
  }
  
  public final void onStateChanged(TransferStatus event) {
    if (logInfo) {
      EIMLogger.getLogger().traceInfo(EIMLogger.Loc.FT, "Process event: "+event);
    }
    if (event instanceof TransferProgress) {
      TransferProgress tp = (TransferProgress)event;
      long sz = tp.getSizeCurrent();
      // Out-of-range sizes are only logged, and the report is still stored below.
      if (sz<0) {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.FT, "Receive negative size "+sz);
      } else if (sz>tp.getFileSize()) {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.FT, "Receive current size bigger than expected: "+sz+'>'+tp.getFileSize());
      }
      // Nested locks in the order lock then progressByFile. getFileProgress takes only the inner
      // one.
      synchronized(lock) {
        currentFile = tp;
        synchronized(progressByFile) {
          progressByFile.put(tp.getFile(), tp);
        }
      }
    }
    TransferState eventState = event.getState();
    // Each TransferState maps to the FileTransferState of the same name, except Negotiate, which
    // maps to Waiting. Create fires nothing and leaves the state unchanged. Rejected and Cancelled
    // pass the event text, and Failed also passes its cause.
    switch(eventState) {
      case Create:
        break;
      case Negotiate:
        fireEvent(new FileTransferEvent(FileTransferState.Waiting));
        break;
      case Accepted:
        fireEvent(new FileTransferEvent(FileTransferState.Accepted));
        break;
      case Rejected:
        fireEvent(new FileTransferEvent(FileTransferState.Rejected, event.getText()));
        break;
      case Started:
        fireEvent(new FileTransferEvent(FileTransferState.Started));
        break;
      case InProgress:
        fireEvent(new FileTransferEvent(FileTransferState.InProgress));
        break;
      case Cancelled:
        fireEvent(new FileTransferEvent(FileTransferState.Cancelled, event.getText()));
        break;
      case Finished:
        fireEvent(new FileTransferEvent(FileTransferState.Finished));
        break;
      case Failed:
        fireEvent(new FileTransferEvent(FileTransferState.Failed, event.getText(), event.getCause()));
        break;
      case Cancelling:
        fireEvent(new FileTransferEvent(FileTransferState.Cancelling));
        break;
      default:
        throw new IllegalArgumentException("Unknown FT event state: "+eventState);
    }
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append('[').append(DbgEx.toString(this)).append(']').append(' ');
    buf.append(sender).append(" -> ").append(recipient);
    // A single named file is shown by name, and otherwise the count is shown.
    if (null!=fileNames && 1==fileNames.length) {
      buf.append(" file=").append(fileNames[0]);
    } else {
      buf.append(", fileCount=").append(fileCount);
    }
    buf.append(", sizeTotal=").append(fileSize);
    long cur = getFileProgress();
    buf.append(", sizeCur=").append(cur);
    // For a fileSize of 200 with 50 bytes done, 100*50/200 gives 25. With a fileSize of 0 the
    // float division gives NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
    buf.append(", progress=").append((int)(100*(float)getFileProgress()/(float)(fileSize)));
    return buf.toString();
  }
  
  //
  // ---- private methods and classes ----
  //

  private void fireEvent(FileTransferEvent evt) {
    // The stored state is updated under the lock before listeners run outside it, so getState
    // already reports the new state during their callbacks.
    synchronized(lock) {
      this.state = evt.getState();
    }
    listeners.fire(this, evt);
  }
  
  /**
   * Listener registry that sends one transfer's events to each registered IFileTransferListener.
   */
  private static class Dispatcher extends ListenerRegistry {
    public Dispatcher() {
      super();
    }

    public void fire(final IFileTransfer transfer,
                     final FileTransferEvent event) {
      // With no listeners the event is dropped, and it is logged only when logInfo is set.
      if (true == super.isEmpty()) {
        if (logInfo)
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.FT, "No listeners to fire event "+event+" for:\n"+transfer);
      } else {
        if (logInfo)
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.FT, "Fire final event "+event+" for:\n"+transfer);
        // The registry calls invoke on each listener. invoke casts the listener to
        // IFileTransferListener and passes the transfer and the event to receivedState.
        super.notifyListeners(
          new ListenerRegistry.ListenerAction() {
            public void fireListener(IFileTransferListener listener) {
              listener.receivedState(transfer,
                                     event);
            }

            // untyped entry point called by the registry
            public void invoke(Object listener) {
              fireListener((IFileTransferListener) listener);
            }
          }
        );
      }
    }
  }
}
