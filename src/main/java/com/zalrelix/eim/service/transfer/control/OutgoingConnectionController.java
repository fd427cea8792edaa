package com.zalrelix.eim.service.transfer.control;

import com.zalrelix.eim.service.transfer.common.connection.ConnectionInfo;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.OutgoingConnectionType;
import com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.call.UserConnect;
import com.zalrelix.commonutil.dev.DbgEx;

import java.net.InetAddress;

/**
 * Outgoing connection controller. This one will attempt to connect to the other
 * side at the address and port given by the connection info.
 * 
 * @see OutgoingConnectionType 
 */
public class OutgoingConnectionController
	extends ConnectionController
{

	private final OutgoingConnectionType type;
	
	/**
	 * Constructs the controller for the given type of outgoing connection.
	 * 
	 * @param type {@link OutgoingConnectionType} type of outgoing connection.
	 * @throws IllegalArgumentException if the type is neither INTERNET nor LAN
	 */
	public OutgoingConnectionController(OutgoingConnectionType type) throws IllegalArgumentException {
		// Target reads type only when its methods run, so creating it before type is assigned is
		// harmless.
		setTarget(new Target());
		// A null type is also rejected, since it matches neither constant.
		if (type != OutgoingConnectionType.INTERNET && type != OutgoingConnectionType.LAN) 
			throw new IllegalArgumentException("invalid type for " + DbgEx.toStringShortest(getClass()) +": "+ type);		
		this.type = type;
	}
	
	/**
	 * Returns the {@link Target} for this controller. The Target is where we are
	 * trying to connect.
	 * 
	 * @return the target
	 */
	@Override
	public Target getTarget() {
		// The constructor installs a Target, so this cast holds unless the target is replaced.
		return (Target) super.getTarget();
	}
	
	@Override
	protected void setUp() {		
		/* nothing to set up */		
	}

	/**
	 * Returns the type of this outgoing connection.
	 * 
	 * @return the connection type
	 */
	public OutgoingConnectionType getType() {
		return type;
	}

	/**
	 * Sends a connect request for the target address and port.
	 */
	@Override
	protected void sendConnectRequest() {	
		// Target picks the Internet or LAN address by type; the port always comes from the
		// connection info.
		InetAddress target = getTarget().getAddress();
		int port = getEndpoint().getPort();
		getSession().getCallSink().send(
				new UserConnect(
						type,
	                	target, 
	                	port ));
	}
	
	/**
	 * Gets the {@link ConnectionInfo} from the state info
	 * of this controller.
	 * 
	 * @return the {@link ConnectionInfo}
	 */
	private ConnectionInfo getEndpoint() {
		return getStateInfo().getConnectionInfo();
	}
	
	@Override
	public String toString() {
		return "OutgoingConnectionController{" +
				"type=" + type +
				'}';
	}

	/**
	 * Target address for {@link OutgoingConnectionController}s. This
	 * class evaluates the connection info to determine the target address for the connect.
	 *
	 */
	public class Target extends ConnectionController.EndpointBase {

		/** Constructor does nothing */
		public Target() {
			super();
		}
		
		public int getPort() {
			return getEndpoint().getPort();
		}

		public InetAddress getAddress() {
			InetAddress target;
			ConnectionInfo endpoint = getEndpoint();
			// The constructor admits only INTERNET and LAN, so this else branch is not reached for
			// instances it built.
			if ( type == OutgoingConnectionType.INTERNET )
				target = endpoint.getInternetAddress();
			else if ( type == OutgoingConnectionType.LAN )
				target = endpoint.getLanAddress();
			else
				throw new IllegalStateException("invalid OutgoingConnectionType " + type);
			return target;
		}

		@Override
		public void validate() throws Exception {
			// Connection info lacking the address for this type fails here, before any connect
			// request is sent.
			if ( getAddress() == null )
				throw new IllegalStateException(
						DbgEx.toStringShortest(getClass()) + " (" + type + ") has invalid connection info: " + 
						getEndpoint());
		}
		
	}

}
