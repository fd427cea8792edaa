/*
 * Runs an RTSP listener: startServer launches a thread that accepts connections on the configured
 * port. For each client it takes an RTP port from the shared RtpPorts pool and starts a ServerRtsp
 * session that uses the current media lookup. stopServer clears the loop flag and closes the
 * socket, which ends the blocking accept; it relies on startServer having run first.
 */
package com.zalrelix.media.rtsp;

import com.zalrelix.media.protocol.rtsp.RtpPorts;
import com.zalrelix.media.protocol.rtsp.ServerRtsp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class RtspManager
{
	private int serverport ;
	private ServerSocket server;
	private RtpPorts rtp_ports ;
	private int port;
	
	private MediaLookup mediaLookup;
	
	private RtspAcceptRunnable rtspAcceptRunnable;
	private Thread acceptThread;
	
	public RtspManager( int port, int base_port, int max ) {
		this.serverport = port;
		rtp_ports = new RtpPorts( max, base_port );
	}
	
	public void setMediaLookup(MediaLookup mediaLookup) {
		this.mediaLookup = mediaLookup;
	}
	
	public final void startServer ()
	{
		rtspAcceptRunnable = new RtspAcceptRunnable();
		acceptThread = new Thread( rtspAcceptRunnable, "RTSP Socket Acceptor" );
		acceptThread.start();
	}
	
	public final void stopServer() {
		rtspAcceptRunnable.stop();
	}
	
    private final void myEx( Exception ex, String f  )
    {
        f = f + " :";
        f = f + ex.getMessage();
        ex.printStackTrace();
    }
    
    private class RtspAcceptRunnable implements Runnable {
    	
    	/**
    	 * Cleared by stop; it is checked only between accepts, so closing the socket is what
    	 * actually ends a waiting loop.
    	 */
    	private boolean toRun = true;
        
        public void run() {
            try
            {
                server = new ServerSocket( serverport ); // Server Listen Port

                while (toRun) {
                	  Socket client = server.accept();
                	  port = rtp_ports.getPort( false, 0 );
                	  
                	  ServerRtsp rtsp = new ServerRtsp(client,port,rtp_ports);
                	  // The lookup field is read on each accept, so setMediaLookup should be
                	  // called before clients connect; later changes reach only later sessions.
                	  rtsp.setMediaLookup(mediaLookup);
                	  rtsp.start();
                }
            }
            catch (SocketException ex) {
            	// A SocketException after stop cleared the flag is the expected result of closing
            	// the socket, so it is not reported.
            	if (toRun) {
                    myEx(ex, "MyRTSP startRtspServer");
            	}
            }
            catch (IOException ex)
            {
                myEx( ex, "MyRTSP startRtspServer" );
            }
        }
        
        public void stop() {
        	toRun = false;
        	try {
				server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }
}
