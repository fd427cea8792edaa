package com.zalrelix.media.protocol.rtsp;

import com.zalrelix.media.protocol.sdp.SdpProvider;
import com.zalrelix.media.rtsp.MediaLookup;
import com.zalrelix.media.rtsp.UnicastRtp;
import com.sun.media.rtp.TrueRandom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.media.protocol.DataSource;

public final class ServerRtsp extends Thread {
    public enum RealizeMode {
        onSetupSync, // create JMF player onSetup synchronously 
        onSetupAsync, // create JMF player onSetup asynchronously 
        onPlay // create JMF player onPlay 

    };

    public static final RealizeMode REALIZE_MODE = RealizeMode.onSetupSync;
    private static final boolean TRACE = false;

    private Socket client;
    private boolean foundEnd = false;
    private InputStream in = null;
    private OutputStream out = null;
    private int l_rtp_port[];
    private int d_rtp_port[];
    private int setup_counter = 0;
    private UnicastRtp rtp[]; // this is the array for every stream
    private long rgSsrc[]; // this is the array for the ssrc's
    private boolean started = false;
    private int basertp;
    private RtpPorts rtp_ports;
    private Parser parser;
    private MediaLookup mediaLookup;
    // cached local address of the connection, used in the answer headers
    private String serverAddress;

    public ServerRtsp(Socket socket, int baseport, RtpPorts p) {

        super("RTSP Server");
        client = socket;
        basertp = baseport;
        rtp_ports = p;
        parser = new Parser();
        InetAddress serverIP = client.getLocalAddress();
        serverAddress = serverIP.getHostAddress();
    }

    public void setMediaLookup(MediaLookup mediaLookup) {
        this.mediaLookup = mediaLookup;
    }

