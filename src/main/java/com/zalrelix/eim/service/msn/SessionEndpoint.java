package com.zalrelix.eim.service.msn;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.util.Sha1Utils;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MSN object that describes a display picture: its creator, size, location and SHA1 digest.
 * It travels XML-encoded in CHG and NLN lines; the picture bytes are known only on the owner's
 * side.
 */
public final class SessionEndpoint {
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private String creator;
	private final int size;
	private final String location;
	private final String checksum;
	private final byte[] data;

	private SessionEndpoint(String creator, int size, String location, String checksum, byte[] data) {
		this.creator = creator;
		this.size = size;
		this.location = location;
		this.checksum = checksum;
		this.data = data;
	}

	/** The object of the owner's own picture. */
	public static SessionEndpoint create(String creator, byte[] data) {
		String sha1d = Base64.getEncoder().encodeToString(Sha1Utils.sha1(data));
		return new SessionEndpoint(creator, data.length, "0", sha1d, data);
	}

	/** Parses the XML form; returns null for a text that is no MSN object. */
	public static SessionEndpoint fromString(String xml) {
		if (xml == null || !xml.startsWith("<msnobj")) {
			return null;
		}
		String creator = null, location = null, sha1d = null;
		int size = 0;
		Matcher m = ATTRIBUTE.matcher(xml);
		while (m.find()) {
			String value = StringCodecUtil.unescapeXml(m.group(2));
			if ("Creator".equals(m.group(1))) creator = value;
			else if ("Size".equals(m.group(1))) size = Integer.parseInt(value);
			else if ("Location".equals(m.group(1))) location = value;
			else if ("SHA1D".equals(m.group(1))) sha1d = value;
		}
		return new SessionEndpoint(creator, size, location, sha1d, null);
	}

	public byte[] getData() {
		return data;
	}

	public String getChecksum() {
		return checksum;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SessionEndpoint && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		String head = "Creator=\"" + StringCodecUtil.escapeXml(creator) + "\" Size=\"" + size + "\" Type=\"3\" Location=\""
				+ location + "\" Friendly=\"AAA=\" SHA1D=\"" + checksum + "\"";
		String sha1c = Base64.getEncoder().encodeToString(Sha1Utils.sha1(head.replaceAll("[ =\"]", "").getBytes()));
		return "<msnobj " + head + " SHA1C=\"" + sha1c + "\"/>";
	}
}
