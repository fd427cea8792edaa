/*
 * Builds the OUT request for an endpoint and, once the base class has finished sending it,
 * disconnects the connection it was sent on.
 */
package com.zalrelix.eim.service.protocol.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.RequestCommand;

public class OutgoingRequest extends RequestCommand {

  public OutgoingRequest(Endpoint endpoint) {
      super(endpoint);
      setCommand("OUT");
  }

  @Override
  protected boolean allowsLength() {
      return false;
  }

  @Override
  protected void afterSend(Connection connection) {
      super.afterSend(connection);
      // Runs after the base afterSend, so the base class's handling of this connection completes
      // before the disconnect.
      connection.disconnect();
  }
}
