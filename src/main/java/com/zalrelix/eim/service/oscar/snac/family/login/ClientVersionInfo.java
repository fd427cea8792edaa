/*
 * Holds the client identity that a login reports and appends it to a TlvBlock as a fixed sequence
 * of nine TLVs. An instance comes either from one of the two constants or from parse. Parse reads
 * a comma-separated settings text and falls back to a given default on blank or broken input. All
 * fields are final, so an instance does not change after it is built.
 */
package com.zalrelix.eim.service.oscar.snac.family.login;

import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;

/**
 * The client identity sent with a login: name, client id, major, minor, point and build version,
 * distribution number, language and country (TLVs 0x03, 0x16-0x1A, 0x14, 0x0F, 0x0E).
 */
public final class ClientVersionInfo
{
    /**
     * When this or another instance is the defaultInfo of parse, its language and country fill in
     * for texts that have fewer than nine parts.
     */
    public static final ClientVersionInfo DEFAULT = new ClientVersionInfo("AOL Instant Messenger, version 5.9.3702/WIN32", 0x0109, 5, 9, 0, 3702, 0x0111, "en", "us");

    /** The identity an ICQ login sends when the settings name none. */
    public static final ClientVersionInfo DEFAULT_ICQ = new ClientVersionInfo("ICQBasic", 0x010a, 20, 52, 1, 3916, 0x0055, "en", "us");

    private final String name;
    private final int clientId;
    private final int major;
    private final int minor;
    private final int point;
    private final int build;
    private final long distribution;
    private final String language;
    private final String country;

    public ClientVersionInfo(String name, int clientId, int major, int minor, int point, int build, long distribution, String language, String country)
    {
        this.name = name;
        this.clientId = clientId;
        this.major = major;
        this.minor = minor;
        this.point = point;
        this.build = build;
        this.distribution = distribution;
        this.language = language;
        this.country = country;
    }

    /**
     * Reads "name,clientId,major,minor,point,build,distribution[,language,country]"; an empty or
     * malformed text gives the default.
     */
    public static ClientVersionInfo parse(String text, ClientVersionInfo defaultInfo)
    {
        // Null or blank text is not split. The given default is returned itself, not a copy.
        if (null == text || text.trim().length() == 0) return defaultInfo;
        String[] parts = text.split(",");
        try
        {
            // Integer.decode and Long.decode accept a 0x prefix, so clientId and distribution may
            // be written in hex; the other four numbers must be decimal. Language and country come
            // from the text only when it has at least nine parts. With exactly eight parts, the
            // eighth is ignored. Example: "ICQBasic,0x010a,20,52,1,3916,0x55" with DEFAULT_ICQ
            // gives distribution 85 and language and country "en" and "us".
            return new ClientVersionInfo(parts[0].trim(), Integer.decode(parts[1].trim()), Integer.parseInt(parts[2].trim()),
                Integer.parseInt(parts[3].trim()), Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()),
                Long.decode(parts[6].trim()), parts.length > 8 ? parts[7].trim() : defaultInfo.language,
                parts.length > 8 ? parts[8].trim() : defaultInfo.country);
        }
        catch (RuntimeException e)
        {
            // A text with fewer than seven parts (ArrayIndexOutOfBoundsException) or a number that
            // does not parse (NumberFormatException) lands here and yields the default. Parts
            // after the ninth are ignored.
            return defaultInfo;
        }
    }

    /**
     * The order is fixed: name, client id, the four version words, the 32-bit distribution, then
     * language and country. Strings are encoded in US-ASCII. Numbers wider than their field keep
     * only their low bytes, so build 70000 (0x11170) is written as 0x1170.
     */
    public void addTo(TlvBlock tlvs)
    {
        tlvs.add(Tlv.fromString(0x03, name));
        tlvs.add(Tlv.fromWord(0x16, clientId));
        tlvs.add(Tlv.fromWord(0x17, major));
        tlvs.add(Tlv.fromWord(0x18, minor));
        tlvs.add(Tlv.fromWord(0x19, point));
        tlvs.add(Tlv.fromWord(0x1a, build));
        tlvs.add(Tlv.fromInt(0x14, distribution));
        tlvs.add(Tlv.fromString(0x0f, language));
        tlvs.add(Tlv.fromString(0x0e, country));
    }

    public String toString()
    {
        return name + " " + major + "." + minor + "." + point + "." + build;
    }
}
