/*
 * Unchecked exception raised when sending or receiving a message or file with another user is not
 * allowed. It records which of the four actions was refused and the other party, and puts both,
 * along with the permit mode, into its message.
 */
package com.zalrelix.eim.model.exception;

import com.zalrelix.eim.model.User;

/**
 * Permission exception
 */
public class NotPermittedException extends RuntimeException {

  /**
   * These four values are the only kinds buildMessage accepts.
   */
  public final static int SEND_MESSAGE = 0;
  public final static int RECEIVE_MESSAGE = 1;
  public final static int SEND_FILE = 2;
  public final static int RECEIVE_FILE = 3;

  public final int kind;
  public final User party;

  /**
   * buildMessage runs inside the super call, so an unknown kind throws IllegalArgumentException
   * and the exception is never created. permitMode appears only in the message and is not stored.
   */
  public NotPermittedException( int kind, User party, int permitMode ) {
    super( buildMessage( kind, party, permitMode ) );
    this.kind = kind;
    this.party = party;
  }

  public int getKind() {
    return kind;
  }

  public User getParty() {
    return party;
  }

  private static String buildMessage( int kind, User party, int permitMode ) {
    String message;
    switch( kind ) {
      case SEND_MESSAGE:
        // For example, party "bob" and permitMode 2 give "Not permitted sending message to bob;
        // Permit mode = 2".
        message = "Not permitted sending message to " + party + "; Permit mode = " + permitMode;
        break;
      case RECEIVE_MESSAGE:
        message = "Not permitted receiving message from " + party + "; Permit mode = " + permitMode;
        break;
      case SEND_FILE:
        message = "Not permitted sending file to " + party + "; Permit mode = " + permitMode;
        break;
      case RECEIVE_FILE:
        message = "Not permitted receiving file from " + party + "; Permit mode = " + permitMode;
        break;
      default:
        throw new IllegalArgumentException( "Illegal permission : " + kind );
    }
    return message;
  }
}
