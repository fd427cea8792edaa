/*
 * Base for YIM transports that sits between a PacketFactory codec and a PictureEventListener and
 * leaves the byte transport itself to subclasses. Outgoing packets go through send, which checks
 * isConnected, encodes them with the codec and passes the bytes to sendBytes. Incoming packets
 * arrive through dispatchPackets, which parses them into ParsedPacket entries and hands each one
 * to the listener. connect, disconnect and send are synchronized on the instance, so a send cannot
 * interleave with connectImpl or disconnectImpl. handleError sorts errors into ones that are only
 * logged and ones forwarded to the listener, and cookies from an HTTP login are stored for later
 * calls.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.packet.IncomingPacket;
import com.zalrelix.eim.service.packet.OutgoingPacket;
import com.zalrelix.eim.service.packet.PacketFactory;
import com.zalrelix.eim.service.packet.ParsedPacket;
import com.zalrelix.eim.service.packet.UnknownActionException;
import com.zalrelix.eim.service.packet.UnusedActionException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Abstract connection class with common logic independent of the
 * connection type (socket, session, etc.).
 */
public abstract class AbstractConnection {

	/**
	 * The three trace flags are read once when the class loads, so changing the logger tags
	 * afterwards does not affect them; each defaults to false.
	 */
	protected static final boolean rawLog = EIMLogger.getLogger().getTag("YimLogConnRaw", /*DEF:*/false);
	protected static final boolean packetLog = EIMLogger.getLogger().getTag("YimLogConnPacket", /*DEF:*/false);
	protected static final boolean connectLog = EIMLogger.getLogger().getTag("YimLogConnect", /*DEF:*/false);
	protected static final File testDataDir = new File("dev/testdata/yim");
	protected static final String timeFormat = "yyyyMMdd_HHmmss";

	protected final YimSettings properties;
	protected final IPropertiesConnection props;
	protected final PacketFactory codec;
	protected final PictureEventListener listener;

	private Collection cookies = null; // http cookies

	AbstractConnection(YimSettings properties, IPropertiesConnection props, PacketFactory codec,
		PictureEventListener listener)
	{
		this.properties = properties;
		this.props = props;
		this.listener = listener;
		this.codec = codec;
	}

	/**
	 * Connects.
	 * 
	 * @throws EIMExceptionNet on network i/o error
	 */
	abstract void connectImpl() throws EIMExceptionNet;

	/**
	 * Terminate connection.
	 */
	abstract void disconnectImpl();

	/**
	 * Checks connection by trying to use it.
	 * 
	 * @return true if connection worked at last operation
	 */
	abstract boolean isConnected();

	/**
	 * Called by send after the connection check and encoding; the original packet is passed along
	 * with its encoded bytes.
	 */
	abstract void sendBytes(byte[] data, OutgoingPacket packet) throws IOException;

	final synchronized void connect() throws EIMExceptionNet
	{
		if (AbstractConnection.connectLog)
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_CONN, "+++ Request connect: " + this);
		connectImpl();
	}

	final synchronized void disconnect()
	{
		if (AbstractConnection.connectLog)
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_CONN, "--- Request disconnect: " + this);
		disconnectImpl();
	}

	protected final void dispatchPackets(IncomingPacket packet) throws ProtocolException2
	{
		if (packetLog)
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_IO_LOW, "Receive packet: " + packet);

		// One incoming packet may parse into several ParsedPacket entries; a ProtocolException2
		// from parsing propagates to the caller before any entry is delivered.
		List list = this.codec.parsePacket(packet);
		for (int i = 0; i < list.size(); ++i) {
			ParsedPacket pp = (ParsedPacket)list.get(i);
			try {
				this.listener.onPacket(pp);
			}
			catch (Throwable t) {
				// A failing listener is only logged, so the remaining entries of the same packet
				// are still delivered.
				EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_CONN, t);
			}
		}
	}

	final synchronized void send(OutgoingPacket packet) throws IOException
	{
		// Nothing is encoded while disconnected; the caller gets an IOException instead.
		if (false == isConnected())
			throw new IOException("Try to send packet in disconnected session: " + this);

		if (packetLog)
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_IO_LOW, "Send packet: " + packet);

		byte[] data = this.codec.encode(packet);

		if (rawLog)
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_IO_LOW, DbgEx.toString("Send raw data: ", data, true));

		sendBytes(data, packet);
	}

	/**
	 * Log error or notify listeners
	 * 
	 * @param t error to handle
	 */
	final void handleError(Throwable t)
	{
		// The checks run in order and the first matching type wins; only IOException and
		// ProtocolException2 reach the listener, while the two action exceptions are only logged.
		if (t instanceof IOException)
		{
			// just a network error, can be a problem with server
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_CONN, t);
			this.listener.onError(3, (IOException)t);
		}
		else if (t instanceof UnusedActionException)
		{
			// log error for later resolution
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_CONN, t.getMessage());
		}
		else if (t instanceof UnknownActionException)
		{
			// log error for later resolution
			UnknownActionException x = (UnknownActionException)t;
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_CONN, x.getMessage() + " in input " + x.getPacket());
		}
		else if (t instanceof ProtocolException2)
		{
			EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_CONN, t);
			this.listener.onEvent((ProtocolException2)t);
		}
		else {
			EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_CONN, t);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder rc = new StringBuilder(DbgEx.toString(this, 1));
		rc.append(", props=").append(this.props);
		return rc.toString();
	}

	/**
	 * Save cookies received in http login.
	 * 
	 * @param cookies to save
	 */
	final void setCookies(final Collection cookies)
	{
		// A null collection is ignored with a warning and any previously saved cookies are kept;
		// getCookies returns null until a non-null collection has been set.
		if (null != cookies)
			this.cookies = cookies;
		else
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_CONN, "Try to sent invalid cookies");
	}

	final Collection getCookies()
	{
		return this.cookies;
	}
}
