package com.zalrelix.eim.util.bytes;

import com.zalrelix.commonutil.security.CryptUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

/**
 * Universally unique identifier class.
 */
public class Uuid {
	private int timeLow;
	private short timeMid;
	private short timeHi;
	private byte clockSeqHi, clockSeqLow;
	private byte node0, node1, node2, node3, node4, node5;

	/**
	 * The first nextInt() seeds the generator, so the seeding cost is paid during class
	 * initialization rather than in the first generate().
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	static {
		// warm up
		RANDOM.nextInt();
	}
	private static final String HOST;
	static {
		String host = "";
		try {
			// If the local host cannot be resolved, the host part stays empty and generate()
			// depends on the time and the random number only.
			host = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException ex) {
		}
		HOST = host;
	}

	/**
	 * Hidden constructor.
	 */
	private Uuid() {
	}

	/**
	 * Returns a byte array representation of the UUID.
	 * 
	 * @return The UUID bytes.
	 */
	public byte[] toBytes() {
		// Writes big-endian, the layout fromBytes reads, so fromBytes(u.toBytes()) equals u.
		byte[] buf = new byte[16];
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.putInt(timeLow);
		bb.putShort(timeMid);
		bb.putShort(timeHi);
		bb.put(clockSeqHi);
		bb.put(clockSeqLow);
		bb.put(node0);
		bb.put(node1);
		bb.put(node2);
		bb.put(node3);
		bb.put(node4);
		bb.put(node5);
		return buf;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Uuid)) {
			return false;
		}
		Uuid other = (Uuid) o;
		// Two instances are equal only when all eleven fields match.
		return other.clockSeqHi == clockSeqHi
				&& other.clockSeqLow == clockSeqLow && other.node0 == node0
				&& other.node1 == node1 && other.node2 == node2
				&& other.node3 == node3 && other.node4 == node4
				&& other.node5 == node5 && other.timeHi == timeHi
				&& other.timeLow == timeLow && other.timeMid == timeMid;
	}

	/**
	 * Cache for the hash code.
	 */
	private int hashCache;

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		// The fields are assigned only in fromBytes, so caching is valid. A hash that works out to
		// 0 is recomputed on each call and is still correct.
		if (hashCache == 0) {
			int result = 17;
			result = 31 * result + timeLow;
			result = 31 * result + timeMid;
			result = 31 * result + timeHi;
			result = 31 * result + node0;
			result = 31 * result + node1;
			result = 31 * result + node2;
			result = 31 * result + node3;
			result = 31 * result + node4;
			result = 31 * result + node5;
			result = 31 * result + clockSeqHi;
			result = 31 * result + clockSeqLow;
			hashCache = result;
		}
		return hashCache;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		byte[] buf = new byte[16];
		// The first three fields are written little-endian and the rest as stored. For example,
		// timeLow 0x01020304 becomes the bytes 04 03 02 01. parse reverses this.
		ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(timeLow);
		bb.putShort(timeMid);
		bb.putShort(timeHi);
		bb.put(clockSeqHi);
		bb.put(clockSeqLow);
		bb.put(node0);
		bb.put(node1);
		bb.put(node2);
		bb.put(node3);
		bb.put(node4);
		bb.put(node5);

		StringBuffer result = new StringBuffer(36);
		result.append(NumberUtil.toHex(ByteBuffer.wrap(buf, 0, 4)));
		result.append("-");
		result.append(NumberUtil.toHex(ByteBuffer.wrap(buf, 4, 2)));
		result.append("-");
		result.append(NumberUtil.toHex(ByteBuffer.wrap(buf, 6, 2)));
		result.append("-");
		result.append(NumberUtil.toHex(ByteBuffer.wrap(buf, 8, 2)));
		result.append("-");
		result.append(NumberUtil.toHex(ByteBuffer.wrap(buf, 10, 6)));
		return result.toString().toUpperCase();
	}

	/**
	 * Creates a new UUID instance from the given bytes.
	 * 
	 * @param bytes
	 *            The bytes to create the UUID from.
	 * @return The UUID instance or null if the byte array is <code>null</code>
	 *         or not 16 bytes long.
	 */
	public static Uuid fromBytes(byte[] bytes) {
		// Any length other than 16 returns null instead of throwing.
		if (bytes != null && bytes.length == 16) {
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			Uuid result = new Uuid();
			result.timeLow = bb.getInt();
			result.timeMid = bb.getShort();
			result.timeHi = bb.getShort();
			result.clockSeqHi = bb.get();
			result.clockSeqLow = bb.get();
			result.node0 = bb.get();
			result.node1 = bb.get();
			result.node2 = bb.get();
			result.node3 = bb.get();
			result.node4 = bb.get();
			result.node5 = bb.get();
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Creates a new UUID instance from the given byte buffer.
	 * 
	 * @param buf
	 *            The buffer to create the UUID from.
	 * @return The UUID instance or null if the buffer is <code>null</code>
	 *         or has fewer than 16 bytes remaining.
	 */
	public static Uuid fromBuffer(ByteBuffer buf) {
		// Consumes exactly 16 bytes and advances the buffer's position. When null is returned, the
		// position is unchanged.
		if (buf == null || buf.remaining() < 16) {
			return null;
		}
		byte[] bytes = new byte[16];
		buf.get(bytes);
		return fromBytes(bytes);
	}

	/**
	 * Creates a new UUID instance of the given string.
	 * 
	 * @param str
	 *            The UUID in string format.
	 * @return The UUID instance or null if the string is <code>null</code>
	 *         or malformed.
	 */
	public static Uuid parse(String str) {
		if (str == null || str.length() != 36) {
			return null;
		}
		if (str.charAt(8) != '-' || str.charAt(13) != '-'
				|| str.charAt(18) != '-' || str.charAt(23) != '-') {
			return null;
		}
		try {
			byte[] bytes = new byte[16];
			ByteBuffer bb = ByteBuffer.wrap(bytes).order(
					ByteOrder.LITTLE_ENDIAN);
			// Eight hex digits can exceed the int range, for example "FFFFFFFF", so they are
			// parsed as long. The cast keeps the low 32 bits.
			bb.putInt((int) Long.parseLong(str.substring(0, 8), 16));
			bb.putShort((short) Integer.parseInt(str.substring(9, 13), 16));
			bb.putShort((short) Integer.parseInt(str.substring(14, 18), 16));
			// The fourth group is kept in text order, so clockSeqHi comes before clockSeqLow.
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.putShort((short) Integer.parseInt(str.substring(19, 23), 16));
			for (int i = 24; i < 36; i += 2) {
				// Each pair of hex digits is one node byte. Values up to 0xFF fit in a short, and
				// the cast keeps the low 8 bits.
				bb.put((byte) Short.parseShort(str.substring(i, i + 2), 16));
			}
			return fromBytes(bytes);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * Generates a UUID from the MD5 hash of the local host, the current time
	 * and a random number.
	 * 
	 * @return The generated UUID
	 */
	public static Uuid generate() {
		StringBuffer sb = new StringBuffer();
		sb.append(HOST);
		sb.append(System.currentTimeMillis());
		sb.append(RANDOM.nextInt());
		// fromBytes returns null unless the MD5 result is exactly 16 bytes.
		Uuid result = fromBytes(CryptUtil.encryptMD5(sb.toString()));
		return result;
	}
}
