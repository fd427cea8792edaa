package com.zalrelix.eim.service.oscar.protocol.flap;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.SequenceGenerator;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FLAP framing over a byte stream: each frame is '*', the channel, a 16-bit sequence number, a
 * 16-bit length and the payload. Channel 1 opens a connection, 2 carries SNACs, 3 reports an
 * error, 4 closes and 5 keeps the connection alive.
 */
public final class FlapConnection
{
    public static final int CHANNEL_LOGIN = 1;
    public static final int CHANNEL_SNAC = 2;
    public static final int CHANNEL_ERROR = 3;
    public static final int CHANNEL_CLOSE = 4;
    public static final int CHANNEL_KEEPALIVE = 5;

    private final DataInputStream in;
    private final OutputStream out;
    private final Closeable transport;
    private final SequenceGenerator sequence = new SequenceGenerator((long) (Math.random() * 0x7fff), 0xffff);

    public FlapConnection(InputStream in, OutputStream out, Closeable transport)
    {
        this.in = new DataInputStream(in);
        this.out = out;
        this.transport = transport;
    }

    /** The local address of the link, or null when it is no plain socket (the HTTP gateway). */
    public java.net.InetAddress getLocalAddress()
    {
        return transport instanceof java.net.Socket ? ((java.net.Socket) transport).getLocalAddress() : null;
    }

    /** The next frame's channel in the first element and its payload in the second. */
    public Object[] readFrame() throws IOException
    {
        int start = in.read();
        if (start < 0) throw new EOFException("connection closed");
        if (start != '*') throw new IOException("not a FLAP frame: 0x" + Integer.toHexString(start));
        int channel = in.readUnsignedByte();
        in.readUnsignedShort();
        byte[] payload = new byte[in.readUnsignedShort()];
        in.readFully(payload);
        return new Object[] { channel, ByteBlock.wrap(payload) };
    }

    public synchronized void send(int channel, byte[] payload) throws IOException
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(6 + payload.length);
        int seq = (int) sequence.nextValue();
        frame.write('*');
        frame.write(channel);
        frame.write(seq >> 8);
        frame.write(seq);
        frame.write(payload.length >> 8);
        frame.write(payload.length);
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    public void close()
    {
        try
        {
            transport.close();
        }
        catch (IOException e)
        {
            // closing is best effort
        }
    }
}
