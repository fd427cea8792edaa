/*
 * Keeps the client's live file-transfer sessions in an insertion-ordered map keyed by endpoint,
 * and turns caller events into session and per-file state changes. Callers create a session, move
 * it through negotiation and acceptance, and feed per-file progress. They end it by finishing,
 * rejecting, cancelling or failing it, and each of these removes it from the map. Every map access
 * synchronizes on the map itself, while listener notification happens inside the session objects.
 * A lookup that misses raises FileTransferException, but ending an unknown session only logs a
 * warning.
 */
package com.zalrelix.eim.service.filetransfer;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.filetransfer.FileTransferException;
import com.zalrelix.eim.model.filetransfer.TransferEndpoint;
import com.zalrelix.eim.model.filetransfer.TransferState;
import com.zalrelix.eim.service.yim.YimSettings;
import com.zalrelix.eim.service.yim.YimTransferListener;
import com.zalrelix.eim.service.filetransfer.TransferSession.SessionState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionManager {

   /**
    * Package-visible so that Transfer reuses the same tag switch; it is read once, when the class
    * loads.
    */
   final static boolean logEnabled = EIMLogger.getLogger().getTag("YimLogFT", false);
   private final static boolean queueLogEnabled = logEnabled;
   private final static boolean verbose = false;

   private final YimSettings listener;
   /**
    * Maps each endpoint to its TransferSession in insertion order, so queue dumps and
    * getSessionUids list sessions in the order they were added.
    */
   private final Map sessions;

   public SessionManager(final YimSettings listener) {
      this.listener = listener;
      this.sessions = new LinkedHashMap();
   }

   /**
    * A miss is returned as null rather than thrown, which leaves the choice to getSession or the
    * caller; the warning appears only when the YimLogFT tag is on.
    */
   private TransferSession findSession(final TransferEndpoint uid) {
      if (null == uid) {
         throw new NullPointerException("session uid");
      }

      final TransferSession ret;
      synchronized (sessions) {
         ret = (TransferSession) sessions.get(uid);
      }
      if (logEnabled && null == ret) {
         EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_FT, "Cannot find session: " + uid);
      }

      return ret;
   }

   /**
    * Only a terminal state is accepted, so Cancelling, which isTerminal reports as false, throws
    * IllegalArgumentException here. Removal happens under the map lock, but the session is updated
    * and its listeners are called after the lock is released.
    */
   private TransferSession removeSession(final TransferEndpoint uid,
                                         final SessionState state,
                                         final Throwable err) {
      if (null == uid) {
         throw new NullPointerException("session uid");
      }

      if (false == state.isTerminal()) {
         throw new IllegalArgumentException("Invalid state: " + state);
      }

      final TransferSession ret;
      synchronized (sessions) {
         ret = (TransferSession) sessions.remove(uid);
      }

      // A missing session is not an error here: the warning is logged whatever logEnabled says,
      // and null is returned.
      if (null == ret) {
         EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_FT, "Not found session for remove: " + uid);
      }
      else {
         if (logEnabled) {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_FT, "- Remove session: [" + ret
                                                                           + "] because of stopped state: "
                                                                           + state);
         }
         // A failed session changes state without notification and reports through onError with
         // err instead, so listeners get one callback, not both onSuccess and onError.
         if (state == SessionState.Failed) {
            ret.setState(state, false);
            ret.fail(err);
         }
         else {
            // Every other terminal state reaches the listeners through onSuccess with the new
            // state.
            ret.setState(state, true);
         }
      }
      if (queueLogEnabled) {
         logQueue("after remove");
      }
      return ret;
   }

   public TransferSession getSession(final TransferEndpoint uid) throws FileTransferException {
      final TransferSession ret = findSession(uid);

      if (null == ret) {
         throw new FileTransferException("Cannot find session: " + uid);
      }

      return ret;
   }

   /**
    * The lookup and the put share one lock hold, so two threads adding the same endpoint cannot
    * both succeed; the second gets IllegalStateException and the first session stays in the map.
    */
   private void addSession(final TransferSession session) {
      if (null == session) {
         throw new NullPointerException("session");
      }

      synchronized (sessions) {
         final TransferEndpoint uid = session.getSession();
         final TransferSession oldVal = (TransferSession) sessions.get(uid);
         if (null != oldVal) {
            throw new IllegalStateException("FT session already exists: " + oldVal);
         }
         sessions.put(uid, session);
      }
      if (logEnabled) {
         EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_FT, "+ Add session: " + session.dump());
      }
      if (queueLogEnabled) {
         logQueue("after add");
      }
   }

   /**
    * Builds the session from File paths with transferListener attached, so its state changes are
    * reported from the start.
    */
   public TransferSession createSession(final TransferEndpoint uid,
                                        final String resource,
                                        final Set list,
                                        final YimTransferListener transferListener) {
      final TransferSession ret = TransferSession.createFromPaths(uid, resource, list, transferListener);
      addSession(ret);
      return ret;
   }

   /**
    * Builds the session from FileInfo entries with no listener attached, so its setState and fail
    * calls notify nobody until addListener is called on it.
    */
   public TransferSession createSession(final TransferEndpoint uid,
                                        final String resource,
                                        final Set list) {
      final TransferSession ret = TransferSession.createFromEntries(uid, resource, list);
      addSession(ret);
      return ret;
   }

   /**
    * Sets the relay ip of an outgoing session and switches the session to
    * negotiation.
    */

   public void setRelayIp(final TransferEndpoint uid,
                          final String ip) throws FileTransferException {
      final TransferSession session = getSession(uid);
      // An incoming session must pass a null ip and an outgoing one a non-null ip. The ip
      // attribute is stored with throw-if-exists, so a second call for the same outgoing session
      // throws IllegalStateException before the state changes.
      if (session.isIncoming()) {
         if (null != ip) {
            throw new IllegalArgumentException("Cannot set relay ip of incoming FT");
         }
      }
      else {
         if (null == ip) {
            throw new NullPointerException("relay ip");
         }
         session.setRelayIp(ip);
      }

      // Reached for both directions; TransferSession.setState does no transition check, so the
      // state becomes Negotiate from any earlier state.
      session.setState(SessionState.Negotiate, true);
   }

   public void acceptSession(final TransferEndpoint uid) throws FileTransferException {
      final TransferSession session = getSession(uid);
      // Also unchecked: the state becomes Accepted and listeners are told, whatever the current
      // state is.
      session.setState(SessionState.Accepted, true);
   }

   public void rejectSession(final TransferEndpoint uid) {
      removeSession(uid, SessionState.Rejected, null);
   }

   public void finishSession(final TransferEndpoint uid) {
      removeSession(uid, SessionState.Finished, null);
   }

   public void cancelSession(final TransferEndpoint uid) {
      removeSession(uid, SessionState.Cancelled, null);
   }

   /**
    * First tries the endpoint built with false as the third argument, and falls back to the one
    * built with true when no session is stored under it. The nested cancelSession re-enters the
    * same monitor, which Java allows, so lookup and removal happen in one lock hold.
    */
   public void cancelSessionByAccount(final User user, final String resource) {
      synchronized (sessions) {
         TransferEndpoint uid = new TransferEndpoint(user, resource, false);
         TransferSession session = (TransferSession) sessions.get(uid);
         if (null == session) {
            uid = new TransferEndpoint(user, resource, true);
         }
         cancelSession(uid);
      }

   }

   public void cancelSessionsOf(final User peer) {
      synchronized (sessions) {
         // Iterates a copy because cancelSession removes entries from sessions; removing while
         // iterating the live values view would throw ConcurrentModificationException.
         final List list = new ArrayList(sessions.values());
         for (final Iterator i = list.iterator(); i.hasNext();) {
            final TransferSession session = (TransferSession) i.next();
            if (peer.equals(session.getAccount())) {
               cancelSession(session.getSession());
            }
         }
      }
   }

   /**
    * Ends the whole session, not a single transfer: it is removed from the map, set to Failed
    * without onSuccess, and then reported through onError with err.
    */
   public void failSession(final TransferEndpoint uid,
                           final Throwable err) {
      removeSession(uid, SessionState.Failed, err);
   }

   public UrlTransfer getCreatedTransfer(final TransferEndpoint uid) throws FileTransferException {
      final TransferSession session = getSession(uid);
      return session.findCreatedTransfer();
   }

   public boolean hasCreatedTransfer(final TransferEndpoint uid) throws FileTransferException {
      final TransferSession session = getSession(uid);
      return session.hasCreatedTransfer();
   }

   public void finishSessionIfDone(final TransferEndpoint sessionId) throws FileTransferException {
      //all transfers are in terminal state - finish session
      final TransferSession session = getSession(sessionId);
      // Otherwise nothing changes and the session stays in the map.
      if (true == session.isFinished()) {
         if (logEnabled) {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_FT, "Finish session (no more transfers): "
                                                                           + session);
         }
         finishSession(sessionId);
      }
   }

   //
   //transfer operations
   //

   public void negotiateTransfer(final TransferEndpoint sessionId,
                                 final String fileName) throws FileTransferException {
      getSession(sessionId).setTransferState(fileName, TransferState.Negotiate);
   }

   public UrlTransfer acceptTransfer(final TransferEndpoint sessionId,
                                     final String fileName) throws FileTransferException {
      // getTransfer throws FileTransferException for an unknown name. Transfer.setState then
      // allows Accepted only from Negotiate, so accepting a transfer still in Create throws
      // IllegalArgumentException with "Create->Accepted".
      final UrlTransfer ret = getSession(sessionId).getTransfer(fileName);
      ret.setState(TransferState.Accepted);
      return ret;
   }

   public void failTransfer(final TransferEndpoint sessionId,
                            final String fileName,
                            final Throwable err) {
      // One file's error fails and removes the entire session, reporting err to its listeners.
      failSession(sessionId, err);
   }

   /**
    * @return true if the new transfer state is terminal, or the transfer was
    *         already cancelled or being cancelled
    */
   public boolean
   updateProgress(final TransferEndpoint sessionId,
                  final String fileName,
                  final EventTransferProgress progress) throws FileTransferException {

      // The per-file update and the listener calls happen in TransferSession.updateProgress; here
      // only the session lookup can fail.
      return getSession(sessionId).updateProgress(fileName, progress);
   }

   //used for debugging only
   void logQueue(final String title) {
      // Guarded by the same flag as its callers. It holds the map lock while formatting, so the
      // dump reflects one consistent view of the queue.
      if (queueLogEnabled) {
         synchronized (sessions) {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_FT, DbgEx.toString("Queue: "
                                                                      + title, sessions.values(), 0));
         }
      }
   }

   public void cancelAllTransfers(final TransferEndpoint uid) {
      try {
         // Marks each non-terminal transfer Cancelling and sets the session to Cancelling with
         // listeners notified. The session stays in the map because Cancelling is not terminal, so
         // a later cancel, finish or fail call is what removes it.
         getSession(uid).cancel(true);
      }
      catch (FileTransferException ex) {
         // A lookup miss is handed to failSession, which removes and reports only if a session is
         // stored under uid.
         failSession(uid, ex);
      }
   }

   public Set getSessionUids() {
      final Set ret;
      synchronized (sessions) {
         // Returns an insertion-ordered copy, so callers can iterate it while sessions are added
         // or removed.
         ret = new LinkedHashSet(sessions.keySet());
      }
      return ret;
   }

}
