/*
 * Checked exception that carries an integer error code for missing or duplicate users, groups and
 * relations, and builds its message from that code. Each public constructor takes the code with
 * the subject (a user, a group, two relation ends, or a key string) and hands it to a static
 * builder. Each builder throws IllegalArgumentException for codes outside its own family.
 */
package com.zalrelix.eim.model.exception;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.Identifiable;
import com.zalrelix.eim.model.User;

public final class EIMExceptionContainer extends EIMException {

  /**
   * User codes start at 1, group codes at 11 and relation codes at 21. Only these seven values are
   * accepted by the message builders.
   */
  static public final int USER_NO   = 1;
  static public final int USER_EXIST   = 2;
  static public final int GROUP_NO  = 11;
  static public final int GROUP_EXIST  = 12;
  static public final int REL_NO    = 21;
  static public final int REL_EXIST    = 22;
  static public final int REL_NO_KEY    = 23;

  private final int code;

  public EIMExceptionContainer(int errorCode, User user ) {
    this( errorCode, userMessage( errorCode, user ), false );
  }

  public EIMExceptionContainer(int errorCode, Group group) {
    this( errorCode, groupMessage( errorCode, group ), false );
  }

  public EIMExceptionContainer(int errorCode, Identifiable fromId, Identifiable toId) {
    this( errorCode, relationMessage( errorCode, fromId, toId ), false );
  }

  public EIMExceptionContainer(int errorCode, String key ) {
    // Only the user and group codes are accepted here, because codeMessage handles just those four
    // and throws IllegalArgumentException for any relation code.
    this( errorCode, codeMessage( errorCode, key ), true );
  }

  private EIMExceptionContainer(int errorCode, String message, boolean prebuilt ) {
    super( message );
    this.code = errorCode;
  }

  /**
   * Returns the code given at construction, one of the constants above.
   */
  public final int getCodeError() {
    return code;
  }

  private final static String userMessage( int errorCode, User user )
        {
            switch( errorCode ) {
                case USER_NO:
                case USER_EXIST:
                    // The subject's text appears twice. For USER_NO and a user printing as "u1",
                    // the message is "User does not exist: u1: u1".
                    return codeMessage( errorCode, user.toString() ) + ": " + user;
                default:
                    throw new IllegalArgumentException( "Invalid error code" );
            }
        }

  private final static String groupMessage( int errorCode, Group group )
        {
            switch( errorCode ) {
                case GROUP_NO:
                case GROUP_EXIST:
                    return codeMessage( errorCode, group.toString() ) + ": " + group;
                default:
                    throw new IllegalArgumentException( "Invalid error code" );
            }
        }

  private final static String codeMessage( int errorCode, String keyString )
        {
            String message;
            switch( errorCode ) {
                case USER_NO:
                    message = "User does not exist";
                    break;
                case USER_EXIST:
                    message = "User already exists";
                    break;
                case GROUP_NO:
                    message = "Group does not exist";
                    break;
                case GROUP_EXIST:
                    message = "Group already exists";
                    break;
                default:
                    throw new IllegalArgumentException( "Invalid error code" );
            }
            // For GROUP_EXIST and key "g7", the result is "Group already exists: g7".
            return message + ": " + keyString;
        }

    private final static String relationMessage( int errorCode, Identifiable fromId, Identifiable toId )
    {
            String message;
            switch( errorCode ) {
                    case REL_NO:
                        message = "Relation does not exist: "+fromId+"->"+toId;
                        break;
                    case REL_EXIST:
                        message = "Relation already exist: "+fromId+"->"+toId;
                        break;
                    case REL_NO_KEY:
                        // For this code only the first end is shown, and toId is not used in the
                        // text.
                        message = "No relation key: "+fromId;
                        break;
                    default:
                        throw new IllegalArgumentException( "Invalid error code" );
            }
            return message;
    }

}
