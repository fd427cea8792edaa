/*
 * Holds one file of a session together with its own state and a small attribute map. setState
 * enforces a forward path Create, Negotiate, Accepted, Started, InProgress. It allows Cancelling,
 * Cancelled and Failed from any non-terminal state, and Finished only from an in-progress one.
 * State is guarded by the object's monitor and attributes by the map's own monitor, so the two are
 * locked independently.
 */
package com.zalrelix.eim.service.filetransfer;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.filetransfer.FileInfo;
import com.zalrelix.eim.model.filetransfer.TransferState;

import java.util.HashMap;
import java.util.Map;

/**
 * TransferSession contains several transfers:
 * <ul>
 * <li>one by one - for sending single file
 * <li>all multiple one by one - for sending multiple files
 * </ul>
 * For controlling each transfer use transfer object.
 * 
 * Each transfer has own state and progress. However logically all tranfers from
 * the single session are considered as single transaction(state,
 * error-handling).
 */

public class Transfer {

   private final static boolean logEnabled = SessionManager.logEnabled;

   private final FileInfo file;
   private TransferState state =  TransferState.Create;
   private final Map attributes = new HashMap(3);

   public Transfer(final FileInfo fileInfo) {
      this.file = fileInfo;
   }

   public FileInfo getFile() {
      return file;
   }

   /**
    * Package-private and final so that only session code drives the state. Setting the current
    * state again returns early, without checking or logging. Any move not allowed below throws
    * IllegalArgumentException naming both states; for example, Accepted to Negotiate gives
    * "Invalid state change: Accepted->Negotiate".
    */
   final synchronized void setState(final TransferState state) {
      if (null == state) {
         throw new NullPointerException("state");
      }

      if (this.state == state) {
         return;
      }

      final boolean valid;
      switch (state) {
         case Create:
            //initial state, invalid transition
            valid = false;
            break;
         case Negotiate:
            valid = this.state ==  TransferState.Create;
            break;
         case Accepted:
            valid = this.state ==  TransferState.Negotiate;
            break;
         case Started:
            valid = this.state ==  TransferState.Accepted;
            break;
         case InProgress:
            valid = this.state ==  TransferState.Started;
            break;
         // Cancelled is accepted from every non-terminal state, so a transfer can go straight to
         // Cancelled without passing through Cancelling.
         case Cancelled:
            valid = false == this.state.isTerminal();
            break;
         case Cancelling:
            valid = false == this.state.isTerminal();
            break;

         case Finished:
            //can switch to finished only if was in progress
            valid = this.state.isInProgress();
            break;
         case Failed:
            valid = false == this.state.isTerminal();
            break;
         // Reached only for an enum constant that has no case here.
         default:
            throw new IllegalArgumentException("Unknown state: " + state);
      }

      if (false == valid) {
         throw new IllegalArgumentException("Invalid state change: "
                                            + this.state + "->" + state);
      }
      if (logEnabled) {
         EIMLogger.getLogger().traceInfo(EIMLogger.Loc.FT, "Change transfer state of '"
                                                                    + file.getName()
                                                                    + "': " + this.state
                                                                    + "->" + state);
      }
      this.state = state;
   }

   public final synchronized TransferState getState() {
      return state;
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
    * With throwExistsException true, a name that already holds a non-null value makes the call
    * throw and keeps the old value; a stored null does not block a later set.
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

   @Override
   public String toString() {
      // The state is read first under the object monitor, and that monitor is released before the
      // attributes lock is taken, so toString never holds both at once.
      final TransferState currentState = getState();
      synchronized (attributes) {
         return file + ", state=" + currentState + DbgEx.toString(", attibutes:", attributes, 0);
      }
   }
}
