/*
 * Wraps one input DataSource so that several clone data sources can read the same streams, each
 * clone getting its own slave streams from a per-stream adapter. The wrapper and its clones can
 * each connect or start the shared input directly. Stopping or disconnecting the input waits until
 * the wrapper and every registered clone have cleared their own flag, which the slaves do before
 * calling back into cloneStopped or cloneDisconnected. Pull and push byte-stream inputs produce
 * push clones, and buffer inputs produce push buffer clones.
 */
package com.ibm.media.protocol;

import com.zalrelix.dev.JMFLogger;

import java.io.IOException;
import java.util.Vector;

import javax.media.Time;
import javax.media.protocol.DataSource;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.protocol.PushDataSource;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.SourceStream;

class SuperCloneableDataSource extends DataSource {

    /**
     * The shared master source; the wrapper and all clones forward content type, controls and
     * duration to it.
     */
    protected DataSource input;
    /**
     * These flags record only the wrapper's own connect and start, and are combined with each
     * clone's flags to decide whether the input may be disconnected or stopped.
     */
    private boolean masterConnected = false;
    private boolean masterStarted = false;

    /**
     * One adapter per input stream, in the same order as the input's getStreams array, so stream i
     * of every clone comes from adapter i.
     */
    public CloneableSourceStreamAdapter[] streamsAdapters;
    public SourceStream[] streams = null;

    /**
     * Holds every clone made by createClone, and is scanned when deciding whether the master can
     * stop or disconnect.
     */
    private Vector<DataSource> clones = new Vector<DataSource>();

    SuperCloneableDataSource(DataSource input) {
        this.input = input;

        // The stream array is taken from whichever of the four standard source kinds the input is,
        // and any other kind is rejected with IllegalArgumentException.
        SourceStream[] originalStreams;
        if (input instanceof PullDataSource)
            originalStreams = ((PullDataSource) input).getStreams();

        else if (input instanceof PushDataSource)
            originalStreams = ((PushDataSource) input).getStreams();

        else if (input instanceof PullBufferDataSource)
            originalStreams = ((PullBufferDataSource) input).getStreams();

        else if (input instanceof PushBufferDataSource)
            originalStreams = ((PushBufferDataSource) input).getStreams();

        else
            throw new IllegalArgumentException("Unsupported input type: " + input);

        // Create Adapters for each stream that in turn create their slaves
        streamsAdapters = new CloneableSourceStreamAdapter[originalStreams.length];
        // Adapters are built once here, so all clones created later share them; an input with zero
        // streams yields clones with no streams.
        for (int i = 0; i < originalStreams.length; i++)
            streamsAdapters[i] = new CloneableSourceStreamAdapter(originalStreams[i]);
    }

    /**
     * Defaults to blocking slave streams.
     */
    DataSource createClone() {
        return createClone(true);
    }

    /**
     * Byte-stream inputs, pull or push, are exposed as push clones and buffer inputs as push
     * buffer clones, with toBlock passed to every adapter's createSlave.
     */
    DataSource createClone(boolean toBlock) {
        DataSource newSlave;
        if (input instanceof PullDataSource || input instanceof PushDataSource) {
            newSlave = new PushDataSourceSlave(toBlock);
        } else {
            newSlave = new PushBufferDataSourceSlave(toBlock);
        }

        clones.addElement(newSlave);


        // Connecting the clone also connects the shared input; on IOException null is returned, so
        // callers must check the result.
        try {
            newSlave.connect();
        } catch (IOException e) {
            return null;
        }
        return newSlave;
    }

    public String getContentType() {
        return input.getContentType();
    }

    public void connect() throws IOException {
        input.connect();
        masterConnected = true;
    }

    /**
     * Only clears the wrapper's flag; the input is disconnected only if no clone is still
     * connected.
     */
    public void disconnect() {
        masterConnected = false;
        cloneDisconnected();
    }

    public void start() throws IOException {
        JMFLogger.getLogger().traceInfo(JMFLogger.Loc.STREAMS, "Master (" + input.hashCode() + "): Start");
        input.start();
        masterStarted = true;
    }

    /**
     * Like disconnect, leaves the decision to cloneStopped, so the input keeps running while any
     * clone is started.
     */
    public void stop() throws IOException {
        masterStarted = false;
        cloneStopped();
    }

    /**
     * Called by the wrapper's stop and by each clone's stop after it clears its flag. For example,
     * if the wrapper is stopped, clone A is started and clone B is stopped, the input keeps
     * running, and it stops only when A stops too.
     */
    void cloneStopped() throws IOException {
        if (!masterStarted) {
            boolean areAllStopped = true;

            for (int i = 0; i < clones.size(); i++) {
                DataSource clone = clones.elementAt(i);

                if (clone instanceof PushBufferDataSourceSlave &&
                        ((PushBufferDataSourceSlave) clone).started) {
                    areAllStopped = false;
                    break;
                }
                if (clone instanceof PushDataSourceSlave &&
                        ((PushDataSourceSlave) clone).started) {
                    areAllStopped = false;
                    break;
                }
            }

            if (areAllStopped) {
                JMFLogger.getLogger().traceInfo(JMFLogger.Loc.STREAMS, "Master (" + input.hashCode() + "): Stop");
                input.stop();
            }
        }
    }

