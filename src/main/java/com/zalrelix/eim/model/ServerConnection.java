package com.zalrelix.eim.model;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Opens and closes a server link and exposes its connection properties.
 */
public interface ServerConnection {

  public void connect(IPropertiesConnection callback) throws EIMExceptionNet;

  public void disconnect() throws EIMExceptionNet;

  public PropertiesConnection getPropertiesConnection();

  /**
   * Sets the milliseconds without traffic after which the service keeps its connection alive (0
   * or less: never), from the next connect on.
   *
   * @return false when the service has no keep-alive
   */
  public default boolean setKeepAliveInterval(int keepAliveInterval) {
    return false;
  }

}
