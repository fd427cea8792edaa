/*
 * Models one file-transfer session: its endpoint, resource, listeners, state, and an ordered
 * name-to-UrlTransfer map built once by one of two factories. Session state is set without
 * transition checks and announced to listeners through onSuccess. Per-file state goes through
 * Transfer.setState, and progress is announced through onProgress. Two ReentrantLocks guard writes
 * to the state field and access to the transfer map. updateProgress also locks each transfer's own
 * monitor, the same one Transfer.setState uses.
 */
package com.zalrelix.eim.service.filetransfer;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.filetransfer.FileInfo;
import com.zalrelix.eim.model.filetransfer.FileTransferException;
import com.zalrelix.eim.model.filetransfer.TransferEndpoint;
import com.zalrelix.eim.model.filetransfer.TransferState;
import com.zalrelix.eim.service.yim.YimTransferListener;
import com.zalrelix.eim.util.FileSystemHelper;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Transfer session details: incoming/outgoing(sender), user id, session uid, list
 * of transfers.
 */

public final class TransferSession {

   private final TransferEndpoint session;
   private final String resource;
   /**
    * A plain HashSet, so listeners are notified in no fixed order, and adding the same listener
    * twice keeps one entry.
    */
   private final Set listeners = new HashSet();
   private final Map transfers;// <name,UrlTransfer>, fast seach, plus ordered
                                 // iterator
   private final Lock stateLock = new ReentrantLock();
   /**
    * Held while reading or iterating transfers; the map is only filled by the factories and never
    * changed afterwards.
    */
   private final Lock transfersLock = new ReentrantLock();
   /**
    * Starts as Created; every later write goes through setState.
    */
   private SessionState state = SessionState.Created;
   private final Map attributes;

   private TransferSession(final TransferEndpoint session,
                           final String resource,
                           final Map transfers) {
      if (null == session) {
         throw new NullPointerException("uid session");
      }

      this.session = session;
      this.transfers = transfers;
      this.resource = resource;
      this.attributes = new HashMap(1);
   }

   /**
    * Shared by every createFromPaths call; it keeps no state of its own.
    */
   private static final Comparator nameComparator = new FileNameComparator();

   final static TransferSession
   createFromPaths(final TransferEndpoint session,
                   final String resource,
                   final Set paths,
                   final YimTransferListener transferListener) {
      // An empty set throws IllegalArgumentException before any work is done.
      if (paths.size() <= 0) {
         throw new IllegalArgumentException("list with paths is empty");
      }

      //sort the list of files
      final Set sortedFiles = new TreeSet(nameComparator);
      // Files are compared by their last name element only, so paths with the same name in
      // different folders, such as a/x.txt and b/x.txt, compare equal and the TreeSet keeps only
      // the first one added. Every element must be a File, or the comparator throws
      // ClassCastException.
      sortedFiles.addAll(paths);

      //create from list
      final Map transfers = new LinkedHashMap();
      // The LinkedHashMap keeps the sorted order, so transfers iterate alphabetically by file
      // name.
      for (final Iterator i = sortedFiles.iterator(); i.hasNext();) {
         final File path = (File) i.next();
         final FileInfo fileInfo = new FileInfo(path);
         final UrlTransfer transfer = new UrlTransfer(fileInfo);
         if (transfers.containsValue(transfer)) {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_FT, "Skip file because name already exists: " + path);
         }
         else {
            transfers.put(fileInfo.getName(), transfer);
         }
      }

