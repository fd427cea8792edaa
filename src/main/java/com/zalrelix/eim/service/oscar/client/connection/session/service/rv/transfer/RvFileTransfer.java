/*
 * Runs one rendezvous file transfer per instance, in either direction, over a plain TCP socket.
 * Outgoing opens a listening socket, registers itself with the manager under a fresh cookie and
 * proposes its files; Incoming is built by the manager from a buddy's proposal and, once accept is
 * called, answers and connects. Each side then runs a daemon thread that walks the OFT exchange
 * file by file and reports state and progress to the one listener. Once the state reaches FINISHED
 * or FAILED it is frozen and the transfer leaves the manager. The current socket is kept in link,
 * so cancel or failure can close it and unblock that thread.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.LocalCancelEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.ProgressEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.RemoteCancelEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events.RvEvent;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.command.file.RvFileInfo;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.transfer.control.FileEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * A rendezvous file transfer with a buddy. The sender proposes it on ICBM channel 2 (type 0, the
 * send-file capability; TLV 3 the address and TLV 5 the port it listens on, TLV 0x2711 the files:
 * one or several, their count, total size and name), the receiver answers with an accept (type 2)
 * or a cancel (type 1), connects, and the files go over that peer connection by OFT: for each
 * file the sender prompts with a 256-byte OFT2 header (0x0101), the receiver acknowledges it
 * (0x0202), the bytes follow, and the receiver reports the file done (0x0204).
 */
