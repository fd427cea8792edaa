package com.zalrelix.media.protocol.rtsp;

import java.util.Random;

/**
 * SETUP answer of the server.
 */
public final class Setup extends BaseRtsp {

    private int client_rtp, client_rtcp, server_rtp, server_rtcp;
    private long ssrc;
    private String serverAddress;

    /**
     * Sets the ssrc sent in the transport header; 0 sends none.
     * @param ssrc the server ssrc
     */
    public void setSSrc(long ssrc) {
        this.ssrc = ssrc;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Sets the client rtp port, the rtcp port is the next one.
     * @param port the client rtp port
     */
    public void setClientPort(int port) {
        client_rtp = port;
        client_rtcp = port + 1;
    }

    /**
     * Sets the server rtp port, the rtcp port is the next one.
     * @param port the server rtp port
     */
    public void setServerPort(int port) {
        server_rtp = port;
        server_rtcp = port + 1;
    }

    /**
     * Builds the server answer with CSeq, a new session id and the transport line.
     * @return String the answer to send to the client.
     * @throws Exception
     */
    @Override
    protected final String getServerRTSP() throws Exception {
        buf = new StringBuffer(ok_header);
        buf.append(CSeq.toString());
        createSessionId();
        buf.append(Session.toString());
        buf.append(getTransport());
        buf.append("\r\n");
        return (buf.toString());
    }

    /**
     * Creates a new non-negative random session id.
     */
    private final void createSessionId() {
        Random r = new Random();
        int id = r.nextInt();
        if (id < 0) {
            id *= -1;
        }
        setSession(id);
    }

    /**
     * Builds the Transport header line.
     */
    private final String getTransport() throws Exception {
        StringBuffer b = new StringBuffer();

        b.append("Transport: RTP/AVP;UNICAST;mode=play;source=");
        b.append(serverAddress);
        b.append(";client_port=");
        b.append(String.valueOf(client_rtp));
        b.append("-");
        b.append(String.valueOf(client_rtcp));
        b.append(";server_port=");
        b.append(String.valueOf(server_rtp));
        b.append("-");
        b.append(String.valueOf(server_rtcp));

        // the ssrc is only sent when one was set
        if (0L != ssrc) {
            b.append(";ssrc=");
            b.append(Integer.toHexString((int) ssrc));
        }

        b.append("\r\n");

        return b.toString();
    }
}
