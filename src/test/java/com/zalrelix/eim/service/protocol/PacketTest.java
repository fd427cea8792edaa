/*
 * Checks three MySpace packet rules. A Message is built from a long alternating key/value token
 * list, a BlocklistPacket with nothing to change serializes to an empty id list, and
 * Message.parseMessages splits body entries.
 */
package com.zalrelix.eim.service.protocol;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The packet rules the MySpace jobs rest on, beyond what the client tests reach.
 */
public class PacketTest {

    @Test
    public void longMessageKeepsEveryField() {
        // 150 pairs make 300 tokens. The first key becomes the type, and each value holds "/1",
        // which is read back as "/", so "v/1149" returns as "v/149".
        List tokens = new ArrayList();
        for (int i = 0; i < 150; i++) {
            tokens.add("k" + i);
            tokens.add("v/1" + i);
        }
        Message message = new Message(tokens);
        assertEquals("k0", message.getType());
        assertEquals("v/149", message.getString("k149"));
    }

    @Test
    public void blockListWithNothingToChangeIsEmpty() {
        // Both constructors, given -1 and null for everything to change, must produce the same
        // packet with an empty idlist.
        assertEquals("\\blocklist\\\\sesskey\\5\\idlist\\\\final\\", new BlocklistPacket(5, -1, -1, null).serialize());
        assertEquals("\\blocklist\\\\sesskey\\5\\idlist\\\\final\\", new BlocklistPacket(5, -1, -1, false, false, null, null).serialize());
    }

    @Test
    public void bodyValueKeepsItsEqualsSigns() throws Exception {
        Map item = (Map) Message.parseMessages("ContactID=1002\u001cImageURL=http://127.0.0.1/pic?id=1002").get(0);
        assertEquals("http://127.0.0.1/pic?id=1002", item.get("ImageURL"));
    }
}