public abstract class RvFileTransfer implements FileTransfer
{
    /**
     * The 16-byte send-file capability that sendRendezvous attaches to every rendezvous of the
     * transfer.
     */
    public static final ByteBlock CAP_SEND_FILE = ByteBlock.wrap(new byte[] { 0x09, 0x46, 0x13, 0x43, 0x4c, 0x7f, 0x11, (byte) 0xd1,
        (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00 });

    /**
     * OFT header types, stored at offset 6 of each 256-byte header; the receiver turns a prompt
     * into an ack and then a done by rewriting those two bytes.
     */
    private static final int PROMPT = 0x0101, ACK = 0x0202, DONE = 0x0204;
    /**
     * Size of the copy buffer; the receiver also caps each read at the bytes still owed for the
     * current file.
     */
    private static final int CHUNK = 8192;

    protected final RvConnectionManager manager;
    protected final ImService service;
    protected final ScreenName buddy;
    /**
     * Eight random bytes for an outgoing transfer, the buddy's cookie for an incoming one; the
     * manager keys its map by it, and header() copies it into bytes 8 to 15 of each prompt.
     */
    protected final ByteBlock cookie;
    /**
     * One listener at a time; setEventHandler replaces it, and while it is null, state changes and
     * progress go unheard.
     */
    private volatile FileTransferListener listener;
    /**
     * Starts as WAITING; FINISHED and FAILED are terminal, and setState refuses any change after
     * them.
     */
    private volatile TransferState state = TransferState.WAITING;
    /**
     * The ServerSocket while the sender waits, then the connected Socket; close() shuts whichever
     * is current, so a blocked accept or read on the transfer thread throws and the thread ends.
     */
    protected volatile java.io.Closeable link;

    RvFileTransfer(RvConnectionManager manager, ImService service, ScreenName buddy, ByteBlock cookie)
    {
        this.manager = manager;
        this.service = service;
        this.buddy = buddy;
        this.cookie = cookie;
    }

    public ScreenName getScreenName()
    {
        return buddy;
    }

    public void setEventHandler(FileTransferListener listener)
    {
        this.listener = listener;
    }

    public boolean isActive()
    {
        // Every state except the two terminal ones counts as active, WAITING included.
        return state != TransferState.FINISHED && state != TransferState.FAILED;
    }

    /** Cancels the transfer here and tells the buddy. */
    public void cancel()
    {
        // An ended transfer sends no second cancel rendezvous; otherwise the buddy is told first
        // and then the transfer fails here with LocalCancelEvent.
        if (!isActive()) return;
        sendRendezvous(1, new TlvBlock());
        fail(new LocalCancelEvent());
    }

    /** The buddy cancelled or refused the transfer. */
    void remoteCancel()
    {
        // A cancel that arrives after the transfer ended is ignored, so listeners hear no second
        // failure.
        if (isActive()) fail(new RemoteCancelEvent());
    }

    /** The buddy accepted the proposal (only the sender waits for this). */
    void accepted()
    {
    }

    /**
     * If the transfer has already ended, setState does nothing, but the link is still closed.
     */
    void fail(RvEvent event)
    {
        setState(TransferState.FAILED, event);
        close();
    }

    void setState(TransferState newState, RvEvent event)
    {
        synchronized (this)
        {
            // The check and the set share the lock, so when two threads race to finish or fail,
            // only one terminal change wins; repeating the current state, or any change after the
            // end, returns without notifying.
            if (state == newState || !isActive()) return;
            state = newState;
        }
        // Reads the new state outside the lock; on a terminal state the transfer leaves the
        // manager's map, so later rendezvous with this cookie find nothing. The manager removes
        // only this exact instance.
        if (!isActive()) manager.remove(this);
        // A local copy, so a concurrent setEventHandler(null) cannot clear the field between the
        // check and the call.
        FileTransferListener l = listener;
        if (l != null) l.onStateChange(this, newState, event);
    }

    void progress(FileEntry entry, long position)
    {
        FileTransferListener l = listener;
        // Fires after every chunk with the bytes done so far and the file's full size; a
        // 20000-byte file in 8192-byte chunks reports 8192, 16384 and 20000.
        if (l != null) l.onEvent(this, new ProgressEvent(entry, position, entry.getSize()));
    }

    void close()
    {
        java.io.Closeable c = link;
        // Null until sendRequest or accept has opened a socket, so a cancel before that has
        // nothing to close.
        if (c == null) return;
        try
        {
            c.close();
        }
        catch (IOException e)
        {
            // closed already
        }
    }

    void sendRendezvous(int type, TlvBlock tlvs)
    {
        // Carries the buddy, this transfer's cookie, the type (here 0 proposes, 1 cancels, 2
        // accepts), the send-file capability and the TLVs.
        service.sendRendezvous(buddy, cookie, type, CAP_SEND_FILE, tlvs);
    }

    /** Runs the body on a thread of its own; an I/O failure of an active transfer fails it. */
    void run(final String name, final Body body)
    {
        // An IOException caused by cancel() closing the link finds the transfer already inactive,
        // so it raises no second failure. Other exceptions are not caught here, but the finally
        // still closes the link.
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    body.run();
                }
                catch (IOException e)
                {
                    if (isActive()) fail(new RvEvent());
                }
                finally
                {
                    close();
                }
            }
        }, name + " " + buddy);
        // A daemon thread, so an unfinished transfer does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    interface Body
    {
        void run() throws IOException;
    }

    /**
     * Builds the 256-byte layout: "OFT2" at 0, length 256 at 4, type at 6, cookie at 8, two zero
     * shorts at 16 and 18, file count at 20, files left at 22, two shorts of 1 at 24 and 26, total
     * size at 28, this file's size at 32, modification time in seconds at 36, an ident at 68 and
     * the name at 192. These offsets hold only for an 8-byte cookie; sizes are written as 32-bit
     * ints.
     */
    static byte[] header(int type, ByteBlock cookie, int files, int left, long total, FileEntry file)
    {
        ByteBuffer header = ByteBuffer.allocate(256);
        header.put("OFT2".getBytes(StandardCharsets.US_ASCII)).putShort((short) 256).putShort((short) type);
        header.put(cookie.toByteArray()).putShort((short) 0).putShort((short) 0).putShort((short) files).putShort((short) left);
        header.putShort((short) 1).putShort((short) 1).putInt((int) total).putInt((int) file.getSize()).putInt((int) (file.getLastModified() / 1000));
        // allocate() zero-fills the buffer, so the jumps in position leave the skipped bytes at 0.
        header.position(68);
        header.put("Cool FileXfer".getBytes(StandardCharsets.US_ASCII));
        header.position(192);
        byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
        // At most 63 bytes, so byte 255 stays zero and the receiver, which scans at most 64 bytes,
        // always finds a terminator; a longer UTF-8 name is cut at byte level.
        header.put(name, 0, Math.min(name.length, 63));
        return header.array();
    }

    static ByteBuffer readHeader(DataInputStream in, int type) throws IOException
    {
        byte[] header = new byte[256];
        // Blocks until all 256 bytes arrive; a stream that ends first throws EOFException, which
        // run() turns into a failure.
        in.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header);
        // Only the type at offset 6 is checked; any other type aborts the transfer through run().
        if (buffer.getShort(6) != (short) type) throw new IOException("expected OFT header " + type + ", got " + buffer.getShort(6));
        return buffer;
    }

    /** A file of a transfer, on disk. */
    static final class DiskFile implements FileEntry
    {
        private final File file;
        /**
         * Supplied by whoever creates the entry: the sender takes it from file.length(), the
         * receiver from offset 32 of the prompt.
         */
        private final long size;
        /**
         * Null until open() is called.
         */
        private FileChannel channel;

        DiskFile(File file, long size)
        {
            this.file = file;
            this.size = size;
        }

        public String getName()
        {
            return file.getName();
        }

        public long getLastModified()
        {
            return file.lastModified();
        }

        public long getSize()
        {
            return size;
        }

        public ByteBlock getChecksum()
        {
            return null;
        }

        public File getFile()
        {
            return file;
        }

        public void open() throws IOException
        {
            // Must come before getChannel(); each call opens a new channel on the file.
            channel = new FileInputStream(file).getChannel();
        }

        public FileChannel getChannel()
        {
            return channel;
        }
    }

    /** Files we send: proposed with the address we listen on, sent once the buddy connects. */
    static final class Outgoing extends RvFileTransfer implements FileSendSession
    {
        /**
         * Files go out in this list's order; its size is the count given in both the proposal and
         * the headers.
         */
        private final List<DiskFile> files = new ArrayList<DiskFile>();
        private String transferName;

        Outgoing(RvConnectionManager manager, ImService service, ScreenName buddy)
        {
            super(manager, service, buddy, newCookie());
        }

        public void setSingleFile(File file) throws IOException
        {
            // Replaces any files added earlier with just this one.
            files.clear();
            addFile(file);
        }

        public void addFile(File file) throws IOException
        {
            // Refuses anything but a readable regular file; the size is fixed at the moment the
            // file is added.
            if (!file.isFile() || !file.canRead()) throw new IOException("cannot read " + file);
            files.add(new DiskFile(file, file.length()));
        }

        public void setTransferName(String name)
        {
            transferName = name;
        }

        public void sendRequest()
        {
            long total = 0;
            for (DiskFile file : files) total += file.getSize();
            // The total is taken before the thread starts, so each header reports the same total.
            final long totalSize = total;
            final ServerSocket listening;
            try
            {
                InetAddress local = service.getConnection().getLocalAddress();
                // Port 0 picks any free port, the backlog is 1, and the socket binds to the local
                // address of the service connection, which TLV 3 then advertises.
                listening = new ServerSocket(0, 1, local);
            }
            catch (IOException e)
            {
                // If the socket cannot be opened, the transfer fails before anything is registered
                // or sent.
                fail(new RvEvent());
                return;
            }
            // Set before the proposal, so a cancel while the buddy is not yet connected closes the
            // listener and ends accept().
            link = listening;
            // Uses the explicit name if set, else the first file's name, else an empty name.
            String name = transferName != null ? transferName : files.isEmpty() ? "" : files.get(0).getName();
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            // Layout that the manager reads back: byte 0, then 2 for several files or 1 otherwise,
            // a 16-bit count, a 32-bit total and a zero-ended name. For two files totalling 70000
            // bytes this gives 00 02 00 02 00 01 11 70 followed by the name.
            info.write(0);
            info.write(files.size() > 1 ? 2 : 1);
            info.write(files.size() >> 8);
            info.write(files.size());
            info.write(new byte[] { (byte) (total >> 24), (byte) (total >> 16), (byte) (total >> 8), (byte) total }, 0, 4);
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            info.write(nameBytes, 0, nameBytes.length);
            info.write(0);
            TlvBlock tlvs = new TlvBlock();
            tlvs.add(Tlv.fromWord(0x0a, 1));
            tlvs.add(new Tlv(0x0f, new byte[0]));
            tlvs.add(new Tlv(0x03, listening.getInetAddress().getAddress()));
            tlvs.add(Tlv.fromWord(0x05, listening.getLocalPort()));
            tlvs.add(new Tlv(0x2711, info.toByteArray()));
            // Registered and set to NEGOTIATING before the proposal goes out, so a quick cancel or
            // accept from the buddy already finds it by cookie.
            manager.add(this);
            setState(TransferState.NEGOTIATING, null);
            sendRendezvous(0, tlvs);
            run("OFT send", new Body()
            {
                public void run() throws IOException
                {
                    // Blocks until the buddy connects or the link is closed; only that one
                    // connection is taken before the listener closes.
                    Socket socket = listening.accept();
                    listening.close();
                    link = socket;
                    setState(TransferState.STARTED, null);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    for (int i = 0; i < files.size(); i++)
                    {
                        DiskFile file = files.get(i);
                        // Files left counts down; with three files the prompts carry 3, 2 and 1.
                        out.write(header(PROMPT, cookie, files.size(), files.size() - i, totalSize, file));
                        out.flush();
                        // No data flows until the receiver acknowledges the prompt.
                        readHeader(in, ACK);
                        // Called for every file, but setState drops a repeat, so the listener
                        // hears TRANSFERRING once.
                        setState(TransferFlag.TRANSFERRING, null);
                        file.open();
                        try (InputStream data = java.nio.channels.Channels.newInputStream(file.getChannel()))
                        {
                            byte[] chunk = new byte[CHUNK];
                            long sent = 0;
                            // Sends whatever the file holds until end of stream, whether or not
                            // that matches the size in the header.
                            for (int n = data.read(chunk); n > 0; n = data.read(chunk))
                            {
                                out.write(chunk, 0, n);
                                sent += n;
                                progress(file, sent);
                            }
                        }
                        out.flush();
                        // Waits for the receiver's done before the next prompt; with no files,
                        // FINISHED follows the connection straight away.
                        readHeader(in, DONE);
                    }
                    setState(TransferState.FINISHED, null);
                }
            });
        }
    }

    /** Files a buddy proposes: saved into the chosen folder once accepted. */
    static final class Incoming extends RvFileTransfer implements SendFileCommand
    {
        private final RvFileInfo fileInfo;
        private final InetSocketAddress address;
        /**
         * The user's home directory until setDestination names another.
         */
        private volatile File directory = new File(System.getProperty("user.home"));

        Incoming(RvConnectionManager manager, ImService service, ScreenName buddy, ByteBlock cookie, RvFileInfo fileInfo, InetSocketAddress address)
        {
            super(manager, service, buddy, cookie);
            this.fileInfo = fileInfo;
            this.address = address;
        }

        public RvFileInfo getFileInfo()
        {
            return fileInfo;
        }

        public void setDestination(SendFileRequest request)
        {
            directory = new File(request.getDirectory());
        }

        public void reject()
        {
            // Same as cancel: the buddy gets a type 1 rendezvous and the transfer fails with
            // LocalCancelEvent.
            cancel();
        }

        public void accept()
        {
            // CONNECTING is set before the accept goes out; link is set before connect() so that a
            // cancel during the connect closes the socket.
            setState(TransferState.CONNECTING, null);
            sendRendezvous(2, new TlvBlock());
            run("OFT receive", new Body()
            {
                public void run() throws IOException
                {
                    Socket socket = new Socket();
                    link = socket;
                    socket.connect(address);
                    setState(TransferState.STARTED, null);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    // The number of files comes from the proposal's count, not from the headers.
                    for (int left = fileInfo.getFileCount(); left > 0; left--)
                    {
                        ByteBuffer prompt = readHeader(in, PROMPT);
                        byte[] header = prompt.array();
                        int nameLength = 0;
                        while (nameLength < 64 && header[192 + nameLength] != 0) nameLength++;
                        // Keeps only the last path element, so the file is written directly into
                        // the chosen folder.
                        String name = new File(new String(header, 192, nameLength, StandardCharsets.UTF_8)).getName();
                        // The size at offset 32 is read unsigned; bytes ff ff ff ff give
                        // 4294967295, not -1.
                        DiskFile file = new DiskFile(new File(directory, name), prompt.getInt(32) & 0xffffffffL);
                        // The ack echoes the prompt unchanged apart from its type, cookie
                        // included.
                        header[6] = (byte) (ACK >> 8);
                        header[7] = (byte) ACK;
                        out.write(header);
                        out.flush();
                        setState(TransferFlag.TRANSFERRING, null);
                        // FileOutputStream overwrites a file of the same name already in the
                        // folder.
                        try (OutputStream data = new FileOutputStream(file.getFile()))
                        {
                            byte[] chunk = new byte[CHUNK];
                            long received = 0;
                            while (received < file.getSize())
                            {
                                // Never reads past this file, so the bytes of the next prompt stay
                                // in the stream; a 10000-byte file takes reads of 8192 and then
                                // 1808.
                                int n = in.read(chunk, 0, (int) Math.min(chunk.length, file.getSize() - received));
                                if (n < 0) throw new IOException("the sender closed the connection");
                                data.write(chunk, 0, n);
                                received += n;
                                progress(file, received);
                            }
                        }
                        // Byte 6 is still 0x02 from the ack, so changing byte 7 alone makes
                        // 0x0204.
                        header[7] = (byte) DONE;
                        out.write(header);
                        out.flush();
                    }
                    setState(TransferState.FINISHED, null);
                }
            });
        }
    }

    /**
     * A fresh SecureRandom fills 8 bytes on each call, and each cookie keys one outgoing transfer.
     */
    static ByteBlock newCookie()
    {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        return ByteBlock.wrap(bytes);
    }
}
