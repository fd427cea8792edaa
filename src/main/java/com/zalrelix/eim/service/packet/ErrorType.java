/*
 * Error kinds that ErrorPacket picks from the packet action.
 */
package com.zalrelix.eim.service.packet;

public enum ErrorType {
  FailedLogin,
  FailedUploadPicture,
  General;

  public static final ErrorType[] copyValues() {
    return values().clone();
  }
  
  /**
   * Unknown names throw IllegalArgumentException.
   */
  public static ErrorType fromName(String name) {
    return Enum.valueOf(ErrorType.class, name);
  }
}
