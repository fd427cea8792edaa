/*
 * Turns an incoming packet into an error event, choosing the error kind from the packet's action
 * and taking the message text from key 16.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ServiceCode;

public final class ErrorPacket extends ParsedPacket {
  private final ErrorType errorType;
  private final String errorMessage;
  
  ErrorPacket(IncomingPacket p) {
    super(EventType.Error, p);
    // The action is never null here, since the Packet constructor rejects it; any action other
    // than these three throws.
    switch (p.getAction()) {
      case LOGOFF:
        errorType = ErrorType.FailedLogin;
        break;
        
      case PICTURE_UPLOAD:
        errorType = ErrorType.FailedUploadPicture;
        break;
        
      case ERRORSERVER:
        errorType = ErrorType.General;
        break;
        
      default:throw new IllegalArgumentException("Unsupported action: " + p.getAction());
    }
    
    // Null when key 16 is absent; toString then omits the message.
    this.errorMessage = p.getString(16);
  }

  boolean accepts(ServiceCode action) {
    return ServiceCode.LOGOFF==action || ServiceCode.PICTURE_UPLOAD==action || ServiceCode.ERRORSERVER==action;
  }
  
  public ErrorType getErrorType() {
    return errorType;
  }
  
  public String getErrorMessage() {
    return errorMessage;
  }
  
  public String toString() {
    return super.toString() + 
      "\nerror=" + getErrorType() + (null!=errorMessage?" message: '" + errorMessage + '\'':"");
  }
}
