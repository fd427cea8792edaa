/*
 * Converts between the wire format and packet objects. parse reads a fixed 20-byte header (magic,
 * version, size, service code, status, session), then exactly the declared number of body bytes,
 * which readPairs splits into key/value pairs at the two-byte separator. serialize does the
 * reverse: it puts the session pair from getSession first, checks the 65535-byte limit, and
 * appends the marker for ExtraDataCarrier packets. The protocol version comes from the inherited
 * protocolVersion field. On input it is only compared and logged, never enforced.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimSettings;
import com.zalrelix.eim.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

final class PacketCodec extends ProtocolHandler {

    private static final boolean DEBUG2 = false;

	private static final String CHARSET = "UTF-8";
    private static final byte[] MAGIC = { 0x59, 0x4D, 0x53, 0x47, };
    
    /**
     * 4 magic bytes, 4 bytes holding the version and zero padding, 2 for the size, 2 for the
     * service code, 4 for the status and 4 for the session: 20 in all.
     */
    private static final int HEADER_LENGTH = MAGIC.length + 4 + 2 + 2 + 4 + 4;
    /**
     * Every key and every value on the wire ends with these two bytes.
     */
    static final byte[] PAIR_SEPARATOR = { -64, -128, };
    
    /**
     * The UTF-8 bytes of "29". Its length plus the separator's is counted in the declared size of
     * extra-data packets. UTF-8 support is required of every Java runtime, so the catch cannot
     * normally fire.
     */
    private static final byte[] EXTRA_DATA_MARKER;
    static {
        try {
            EXTRA_DATA_MARKER = String.valueOf(29).getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    /**
     * The largest value the unsigned 16-bit size field can hold.
     */
    private static final int MAX_PACKET_SIZE = 65535; // 0xffff
    
    PacketCodec(YimSettings settings) {
		super(settings);
	}

    @Override
    public IncomingPacket parse(InputStream is) throws IOException, ProtocolException2 {
    	// An existing DataInputStream is reused rather than wrapped again.
    	final DataInputStream dis = (is instanceof DataInputStream) ? 
    			(DataInputStream) is
    			: new DataInputStream(is);

        /* HEADER */
        final byte[] header = new byte[MAGIC.length];
        dis.readFully(header);
        
        checkHeader(MAGIC, header);
        
        dis.readByte(); // 0
        // Masking with 0xFF turns the signed byte into 0 to 255, so versions above 127 stay
        // positive.
        final int version = 0xFF & dis.readByte();
        dis.readByte(); // 0
        dis.readByte(); // 0
        
        final int messageSize = dis.readUnsignedShort();
        
        final int serviceCodeNumber = dis.readUnsignedShort();
        final ServiceCode serviceCode = ServiceCode.fromCode(serviceCodeNumber);
        
        final int statusCode = dis.readInt();
        
        // The numeric session is kept as read, separate from the string session that getSession
        // returns.
        final int session = dis.readInt();
        // The body is consumed before an unknown service code or status is rejected. This keeps
        // the stream positioned at the next header.
        final Packet.PairList body = readPairs(dis, messageSize);
        final PresenceStatus status = PresenceStatus.fromValue(statusCode);
        
        final IncomingPacket packet = new IncomingPacket(session, version, serviceCode, status, body);
        // The packet is built before this check, so UnknownActionException carries the fully
        // parsed packet.
        if (ServiceCode.UNKNOWN == serviceCode) {
        	throw new UnknownActionException(serviceCodeNumber, packet);
        }
        
        // Before a session exists, any version mismatch is logged; once one exists, a version of 0
        // passes silently and only other mismatches are logged. Neither case rejects the packet.
        if (null == getSession()) {
	        if (version != this.protocolVersion) {
	        	EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Unexpected proto version: " + version + "!=" + this.protocolVersion);
	        }
        } else if (0 != version) {
        	if (version != this.protocolVersion) {
        		EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Different proto version: " + version + "!=" + this.protocolVersion);
        	}
        }
        
        return packet;
    }

    /**
     * Reads exactly messageSize bytes one at a time, buffering them until the second separator
     * byte follows the first; the text so far becomes a token. Tokens alternate key, value. For
     * example, "1", separator, "bob", separator gives pair 1=bob. Non-numeric keys are logged and
     * dropped, empty keys are traced, and a key left without a value is traced at the end. The
     * buffer is sized to messageSize, so it cannot overflow.
     */
    private Packet.PairList readPairs(InputStream dis, int messageSize) throws IOException  {
    	final Packet.PairList pairs = Packet.newBody(4);
    	final byte[] buffer = new byte[messageSize];
        int iBuffer = 0;
    	// Pairs
        
        String key = null;
        boolean headmark = false;
        for (int i = 0; i < messageSize; ++i) {
        	final int byteValue = dis.read();
        	// read returns -1 at end of stream, which here means the body is shorter than the
        	// header declared.
        	if (byteValue < 0) {
        		throw new EOFException("Unexpected end of package");
        	}
        	boolean pairEnd = false;
        	if (headmark) {
        		pairEnd = (byte)byteValue == PAIR_SEPARATOR[1];
        		headmark = false;
        	} else if ((byte)byteValue == PAIR_SEPARATOR[0]) {
        		headmark = true;
        	}
        	if (pairEnd) {
        		// iBuffer - 1 drops the first separator byte, which was buffered on the previous
        		// step before the pair end was known.
        		final String text = new String(buffer, 0, iBuffer - 1, CHARSET);
        		iBuffer = 0;
                if (null == key) {
                	key = text;
                } else {
                	if (key.length() > 0) {
                		try {
							pairs.add(Integer.parseInt(key), text);
						} catch (NumberFormatException e) {
							EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_IO_LOW, e);
						}
                	} else {
                		traceIo("Malformed pair key: " + key + "=" + text);
                	}
                	key = null;
                }
        	        	
        	} else {
        		buffer[iBuffer++] = (byte)byteValue;
        	}
        }
        if (null != key) {
        	traceIo("Unused package key: " + key);
        }
		return pairs;
    }
    
    private static final void checkHeader(byte[] expected, byte[] actual) throws ProtocolException2 {
    	// Compares the first expected.length bytes and, on a mismatch, puts a dump of the received
    	// bytes in the exception message.
    	if (false == ByteUtil.regionEquals(expected, 0, actual, 0, expected.length)) {
    		throw new ProtocolException2(DbgEx.toString("Unexpected header ", actual, 0, expected.length, 0, true));
    	}
    }

	@Override
	public final byte[] serialize(OutgoingPacket packet) {
    	if (null == packet) {
    		throw new NullPointerException("packet");
    	}
        // The capacity is only a starting size: the header plus twice the content length; the
        // stream grows as needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(
                PacketCodec.HEADER_LENGTH + packet.getContentLength() * 2);
        try {
			writePacket(packet, out);
		} catch (IOException e) { // Will not happens
			throw new RuntimeException(e);
		}
        return out.toByteArray();
    }
    
    private final void writePacket(OutgoingPacket packet, OutputStream os) throws IOException {
    	if (null == packet) {
    		throw new NullPointerException("packet");
    	}
        final DataOutputStream co = new DataOutputStream(os);
        
        final boolean hasExtraData = packet instanceof ExtraDataCarrier;

        /* HEADER */
        co.write(MAGIC);
        // For picture uploads the version byte and the zero byte swap places; every other packet
        // writes the zero first. Two more zero bytes follow in both cases.
        if (hasExtraData && packet.getAction() == ServiceCode.PICTURE_UPLOAD) {
            co.writeByte(this.protocolVersion);
            co.writeByte(0);
        } else {
            co.writeByte(0);
            co.writeByte(this.protocolVersion);
        }
        co.writeByte(0);
        co.writeByte(0);

        // The body is encoded before the size field is written, because its length goes into the
        // header.
        final byte[] bodyBytes = encodeBody(packet);
        
        int packetSize = bodyBytes.length;
        // The size counts the marker and separator but not payload bytes written after them; a
        // 100-byte body gives a size of 104.
        if (hasExtraData) {
        	packetSize += EXTRA_DATA_MARKER.length + PAIR_SEPARATOR.length;
        }
        if (packetSize > MAX_PACKET_SIZE) {
        	throw new IllegalStateException("Packet size cannot exceed " + 
        			MAX_PACKET_SIZE + ": " + packetSize);
        }
        co.writeShort(0xFFFF & packetSize);
        co.writeShort(0xFFFF & packet.getAction().getCode());
        co.writeInt(packet.getStatus().getValue());

        // The cast keeps only the low 32 bits of the long session.
        final int sessionId =  (int) packet.getSession();
        
        co.writeInt(sessionId);

        /* BODY */
        co.write(bodyBytes);

        if (hasExtraData) {
			// A PictureContent packet gets the marker, the separator and then its non-empty bytes.
			// A FileHolder packet gets only the marker and separator, after a check that its file
			// is set. Any other carrier type throws.
			if (packet instanceof PictureContent) {
				final byte[] data = ((PictureContent) packet).getBytes();
				if (data.length <= 0) {
					throw new IllegalArgumentException("Empty extra data");
				}
				co.write(String.valueOf(29).getBytes(CHARSET)); // marker header, always value 29
	            co.write(PAIR_SEPARATOR);
				co.write(data);
			} else if (packet instanceof FileHolder) {
				 if (null == ((FileHolder) packet).getFile()) {
					 throw new NullPointerException("file");
				 }
				 co.write(String.valueOf(29).getBytes(CHARSET)); // marker header, always value 29
		            co.write(PAIR_SEPARATOR);
			} else {
				throw new IllegalArgumentException("Invalid extra data packet type: " + packet.getClass());
			}
        }
    }

    /**
     * Writes a pair to a provided output stream.
     * 
     * @param bos
     *            binary output stream
     * @param key
     *            a pair key
     * @param value
     *            a pair value
     * 
     * @throws IOException
     *             the stream
     */
    private final void writePair(OutputStream bos, String key, String value)
        throws IOException {
        // Both key and value are UTF-8 and end with the separator, which is what readPairs splits
        // on.
        bos.write(key.getBytes(CHARSET));
        bos.write(PAIR_SEPARATOR);
        bos.write(value.getBytes(CHARSET));
        bos.write(PAIR_SEPARATOR);
    }

    /**
     * Writes the session pair under key 24 first when getSession returns a string, then the
     * packet's pairs in enumeration order.
     */
    private final byte[] encodeBody(Packet p) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
        	final String sessionId = getSession();
        	if (null != sessionId) {
	            writePair(
	                bos,
	                String.valueOf(24),
	                sessionId);
        	}
        	
        	for (final Enumeration enumerator = p.getPairs(); enumerator.hasMoreElements();) {
        		final Packet.Pair pair = (Packet.Pair) enumerator.nextElement();
        		writePair(bos, pair.getKeyText(), pair.getValue());
        	}
        } catch (IOException e) {
        	throw new RuntimeException(e);
        }
        return bos.toByteArray();
    }

}
