/*
 * Reads an error reply: the numeric err code, the errmsg text, and whether a fatal field is
 * present.
 */
package com.zalrelix.eim.service.protocol;

public class ErrorResponse extends Message {
   public static final int errorCode1 = 1;
   public static final int errorCode2 = 2;
   public static final int errorCode3 = 3;
   public static final int ERROR_LOGGED_IN_ELSEWHERE = 6;
   public static final int ERROR_UNKNOWN_USER = 259;
   public static final int ERROR_WRONG_PASSWORD = 260;
   public static final int errorCode267 = 267;
   public static final int errorCode270 = 270;
   public static final int errorCode4352 = 4352;
   public static final int errorCode4608 = 4608;

   public ErrorResponse(Message msg) {
      super(msg);
   }

   public int getErrorCode() {
      return this.getInt("err");
   }

   public String getErrorMessage() {
      return this.getString("errmsg");
   }

   /**
    * Only presence counts, so a fatal key with an empty value still returns true.
    */
   public boolean hasFatal() {
      return this.getString("fatal") != null;
   }
}