      final TransferSession ret = new TransferSession(session, resource, transfers);
      ret.addListener(transferListener);
      return ret;
   }

   final static TransferSession
   createFromEntries(final TransferEndpoint session,
                     final String resource,
                     final Set entries) {
      // Unlike createFromPaths, entries are FileInfo objects kept in the caller's iteration order,
      // and no listener is attached.
      if (entries.size() <= 0) {
         throw new IllegalArgumentException("Empty entry list");
      }

      //create from list
      final Map transfers = new LinkedHashMap();
      for (final Iterator i = entries.iterator(); i.hasNext();) {
         final FileInfo fileInfo = (FileInfo) i.next();
         final UrlTransfer transfer = new UrlTransfer(fileInfo);
         if (transfers.containsValue(transfer)) {
            throw new IllegalStateException("Name already exists: " + fileInfo.getName());
         }

         transfers.put(fileInfo.getName(), transfer);
      }

      final TransferSession ret = new TransferSession(session, resource, transfers);
      return ret;
   }

   public void addListener(final YimTransferListener transferListener) {
      listeners.add(transferListener);
   }

   /**
    * Orders by File.getName() using String.compareTo, which is case-sensitive: "B.txt" sorts
    * before "a.txt" because uppercase letters have lower char codes.
    */
   private final static class FileNameComparator implements Comparator {

      public int compareFiles(final File f1, final File f2) {
         return f1.getName().compareTo(f2.getName());
      }

      public int compare(final Object first, final Object second) {
         return compareFiles((File) first, (File) second);
      }

   }

   // session contains user and session uid object
   public final TransferEndpoint getSession() {
      return session;
   }

   public final String getResource() {
      return resource;
   }

   // session contains user and session uid object
   public final User getAccount() {
      return getSession().getUser();
   }

   public final String getSessionId() {
      return getSession().getToken();
   }

   public final boolean isIncoming() {
      return getSession().isIncoming();
   }

   /**
    * The lookup matches the exact file name stored at creation, and a miss becomes
    * FileTransferException rather than null.
    */
   public UrlTransfer getTransfer(final String fileName) throws FileTransferException {
      UrlTransfer ret;
      transfersLock.lock();
      try {
         ret = (UrlTransfer) transfers.get(fileName);
      }
      finally {
         transfersLock.unlock();
      }

      if (null == ret) {
         throw new FileTransferException("Cannot find transfer: " + fileName);
      }

      return ret;
   }

   /**
    * The returned set holds each transfer's FileInfo in map order. It is copied under the lock, so
    * callers iterate a snapshot.
    */
   public Set getFileNames() {
      final Set ret;
      transfersLock.lock();

      try {
         ret = new LinkedHashSet(transfers.size());
         for (final Iterator i = transfers.values().iterator(); i.hasNext();) {
            final UrlTransfer transfer = (UrlTransfer) i.next();
            ret.add(transfer.getFile());
         }
      }
      finally {
         transfersLock.unlock();
      }
      return ret;
   }

   public enum SessionState {
      Created, //new request
      Negotiate, //ask for allow relay to user
      Accepted, //user has accepted and allocated relay,
      //transfers are in progress...
      Rejected, /* session was rejected */
      Cancelled,
      Cancelling,
      Failed, /* erroneous state */
      Finished; /* final state when all transfers are finished */

      /**
       * values() already returns a new array on each call, and clone copies it once more, so
       * callers may change the result without affecting the enum.
       */
      public static final SessionState[] copyValues() {
         return values().clone();
      }

      /**
       * Enum.valueOf matches constant names exactly and case-sensitively; any other string, such
       * as "finished", throws IllegalArgumentException.
       */
      public static SessionState parse(final String val) {
         return Enum.valueOf(SessionState.class, val);
      }

      public boolean isNegotiating() {
         return this == Negotiate;
      }

      /**
       * Cancelling is not terminal, so a cancelling session can still move on, and SessionManager
       * refuses to remove a session with it.
       */
      public boolean isTerminal() {
         if (this == Rejected || this == Cancelled
             || this == Finished || this == Failed) {
            return true;
         }
         return false;
      }

      public boolean isAccepted() {
         if (this == Accepted) {
            return true;
         }
         return false;
      }
   }

   public final SessionState getState() {
      return state;
   }

   //stop all transfer operations and change session state
   final void cancel(final boolean sendSession) {
      // Transfers move to Cancelling under transfersLock, and those already terminal are skipped,
      // since Transfer.setState would reject Cancelling for them. The session state change and the
      // listener calls come after the lock is released.
      transfersLock.lock();

      try {
         for (final Iterator i = transfers.values().iterator(); i.hasNext();) {
            final UrlTransfer transfer = (UrlTransfer) i.next();

            if (false == transfer.getState().isTerminal()) {
               transfer.setState(TransferState.Cancelling);
            }
         }
      }
      finally {
         transfersLock.unlock();
      }

      setState(SessionState.Cancelling, sendSession);
   }

   /**
    * No transition check: any state, terminal or not, overwrites the current one. Listeners
    * receive the state argument through onSuccess after stateLock is released, so a slow listener
    * does not block other state writes.
    */
   final void setState(final SessionState state,
                       final boolean updateListener) {
      stateLock.lock();
      try {
         this.state = state;
      }
      finally {
         stateLock.unlock();
      }

      if (updateListener) {
         for (final Iterator i = listeners.iterator(); i.hasNext();) {
            final YimTransferListener listener = (YimTransferListener) i.next();

            listener.onSuccess(session, state);
         }
      }
   }

   void setTransferState(final String fileName,
                         final TransferState state) throws FileTransferException {
      getTransfer(fileName).setState(state);
   }

   /**
    * Only notifies and leaves the state unchanged, which is why SessionManager sets Failed first.
    */
   void fail(final Throwable err) {
      for (final Iterator i = listeners.iterator(); i.hasNext();) {
         final YimTransferListener listener = (YimTransferListener) i.next();

         listener.onError(session, err);
      }
   }

   /**
    * Change transfer state by the progress event and notify the listeners.
    * 
    * @return true if the new transfer state is terminal, or the transfer was
    *         already cancelled or being cancelled
    * @throws FileTransferException if the transfer cannot be found
    */
   boolean updateProgress(final String fileName,
                          final EventTransferProgress progress) throws FileTransferException {
      // An unknown name throws FileTransferException before any lock is taken.
      final UrlTransfer transfer = getTransfer(fileName);
      final TransferState state;
      // Locks the transfer's monitor, the one its synchronized setState and getState use, so the
      // cancelled check and the state change cannot interleave with another thread's setState on
      // the same file.
      synchronized (transfer) {
         final TransferState oldState = transfer.getState();
         // A cancelled or cancelling transfer swallows later events without notifying listeners,
         // and returns true so the caller stops sending them.
         if (oldState == TransferState.Cancelled || oldState == TransferState.Cancelling) {
            //no change
            return true;
         }

         final TransferState newState;
         switch (progress.getState()) {
            case Started:
               newState = TransferState.Started;
               break;
            case InProgress:
               newState = TransferState.InProgress;
               break;
            case Cancelling:
               newState = TransferState.Cancelling;
               break;
            case Cancelled:
               newState = TransferState.Cancelled;
               break;
            case Finished:
               newState = TransferState.Finished;
               break;
            case Failed:
               newState = TransferState.Failed;
               break;
            // An unmapped event state is treated as a failure rather than dropped.
            default:
               EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_FT, "Unknown event state: " + progress.getState());
               newState = TransferState.Failed;
               break;
         }

         // May throw IllegalArgumentException for an out-of-order event; for example, an
         // InProgress event while the transfer is still Accepted fails, because InProgress is
         // allowed only from Started. Listeners are then not called.
         transfer.setState(newState);
         state = transfer.getState();
      }

      // Listeners are called after the monitor is released, using the state read back while it was
      // held.
      for (final Iterator i = listeners.iterator(); i.hasNext();) {
         final YimTransferListener listener = (YimTransferListener) i.next();
         listener.onProgress(state, transfer.getFile(), progress);
      }

      return state.isTerminal();
   }

   /**
    * Returns the first match in map order, or null.
    */
   private UrlTransfer findTransferByState(final TransferState state) {
      if (null == state) {
         throw new NullPointerException("state");
      }

      transfersLock.lock();
      try {
         for (final Iterator i = transfers.values().iterator(); i.hasNext();) {
            final UrlTransfer transfer = (UrlTransfer) i.next();

            if (transfer.getState() == state) {
               return transfer;
            }
         }
      }
      finally {
         transfersLock.unlock();
      }

      return null;

   }

   public UrlTransfer findCreatedTransfer() {
      return findTransferByState(TransferState.Create);
   }

   public boolean hasCreatedTransfer() {
      return null != findCreatedTransfer();
   }

   /**
    * Returns true only when every transfer is terminal; a single transfer still in Create or
    * running gives false.
    */
   public boolean isFinished() {
      transfersLock.lock();
      try {
         for (final Iterator i = transfers.values().iterator(); i.hasNext();) {
            final UrlTransfer transfer = (UrlTransfer) i.next();

            if (false == transfer.getState().isTerminal()) {
               //there is a transfer that has not completed yet
               return false;
            }
         }
      }
      finally {
         transfersLock.unlock();
      }

      return true;
   }

   public void setDestination(final File destination) {
      // Success is judged by checking existence again rather than by the result of mkdirs, so a
      // folder created meanwhile by another process also passes.
      if (false == destination.exists()) {
         destination.mkdirs();
         if (false == destination.exists()) {
            throw new IllegalArgumentException("Cannot create folder: " + destination);
         }
      }

      if (false == destination.isDirectory()) {
         throw new IllegalArgumentException("Invalid destination path: " + destination);
      }

      transfersLock.lock();
      try {
         for (final Iterator i = transfers.values().iterator(); i.hasNext();) {
            final UrlTransfer transfer = (UrlTransfer) i.next();

            // Only transfers whose state isRunnable get a destination path; the others keep their
            // current path.
            if (true == transfer.getState().isRunnable()) {
               File newPath = new File(destination, transfer.getFile().getName());
               //guarantee to get a unique name
               try {
                  // Whatever path createUniqueFile returns replaces the plain destination/name
                  // path, and any difference between the two is logged as a warning.
                  final File uniquePath = FileSystemHelper.createUniqueFile(newPath);
                  if (false == uniquePath.equals(newPath)
                      && EIMLogger.getLogger().canLogWarn(EIMLogger.Loc.YIM_FT)) {
                     EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_FT,
                                                     "File already exists '"
                                                     + newPath
                                                     + "'. Used unique: "
                                                     + uniquePath);
                  }
                  newPath = uniquePath;
               }
               catch (IOException ex) {
                  // On failure the non-unique path is kept only if no file exists there.
                  EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_FT, ex);
                  if (newPath.exists()) {
                     // Thrown inside the loop, so transfers handled before this one keep their new
                     // paths.
                     throw new IllegalArgumentException("Cannot create unique file: " + newPath, ex);
                  }
               }
               transfer.getFile().setPath(newPath);
            }
         }
      }
      finally {
         transfersLock.unlock();
      }

   }

   /**
    * attribute setter methods allows to store transfer session parameters into
    * any parameter
    */

   public Object getAttribute(final String name) {
      synchronized (attributes) {
         return attributes.get(name);
      }
   }

   /**
    * Same rule as in Transfer: an existing non-null value with throwExistsException true throws
    * IllegalStateException and keeps the old value.
    */
   public void setAttribute(final String name,
                            final Object value,
                            final boolean throwExistsException) {
      synchronized (attributes) {
         final Object oldVal = attributes.get(name);
         if (null != oldVal && throwExistsException) {
            throw new IllegalStateException("Attribute " + name + '=' + oldVal
                                            + " cannot be reset with " + value);
         }

         attributes.put(name, value);
      }
   }

   public void setAttribute(final String name, final Object value) {
      setAttribute(name, value, true);
   }

   /**
    * Stored under "ip" with throw-if-exists, so only the first non-null ip sticks; a second call
    * throws IllegalStateException.
    */
   public void setRelayIp(final String ip) {
      setAttribute("ip", ip);
   }

   public String getRelayIp() {
      return (String) getAttribute("ip");
   }

   @Override
   public String toString() {
      // Shows only the endpoint and the state; dump adds the transfers.
      return "uid:[" + session + "], state=" + state;
   }

   String dump() {
      transfersLock.lock();
      try {
         // Formatting runs under transfersLock, matching every other access to transfers.
         return DbgEx.toString(toString() + ' ', transfers, 0);
      }
      finally {
         transfersLock.unlock();
      }
   }
}