    private void readSocket() {
        try {
            in = client.getInputStream();
            out = client.getOutputStream();
            int c;
            String Request;
            boolean more = true;
            while (more) {

                Request = new String();
                while ((c = in.read()) != -1) {
                    Request = Request + (char) c; // has to be casted to char to print like c
                    if (c == 10) { // found LF
                        if (foundEnd) // end of request
                            break;
                        foundEnd = true;
                    } else { // not LF
                        if (c != 13) // not LF and not CR
                            foundEnd = false;
                    }
                }

                try {
                    more = parseInputStream(Request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    client.close();
                }

            } // end while
            client.close();
        } // end try
        catch (IOException ex) {
            myEx(ex, "ServerRtsp readSocket");
            closeRtspSocket();
        }

    }

    /**
     * parseInputStream() parses the String of the incomming message from the client.
     * @param input String originaly read from the socketstream
     * @return true, default for should send object, false in case of shutdown or errors
     * @throws Exception when things go wrong in this method 
     */
    private boolean parseInputStream(String input) throws Exception {

        boolean send = false; // false by default, when the connection will be closed or
                              // or there was an executions during one of the methods
        parser.setParseString(input);
        switch (parser.getActualCommand()) {

        case 1: // DESCRIBE
            send = describe(input);
            break;
        case 4: // OPTIONS
            send = options(input);
            break;
        case 5: // PAUSE
            send = pause(input);
            break;
        case 3: // PLAY
            send = play(input);
            break;
        case 2: // SETUP
            send = setup(input);
            break;
        case 6: // TEARDOWN
            send = teardown(input);
            break;
        default:
            send = false; // break
        }
        return send;
    }

    private boolean describe(String input) {
        // look if the filename really exists

        File file = null;
        String filename = parser.getFilename();
        if (null != mediaLookup) {
            file = mediaLookup.findMedia(filename);
        } else {
            file = parser.lookForFile(".\\");
        }
        if (null == file) { // if file is invalid
            ErrorMessage er = new ErrorMessage();
            er.setCSeq(parser.getSequence());
            er.setErrorCode(404);
            try {
                sendToClient(er.getAnswer());
                return false;
            } catch (Exception ex2) {

                ex2.printStackTrace();
                return false;
            }
        }
        // now we can generate the SDP description

        SdpProvider sdp = null;
        if (null == mediaLookup) {
            sdp = new SdpProvider(filename);
        } else {
            sdp = new SdpProvider(mediaLookup, filename);
        }
        // give it the provided serveraddress
        sdp.setServerAddress(serverAddress);

        // ask for the tracks to create the right amount of ports
        createRtpPorts(sdp.getTracks());

        // then generate the real sdp content
        String theSDP = null;
        try {
            theSDP = sdp.getSDP();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        Describe describe = new Describe(filename);
        // provide the same address for output, with the port so relative URLs reach this server
        describe.setServerAddress(serverAddress + ":" + client.getLocalPort());

        try {
            describe.setModus(2); // server mode
            describe.setCSeq(parser.getSequence());
            describe.setSdp(theSDP);
            sendToClient(describe.getAnswer());
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return false;
        } // end send
        return true;
    }

    private boolean setup(String input) {
        Setup setup = new Setup();
        // provide the same address in the setup message
        setup.setServerAddress(serverAddress);

        int p = l_rtp_port[setup_counter];
        try {
            setup.setModus(2); // server mode
            setup.setServerPort(p);
            int clientport = parser.getPortNumber();
            // remember it because we need it in prepareRTP()
            d_rtp_port[setup_counter] = clientport;

            // one ssrc for each stream, kept over the SETUPs of one presentation
            int streams = l_rtp_port.length;
            if (null == rgSsrc || rgSsrc.length != streams)
                generateSSRC();

            if (!REALIZE_MODE.equals(RealizeMode.onPlay)) {
                // construct the JMF players already here in
                // order to avoid a client timeout in the play() phase
                prepareRTP();
            }

            // only one server ssrc .. we take the first one
            setup.setSSrc(rgSsrc[0]);
            setup.setClientPort(clientport);
            int cseq = parser.getSequence();
            setup.setCSeq(cseq);
            // now create the stream session data
            sendToClient(setup.getAnswer());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // increase the counter
        setup_counter++;
        return true;
    } // end await setup

    private boolean play(String input) {
        String filename = parser.getFilename();
        Play play = new Play(filename);
        play.setServerAddress(serverAddress + ":" + client.getLocalPort());

        try {
            play.setModus(2); // server mode
            play.setCSeq(parser.getSequence());
            play.setSession(parser.getSession());
            sendToClient(play.getAnswer());
            // the play answer is sent first,
            // then we can start the stream

            if (!started) {
                // now we can run the jmf (rtp) streamer, if this is the first play request
                if (REALIZE_MODE.equals(RealizeMode.onPlay))
                    prepareRTP();
                else
                    runRTP();
                
                started = true;
            } else {
                for (int i = 0; i < rtp.length; i++) {
                    rtp[i].startStreamAgain();
                }
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
            try {
                client.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
        return true; // send after setup
    }

    private boolean options(String input) {
        try {
            Options op = new Options();
            op.setModus(2); // server mode
            op.setSupportedCommands(parser.supportedCommands());
            op.setCSeq(parser.getSequence());
            sendToClient(op.getAnswer());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean teardown(String input) {
        try {
            Teardown td = new Teardown();
            td.setModus(2); // server mode
            td.setCSeq(parser.getSequence());
            td.setSession(parser.getSession());
            sendToClient(td.getAnswer());

        } catch (Exception ex) {
            ex.printStackTrace();
            closeRtspSocket();
        }
        // the rtp stuff is stopped and deleted when the connection ends (run),
        // so the teardown of jmf comes after our answer
        return false;
    }

    private boolean pause(String input) {
        // should stop the media stream

        Pause p;
        try {
            p = new Pause();
            p.setModus(2); // server mode
            p.setCSeq(parser.getSequence());
            p.setSession(parser.getSession());
            sendToClient(p.getAnswer());

            // do it after sending the answer
            for (int i = 0; i < rtp.length; i++) {
                // only streams whose media state is false are paused
                if (!rtp[i].getMediaState()) {
                    rtp[i].pauseStream();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true; // send within pause
    }

    private final void closeRtspSocket() {
        try {
            client.close();
        } catch (Exception ex3) {
            ex3.printStackTrace();
        }
    }

    private void sendToClient(String send) {
        try {
            for (int i = 0; i < send.length(); i++) {
                out.write(send.charAt(i));
            }

        } catch (IOException ex) {
            try {
                client.close();
            } catch (IOException ex2) {
                myEx(ex2, "RtspServer sendToClient");
            }
            myEx(ex, "RtspServer sendToClient");
            throw new RuntimeException(ex);
        }
    }

    /**
     * generateSSRC() creates for each stream a ssrc
     */
    private void generateSSRC() {
        // generate a ssrc for every stream
        int streams = l_rtp_port.length;
        rgSsrc = new long[streams];
        for (int i = 0; i < streams; i++) {
            rgSsrc[i] = (int) TrueRandom.rand();
        }
    }

    //	creates the needed server ports for a given stream amount
    private final void createRtpPorts(int c) {
        l_rtp_port = new int[c];
        d_rtp_port = new int[c];
        // every stream gets its own RTP/RTCP pair above the base port (a slot of RtpPorts holds two)
        for (int i = 0; i < c; i++) {
            l_rtp_port[i] = basertp + 2 * i;
        }
    }

    private final void prepareRTP() {
        int streams = l_rtp_port.length;
        for (int i = 0; null != rtp && i < rtp.length; i++) {
            if (null != rtp[i])
                rtp[i].teardownStream();
        }
        rtp = new UnicastRtp[streams];
        // create a rtp stream for every content of the stream

        String file = "file:";
        file = file + parser.getFilename();
        InetAddress clientIP = client.getInetAddress();

        for (int i = 0; i < streams; i++) {
            try {
                if (null!=mediaLookup){
                    // the MediaLookup provides the DataSource
                    DataSource ds = mediaLookup.getDataSource(parser.getFilename());
                    rtp[i] = new UnicastRtp(
                            ds,
                            client.getLocalAddress(),
                            clientIP, // the stream is sent to the client
                            l_rtp_port[i],
                            d_rtp_port[i], // provided in setup(), do not overwrite here
                            i);

                } else {
                    rtp[i] = new UnicastRtp(file, client.getLocalAddress(),
                            clientIP, // the stream is sent to the client
                            l_rtp_port[i], d_rtp_port[i], i);
                }
                rtp[i].setSsrc(rgSsrc);
                if (REALIZE_MODE.equals(RealizeMode.onPlay))
                    rtp[i].prepareAndRun();
                else
                    rtp[i].prepare();
            }
            catch (Exception ex) {
                myEx(ex, "ServerRtsp sendRTP");
                throw new RuntimeException(ex);
            }
        } // end for
    }

    private final void runRTP() {
        // start the prepared streams
        int streams = l_rtp_port.length;
        for (int i = 0; i < streams; i++) {
                rtp[i].run();
        } // end for        
    }

    private void myEx(Exception ex, String f) {
        // show the thrown Exception on the Console only
        f = f + " :";
        f = f + ex.getMessage();
        ex.printStackTrace();
    }

    @Override
    public void run() {
        super.run();

        readSocket(); // starts the loop

        // with or without TEARDOWN, the end of the connection frees the streams, then their port
        for (int i = 0; null != rtp && i < rtp.length; i++) {
            if (null != rtp[i])
                rtp[i].teardownStream();
        }
        rtp_ports.getPort(true, basertp);// free the port
    }
}
