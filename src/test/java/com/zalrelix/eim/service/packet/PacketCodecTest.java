/*
 * Builds raw YMSG packets byte by byte and feeds them to one shared PacketFactory, which each test
 * first switches to the binary protocol before reading. The packet helper writes a 20-byte header
 * followed by the body, and readPacket turns those bytes into an IncomingPacket. parsePacket then
 * turns that packet into typed results such as LoginFailedPacket or MessagePacket, so a test must
 * read before it parses.
 */
package com.zalrelix.eim.service.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.eim.service.yim.FileSettings;
import com.zalrelix.eim.service.yim.LoginFailedException;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimMessage;
import com.zalrelix.eim.service.yim.YimUidFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * The YMSG reader's rules: a packet with an unknown status is read whole, and the server's login
 * error codes map to the client's login reasons.
 */
public class PacketCodecTest {

    /**
     * Shared by all tests. The uid factory is given "alice", the account the message test names
     * first as owner.
     */
    private final PacketFactory factory = new PacketFactory(new FileSettings(new File("none")), new YimUidFactory("alice"));

    /**
     * Each string is one item followed by the separator, so the arguments alternate key and value;
     * with no pairs the body is empty.
     */
    private static byte[] packet(final int service, final int status, final String... pairs) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String item : pairs) {
            body.write(item.getBytes(StandardCharsets.UTF_8));
            body.write(PacketCodec.PAIR_SEPARATOR);
        }
        // The body is built in its own stream first because its size must be written into the
        // header before the body bytes.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.write("YMSG".getBytes(StandardCharsets.US_ASCII));
        // Fixed header value; the tests do not vary it.
        out.writeInt(16);
        out.writeShort(body.size());
        out.writeShort(service);
        out.writeInt(status);
        // Fixed header value; no assertion depends on it.
        out.writeInt(7);
        body.writeTo(out);
        return all.toByteArray();
    }

    @Test
    public void unknownStatusLeavesStreamAtNextPacket() throws Exception {
        factory.setProtocol(PacketFactory.PROTO_BIN);
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        // The first packet carries status 4242, which the reader must reject; the PING behind it
        // has no pairs, so its body is empty.
        both.write(packet(ServiceCode.MESSAGE.getCode(), 4242, "4", "bob", "14", "lost"));
        both.write(packet(ServiceCode.PING.getCode(), 0));
        InputStream in = new ByteArrayInputStream(both.toByteArray());
        try {
            // The reader must throw and yet have consumed the first packet's body. If it stopped
            // after the header, the next read would start at the leftover "4" bytes instead of the
            // PING header.
            factory.readPacket(in);
            fail("unknown status accepted");
        } catch (ProtocolException2 expected) {
            // the body was read with the header
        }
        assertEquals(ServiceCode.PING, factory.readPacket(in).getAction());
    }

    @Test
    public void loginFailureCodesMapToLoginReasons() throws Exception {
        factory.setProtocol(PacketFactory.PROTO_BIN);
        // Each row pairs the code the server sends in field 66 with the error code the client must
        // report; for example, 3 must become 103.
        int[][] codes = { { 3, 103 }, { 13, 104 }, { 99, 102 } };
        for (int[] code : codes) {
            IncomingPacket in = factory.readPacket(new ByteArrayInputStream(
                    packet(ServiceCode.AUTH_LOGIN.getCode(), 0, "1", "alice", "66", String.valueOf(code[0]))));
            List parsed = factory.parsePacket(in);
            LoginFailedException error = ((LoginFailedPacket) parsed.get(0)).getError();
            assertEquals(code[1], error.getErrorCode());
        }
        // Code 103 must also carry the password text, checked by the start of its message.
        assertTrue(new LoginFailedException(103, null, null).getMessage().startsWith("Invalid user name or password"));
    }

    @Test
    public void messageNamingTheOwnerFirstIsOneMessageFromTheSender() throws Exception {
        factory.setProtocol(PacketFactory.PROTO_BIN);
        // Field 1 names alice, the owner, before field 4 names bob. The test expects exactly one
        // message, with bob as its sender and "hi" as its text.
        IncomingPacket in = factory.readPacket(new ByteArrayInputStream(
                packet(ServiceCode.MESSAGE.getCode(), 0, "1", "alice", "4", "bob", "5", "alice", "14", "hi")));
        List messages = ((MessagePacket) factory.parsePacket(in).get(0)).getMessages();
        assertEquals(1, messages.size());
        assertEquals("bob", ((YimMessage) messages.get(0)).getFrom().getId());
        assertEquals("hi", ((YimMessage) messages.get(0)).getText());
    }
}
