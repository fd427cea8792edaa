package com.zalrelix.eim.service.transfer.control;

import com.zalrelix.eim.service.transfer.common.connection.ConnectionInfo;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.call.CallSink;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.call.ListenAddress;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.info.Connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.util.Arrays;

import javax.net.ServerSocketFactory;

/** 
 * Server connector controller. This controller will listen 
 * on a server socket for a local endpoint, and send the address
 * information to the other side via a {@link ListenAddress}.
 *
 */
public abstract class ServerConnectionController
    extends IncomingConnectionController
{

  /**
   * Constructs the controller with a server socket endpoint.
   */
  public ServerConnectionController() {
      setTarget( new ServerEndpoint() );
  }
        
  @Override
  public Endpoint getTarget() {
      return (Endpoint) super.getTarget();
  }

  @Override
  protected void onClose() throws IOException {
      Endpoint target = getTarget();
      if (target instanceof ServerEndpoint) {
          ServerSocket serverSocket = ((ServerEndpoint) target).serverSocket;
          if (serverSocket != null)
              serverSocket.close();
      }
  }

	protected abstract void listen() throws IOException;
	
	@Override
	protected void setUp() {		
	}

	@Override
	protected void sendConnectRequest() {
		/* 
		 * ask the other side to connect to us:
		 * send the LAN address and port of the connection info
		 */
		CallSink sink = getSession().getCallSink();
		ConnectionInfo connectionInfo = getStateInfo().getConnectionInfo();
		sink.send(
        new ListenAddress( 
                connectionInfo.getLanAddress(), 
                connectionInfo.getPort() ));
	}

	@Override
	protected void start() throws IOException {
		// listen runs only after the base start returns without throwing.
		super.start();
		listen();
	}

	private class ServerEndpoint implements Endpoint {

	    /**
	     * Stays -1 until bind succeeds.
	     */
	    private int localPort = -1;
	    private ServerSocket serverSocket;
	    
		public int getLocalPort() {
	        return this.localPort;
	    }
	    
	    public InetAddress getLocalAddress() {
	        // Valid only after bind; before that serverSocket is null.
	        InetAddress inetAddress = serverSocket.getInetAddress();
	        /* replace the wildcard address by the address of the local host */
	        if (inetAddress.isAnyLocalAddress()) {
	            try
                {
                    inetAddress = InetAddress.getLocalHost();
                }
	            catch (UnknownHostException e)
                {
	                /* discard exception */;
                }
	        }
	        return inetAddress;
	    }
	    
	    public Connection accept() throws IOException {
			// The request goes out before accept blocks, so the other side learns where to connect
			// while this side waits for it.
			sendConnectRequest();
    		return new Connection(serverSocket.accept().getChannel());
	    }
	    
	    public void bind() throws IOException {
	        ServerSocketFactory socketFactory = getSession().getSettings().getSocketSettings().getServerSocketFactory();
	        // A socket from a ServerSocketChannel yields accepted sockets that have channels,
	        // which accept needs to build a Connection.
	        if (socketFactory == null)
	            serverSocket = ServerSocketChannel.open().socket();
	        else
	            serverSocket = socketFactory.createServerSocket();
	        // Binding to null takes the wildcard address and a system-chosen port, read back
	        // below.
	        serverSocket.bind(null);
	
	        /* store the local port */
	        localPort = serverSocket.getLocalPort();
	    }
	    
	    public void validate() throws Exception {
	        /* intentionally, do nothing */;
	    }
	    
	}
	
}
