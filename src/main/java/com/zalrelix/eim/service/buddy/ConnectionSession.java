/*
 * Abstract transport link to the server. Subclasses supply the raw connect, disconnect, write and
 * connected-check steps. This class wraps those steps with optional tracing and instance locking,
 * and relays received messages, errors and disconnects back to the owning ProtocolSession.
 * connect, disconnect and send are synchronized on the instance, so none of them overlap. send
 * refuses to write unless isConnected reports true.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.protocol.Message;
import com.zalrelix.eim.service.protocol.Packet;

import java.io.IOException;

/**
 * Represents a network connection to server.
 */
@SuppressWarnings("nls")
public abstract class ConnectionSession {
	/**
	 * Read once when the class loads and off by default, so connect and disconnect requests are
	 * traced only when the tag is enabled.
	 */
	static final boolean logConnect = EIMLogger.getLogger().getTag(
			"MsLogConnect", false);

	private ProtocolSession owner;

	protected final IPropertiesConnection connection;

	public ConnectionSession(IPropertiesConnection connection,
			ProtocolSession owner) {
		this.connection = connection;
		this.owner = owner;
	}

	abstract void writePacket(Packet packet) throws IOException;

	abstract void connectImpl() throws EIMExceptionNet;

	abstract void disconnectImpl();

	abstract boolean isConnected();

	final synchronized void connect() throws EIMExceptionNet {
		if (logConnect) {
			EIMLogger.getLogger().traceInfo(Loc.MS,
					"+++ Request connect: " + this);
		}

		connectImpl();
	}

	final synchronized void disconnect() {
		if (logConnect) {
			EIMLogger.getLogger().traceInfo(Loc.MS,
					"--- Request disconnect: " + this);
		}

		disconnectImpl();
	}

	final synchronized void send(Packet packet) throws IOException {
		if (!isConnected()) {
			throw new IOException("Try to send packet in disconnected session: "
					+ this);
		}

		writePacket(packet);
	}

    public void receive(Message message) throws Exception {
        owner.dispatchPacket(message);
    }

	final void onError(Throwable e) {
		owner.handleError(e);
	}

	protected void onDisconnected() {
		owner.handleDisconnect();
	}
}
