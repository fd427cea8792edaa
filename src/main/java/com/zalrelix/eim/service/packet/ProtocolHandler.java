package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.YimSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the wire codecs: reads packets from the stream and writes outgoing ones, keeping the
 * session string that a LOGON handed out.
 */
abstract class ProtocolHandler {

    private static final boolean ioLog = EIMLogger.getLogger().getTag("YimLogConnRaw", false);

    protected final int protocolVersion;
    private volatile String session = null;

    ProtocolHandler(final YimSettings settings) {
        this.protocolVersion = settings.getInt("EIMYimVersionProto");
    }

    String getSession() {
        return session;
    }

    void setSession(final String session) {
        this.session = session;
    }

    void traceIo(final String text) {
        if (ioLog) {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_IO_LOW, text);
        }
    }

    abstract IncomingPacket parse(InputStream in) throws IOException, ProtocolException2;

    abstract byte[] serialize(OutgoingPacket packet);

    /**
     * Reads one packet and every further one already waiting in the stream.
     */
    List readList(final InputStream in) throws IOException, ProtocolException2 {
        final List result = new ArrayList(1);
        do {
            result.add(parse(in));
        } while (in.available() > 0);
        return result;
    }
}
