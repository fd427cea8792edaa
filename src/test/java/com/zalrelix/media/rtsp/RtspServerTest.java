/*
 * Drives an RtspManager end to end over the loopback interface. Each test writes a small AMR-WB
 * file into a temporary folder, starts the server on free ports, sends hand-written RTSP text over
 * a TCP socket, and receives RTP on its own UDP sockets. The helpers send one request and read one
 * full answer, take sequence numbers and timestamps from raw packets, and find free UDP port
 * pairs. The tests check the full request cycle and the packet layout, that a vanished client's
 * stream stops and its single port slot is reused, and that UnicastRtp.prepare returns for a
 * source it cannot send.
 */
package com.zalrelix.media.rtsp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.media.JMFPlugIns;

public class RtspServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private int rtspPort;

    /** Starts a server on free ports with the given RTP port slots, serving clip.amr of the given frames (50 a second). */
    private RtspManager startServer(int frames, int pairs) throws Exception {
        File media = tmp.newFolder("media");
        // AMR-WB frames of type 2 (12.65 kbit/s: header byte 0x14 + 32 bytes)
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        // The 9-byte magic line comes first, then 33 bytes per frame, so 250 frames make an
        // 8259-byte file.
        amr.write("#!AMR-WB\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < frames; i++) {
            amr.write(0x14);
            amr.write(new byte[32]);
        }
        Files.write(new File(media, "clip.amr").toPath(), amr.toByteArray());

        JMFPlugIns.registerRtsp();
        // The probe socket is closed before the server is built so that RtspManager can bind the
        // same port number.
        try (ServerSocket probe = new ServerSocket(0)) {
            rtspPort = probe.getLocalPort();
        }
        RtspManager server = new RtspManager(rtspPort, freeUdpPair(), pairs);
        server.setMediaLookup(new FolderMediaLookup(media));
        server.startServer();
        return server;
    }

    @Test
    public void describeSetupPlayPauseTeardownStreamsAmrOverRtp() throws Exception {
        // 250 frames at 50 a second is 5 s, which is why the SDP below must announce npt=0-5.
        RtspManager server = startServer(250, 2); // 5 s
        int clientPort = freeUdpPair();
        String url = "rtsp://127.0.0.1:" + rtspPort + "/clip.amr";
        try (DatagramSocket rtp = new DatagramSocket(clientPort, loopback);
                DatagramSocket rtcp = new DatagramSocket(clientPort + 1, loopback);
                Socket rtsp = connect(rtspPort)) {
            assertTrue(request(rtsp, "OPTIONS " + url + " RTSP/1.0\r\nCSeq: 1\r\n").contains("DESCRIBE, SETUP, PLAY"));

            String describe = request(rtsp, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n");
            assertTrue(describe, describe.startsWith("RTSP/1.0 200 OK\r\n"));
            assertTrue(describe, describe.contains("a=rtpmap:96 AMR-WB/16000/1\r\n"));
            assertTrue(describe, describe.contains("t=0 0\r\n"));
            assertTrue(describe, describe.contains("a=range:npt=0-5\r\n"));

            String setup = request(rtsp, "SETUP " + url + "/audio RTSP/1.0\r\nCSeq: 3\r\n"
                    + "Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1) + "\r\n");
            assertTrue(setup, setup.startsWith("RTSP/1.0 200 OK\r\n"));
            // The server must echo the client ports back in its Transport header.
            assertTrue(setup, setup.contains(";client_port=" + clientPort + "-"));
            // Pulls the digits of the Session header out of the answer; if the header were absent,
            // replaceFirst would leave the whole answer unchanged, and that text would then be
            // sent as the session.
            String session = setup.replaceFirst("(?s).*\r\nSession: (\\d+)\r\n.*", "$1");

            assertTrue(request(rtsp, "PLAY " + url + " RTSP/1.0\r\nCSeq: 4\r\nSession: " + session + "\r\n")
                    .startsWith("RTSP/1.0 200 OK\r\n"));
            rtp.setSoTimeout(5000);
            byte[] previous = null;
            for (int i = 0; i < 8; i++) { // more than one parser buffer (5 frames)
                byte[] packet = receive(rtp);
                // The second byte carries the marker bit on top; masking with 0x7F leaves the
                // payload type, which must match rtpmap 96 from the SDP.
                assertEquals(96, packet[1] & 0x7F);
                // octet-aligned payload: CMR 15, one TOC entry (F=0, FT=2, Q=1), 32 bytes of speech
                assertEquals(12 + 2 + 32, packet.length);
                // 0xF0 puts CMR 15 in the upper four bits and zeros in the reserved bits.
                assertEquals(0xF0, packet[12] & 0xFF);
                // 0x14 is F=0, then FT=2 in four bits, then Q=1 and two zero padding bits, which
                // is the same value as the frame header in the file.
                assertEquals(0x14, packet[13] & 0xFF);
                if (null != previous) {
                    // Masking with 0xFFFF makes the wrap from 65535 to 0 count as a step of 1.
                    assertEquals(1, (seq(packet) - seq(previous)) & 0xFFFF);
                    assertEquals(320, timestamp(packet) - timestamp(previous)); // 20 ms at 16 kHz
                }
                previous = packet;
            }

            assertTrue(request(rtsp, "PAUSE " + url + " RTSP/1.0\r\nCSeq: 5\r\nSession: " + session + "\r\n")
                    .startsWith("RTSP/1.0 200 OK\r\n"));
            // Gives packets already in flight time to arrive, then reads with a 100 ms timeout
            // until one read times out, which empties the socket queue before silence is checked.
            Thread.sleep(300);
            rtp.setSoTimeout(100);
            try {
                while (true)
                    receive(rtp); // packets sent before the pause
            } catch (SocketTimeoutException drained) {
            }
            // 700 ms without a packet counts as paused; at 50 packets a second, about 35 would
            // have arrived otherwise.
            rtp.setSoTimeout(700);
            try {
                receive(rtp);
                fail("RTP packet after PAUSE");
            } catch (SocketTimeoutException expected) {
            }

            assertTrue(request(rtsp, "TEARDOWN " + url + " RTSP/1.0\r\nCSeq: 6\r\nSession: " + session + "\r\n")
                    .startsWith("RTSP/1.0 200 OK\r\n"));
        }
        // On a new connection after TEARDOWN, an unknown file must give exactly a 404 with the
        // CSeq echoed and no body, so request returns right after the blank line.
        try (Socket rtsp = connect(rtspPort)) {
            String missing = request(rtsp, "DESCRIBE rtsp://127.0.0.1:" + rtspPort + "/missing.amr RTSP/1.0\r\nCSeq: 1\r\n");
            assertEquals("RTSP/1.0 404 File not found\r\nCSeq: 1\r\n\r\n", missing);
        } finally {
            server.stopServer();
        }
    }

    @Test
    public void clientGoneWithoutTeardownLeavesItsPortsToTheNext() throws Exception {
        // 2500 frames last 50 s, far longer than the test runs, so a stream that stops was stopped
        // by the server. The single slot means the second client below can play only if the first
        // client's slot was freed.
        RtspManager server = startServer(2500, 1); // 50 s, one port slot
        String url = "rtsp://127.0.0.1:" + rtspPort + "/clip.amr";
        int firstPort = freeUdpPair();
        try (DatagramSocket rtp = new DatagramSocket(firstPort, loopback);
                DatagramSocket rtcp = new DatagramSocket(firstPort + 1, loopback)) {
            try (Socket first = connect(rtspPort)) {
                play(first, url, firstPort);
                rtp.setSoTimeout(5000);
                receive(rtp);
            } // the client leaves mid-stream without TEARDOWN
            rtp.setSoTimeout(500);
            // Packets may keep coming for up to 3 s after the close; the loop ends when 500 ms
            // pass without one, and fails if packets still arrive after the deadline.
            long end = System.currentTimeMillis() + 3000;
            try {
                while (true) {
                    receive(rtp);
                    assertTrue("the stream outlives its client", System.currentTimeMillis() < end);
                }
            } catch (SocketTimeoutException stopped) {
            }
        }
        int secondPort = freeUdpPair();
        try (DatagramSocket rtp = new DatagramSocket(secondPort, loopback);
                DatagramSocket rtcp = new DatagramSocket(secondPort + 1, loopback);
                Socket second = connect(rtspPort)) {
            // Replies to the second client may take up to 10 s, instead of the 30 s that connect
            // sets.
            second.setSoTimeout(10000);
            play(second, url, secondPort);
            rtp.setSoTimeout(5000);
            assertEquals(96, receive(rtp)[1] & 0x7F);
        } finally {
            server.stopServer();
        }
    }

    /**
     * The timeout turns a prepare that never returns into a failure.
     */
    @Test(timeout = 30000)
    public void sourceThatCannotBeSentEndsPreparing() throws Exception {
        // PCM from a WAV file: the AMR RTP output takes no such track, so the processor cannot realize
        File wav = tmp.newFile("tone.wav");
        // 16000 zero bytes of 16-bit mono PCM are 8000 frames, one second at 8 kHz, which matches
        // the stream length of 8000 given below.
        AudioFormat pcm = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), pcm, 8000),
                AudioFileFormat.Type.WAVE, wav);
        JMFPlugIns.registerRtsp();
        UnicastRtp rtp = new UnicastRtp(Manager.createDataSource(new MediaLocator(wav.toURI().toURL())),
                loopback, loopback, freeUdpPair(), freeUdpPair(), 0);
        rtp.prepare(); // returns instead of waiting for a send stream
        rtp.teardownStream();
    }

    /** DESCRIBE, SETUP to the given client port, and PLAY. */
    private static void play(Socket rtsp, String url, int clientPort) throws Exception {
        assertTrue(request(rtsp, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n").startsWith("RTSP/1.0 200 OK\r\n"));
        String setup = request(rtsp, "SETUP " + url + "/audio RTSP/1.0\r\nCSeq: 2\r\n"
                + "Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1) + "\r\n");
        assertTrue(setup, setup.startsWith("RTSP/1.0 200 OK\r\n"));
        String session = setup.replaceFirst("(?s).*\r\nSession: (\\d+)\r\n.*", "$1");
        assertTrue(request(rtsp, "PLAY " + url + " RTSP/1.0\r\nCSeq: 3\r\nSession: " + session + "\r\n")
                .startsWith("RTSP/1.0 200 OK\r\n"));
    }

    private Socket connect(int port) throws Exception {
        // Retries refused connections every 100 ms and gives up after the 52nd refusal, about 5 s
        // later, in case the server's listener is not yet accepting.
        for (int i = 0;; i++) {
            try {
                Socket s = new Socket(loopback, port);
                // The 30 s read timeout keeps a silent server from blocking request forever.
                s.setSoTimeout(30000);
                return s;
            } catch (java.net.ConnectException e) {
                if (i > 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends a request and reads the answer: headers, and the body given by Content-Length. */
    private static String request(Socket s, String request) throws Exception {
        // The request text already ends its last header with CRLF; the extra CRLF is the blank
        // line that ends the request.
        s.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.US_ASCII));
        InputStream in = s.getInputStream();
        StringBuilder answer = new StringBuilder();
        // Reads one byte at a time so nothing past the headers is consumed, and returns what it
        // has if the server closes first.
        while (!answer.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0)
                return answer.toString();
            answer.append((char) c);
        }
        // Without a Content-Length header the pattern does not match, so replaceFirst returns the
        // string unchanged and the next line skips the body. For Content-Length: 120, exactly 120
        // more bytes are read.
        String length = answer.toString().replaceFirst("(?s).*\r\nContent-Length: (\\d+)\r\n.*", "$1");
        if (!length.equals(answer.toString()))
            for (int n = Integer.parseInt(length); n > 0; n--)
                answer.append((char) in.read());
        return answer.toString();
    }

    private static byte[] receive(DatagramSocket socket) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        socket.receive(p);
        // Only the received bytes are kept, so packet.length is the datagram size the tests assert
        // on.
        return java.util.Arrays.copyOf(p.getData(), p.getLength());
    }

    private static int seq(byte[] p) {
        // Bytes 2 and 3 are read big-endian, so 0x01 and 0x02 give 258.
        return ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
    }

    private static long timestamp(byte[] p) {
        // The 0xFFL mask widens the top byte to long before the shift, so bytes 0x80 00 00 00 give
        // 2147483648 rather than a negative int.
        return ((p[4] & 0xFFL) << 24) | ((p[5] & 0xFF) << 16) | ((p[6] & 0xFF) << 8) | (p[7] & 0xFF);
    }

    /** A free UDP port whose next port is free too (RTP and RTCP). */
    private int freeUdpPair() throws Exception {
        // Lets the system pick a port and releases it, then checks that both it and the next port
        // can be bound. Both sockets close when the try ends, so the caller can bind them; on
        // BindException another port is tried.
        while (true) {
            int port;
            try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
                port = probe.getLocalPort();
            }
            try (DatagramSocket a = new DatagramSocket(port, loopback);
                    DatagramSocket b = new DatagramSocket(port + 1, loopback)) {
                return port;
            } catch (java.net.BindException taken) {
            }
        }
    }
}