    /**
     * Uses the same rule as cloneStopped, but for connection: nothing happens while the wrapper is
     * connected, and the input is disconnected only when no clone reports connected.
     */
    void cloneDisconnected() {
        if (!masterConnected) {
            boolean areAllDisconnected = true;
            for (int i = 0; i < clones.size(); i++) {
                DataSource clone = clones.elementAt(i);

                if (clone instanceof PushBufferDataSourceSlave &&
                        ((PushBufferDataSourceSlave) clone).connected) {
                    areAllDisconnected = false;
                    break;
                }

                if (clone instanceof PushDataSourceSlave &&
                        ((PushDataSourceSlave) clone).connected) {
                    areAllDisconnected = false;
                    break;
                }
            }

            if (areAllDisconnected)
                input.disconnect();
        }
    }

    public Object[] getControls() {
        return input.getControls();
    }

    public Object getControl(String controlType) {
        return input.getControl(controlType);
    }

    public Time getDuration() {
        return input.getDuration();
    }

    /**
     * Inner class that relies on the enclosing streamsAdapters and input. Each slave stream is
     * cast to PushSourceStream here and later to SourceStreamSlave, so createSlave must return
     * objects of both types.
     */
    class PushDataSourceSlave extends PushDataSource {

        PushSourceStream[] streams = null;

        /**
         * Read by the enclosing cloneStopped and cloneDisconnected to see whether this clone still
         * needs the input.
         */
        boolean connected = false;
        boolean started = false;

        public PushDataSourceSlave(boolean toBlock) {
            streams = new PushSourceStream[streamsAdapters.length];

            for (int i = 0; i < streams.length; i++)
                streams[i] = (PushSourceStream) streamsAdapters[i].createSlave(toBlock);
        }

        public String getContentType() {
            return input.getContentType();
        }

        /**
         * Every clone connects the shared input again before connecting its own slave streams.
         */
        public void connect() throws IOException {
            input.connect();
            for (int i = 0; i < streams.length; i++)
                ((SourceStreamSlave) streams[i]).connect();
            connected = true;
        }

        public void disconnect() {
            for (int i = 0; i < streams.length; i++)
                ((SourceStreamSlave) streams[i]).disconnect();
            connected = false;
            cloneDisconnected();
        }

        /**
         * The input is started before the slave streams are unblocked with setStopped(false).
         */
        public void start() throws IOException {
            JMFLogger.getLogger().traceInfo(JMFLogger.Loc.STREAMS, "Slave->Master (" + input.hashCode() + "): Start");
            input.start();
            for (int i = 0; i < streams.length; i++) {
                SourceStreamSlave slave = (SourceStreamSlave) streams[i];
                slave.setStopped(false);
            }
            started = true;
        }

        /**
         * The flag is cleared before cloneStopped so that this clone already counts as stopped in
         * the scan.
         */
        public void stop() throws IOException {
            started = false;
            for (int i = 0; i < streams.length; i++) {
                SourceStreamSlave slave = (SourceStreamSlave) streams[i];
                slave.setStopped(true);
            }
            cloneStopped();
        }

        public PushSourceStream[] getStreams() {
            return streams;
        }

        public Object[] getControls() {
            return input.getControls();
        }

        public Object getControl(String controlType) {
            return input.getControl(controlType);
        }

        public Time getDuration() {
            return input.getDuration();
        }
    }

    /**
     * Same lifecycle as PushDataSourceSlave, but for buffer streams; each slave from createSlave
     * must be both a PushBufferStream and a SourceStreamSlave.
     */
    class PushBufferDataSourceSlave extends PushBufferDataSource {

        PushBufferStream[] streams = null;

        boolean connected = false;
        boolean started = false;

        public PushBufferDataSourceSlave(boolean toBlock) {
            streams = new PushBufferStream[streamsAdapters.length];

            for (int i = 0; i < streams.length; i++) {
                streams[i] = (PushBufferStream) streamsAdapters[i].createSlave(toBlock);
            }
        }

        public String getContentType() {
            return input.getContentType();
        }

        public void connect() throws IOException {
            input.connect();
            for (int i = 0; i < streams.length; i++)
                ((SourceStreamSlave) streams[i]).connect();
            connected = true;
        }

        public void disconnect() {
            for (int i = 0; i < streams.length; i++)
                ((SourceStreamSlave) streams[i]).disconnect();
            // Cleared before cloneDisconnected so that this clone counts as disconnected when the
            // enclosing wrapper scans its clones.
            connected = false;
            cloneDisconnected();
        }

        public void start() throws IOException {
            JMFLogger.getLogger().traceInfo(JMFLogger.Loc.STREAMS, "Slave->Master (" + input.hashCode() + "): Start");
            input.start();
            for (int i = 0; i < streams.length; i++) {
                SourceStreamSlave slave = (SourceStreamSlave) streams[i];
                slave.setStopped(false);
            }
            started = true;
        }

        public void stop() throws IOException {
            started = false;
            for (int i = 0; i < streams.length; i++) {
                SourceStreamSlave slave = (SourceStreamSlave) streams[i];
                slave.setStopped(true);
            }
            cloneStopped();
        }

        public PushBufferStream[] getStreams() {
            return streams;
        }

        public Object[] getControls() {
            return input.getControls();
        }

        public Object getControl(String controlType) {
            return input.getControl(controlType);
        }

        public Time getDuration() {
            return input.getDuration();
        }
    }
}
