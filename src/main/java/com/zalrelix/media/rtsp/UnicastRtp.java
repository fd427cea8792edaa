/*
 * Streams one track of a media source (a URL or a DataSource) to a single unicast RTP destination.
 * createMyProcessor starts a processor whose events drive the pipeline: on configure the chosen
 * track is given an RTP format, on realize RTP managers and send streams are created, and the new
 * send stream event decides when sending starts. The mode in ServerRtsp.REALIZE_MODE picks the
 * starting point: onPlay starts as soon as the send stream exists, onSetupSync makes prepare()
 * block until setup ends, and onSetupAsync defers to run(). isPrepare and isDonePreparing are the
 * shared handshake between the caller thread and the listener callbacks; prepare() must come
 * before run().
 */
package com.zalrelix.media.rtsp;

import com.zalrelix.media.protocol.rtsp.ServerRtsp;
import com.sun.media.rtp.RTPSessionMgr;

import java.io.IOException;
import java.net.InetAddress;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.NotRealizedError;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.SendStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.NewSendStreamEvent;
import javax.media.rtp.event.SendStreamEvent;
import javax.media.rtp.event.StreamClosedEvent;

public final class UnicastRtp
		implements
			ControllerListener,
			SendStreamListener {

	private Processor processor;
	private String url;
	private DataSource inputDataSource;
	private DataSource ds = null;
	private SendStream mySendStream = null;
	/**
	 * Index into the processor's track array of the one track to send; it must be below the track
	 * count or configuring fails with an index error.
	 */
	private int prepare_track;

	private int local_rtp;
	private InetAddress localIP;
	private InetAddress destIP;
	private int dest_rtp;
	private RTPManager mgr[];
	/**
	 * When set, slot 0 receives the SSRC of the send stream, so callers can read it after
	 * preparation.
	 */
	public long[] rgSsrc;
	private boolean endofMedia = false;
    private Object prepareLock = new Object();
    boolean isPrepare;
    boolean isDonePreparing;

	public UnicastRtp(InetAddress localIP, InetAddress destIP, int l_rtp,
			int d_rtp, int track) {
		local_rtp = l_rtp;
		this.localIP = localIP;
		this.destIP = destIP;
		dest_rtp = d_rtp;
		prepare_track = track;
	}

	public UnicastRtp(String file, InetAddress localIP, InetAddress destIP,
			int l_rtp, int d_rtp, int track) {
		this(localIP, destIP, l_rtp, d_rtp, track);
		this.url = file;
	}

	public UnicastRtp(DataSource inputDataSource, InetAddress localIP,
			InetAddress destIP, int l_rtp, int d_rtp, int track) {
		this(localIP, destIP, l_rtp, d_rtp, track);
		this.inputDataSource = inputDataSource;
	}

	public void setSsrc(long[] rgSsrc) {
		this.rgSsrc = rgSsrc;
	}

	private void myEx(Exception ex, String f) {
		f = f + " :";
		f = f + ex.getMessage();
		ex.printStackTrace();
	}

	public boolean createMyProcessor() {
		String e = "RTP_Stream createMyProcessor";
		try {
            if (null != inputDataSource) {
			    processor = Manager.createProcessor(inputDataSource);
            } else {
                processor = Manager.createProcessor(new MediaLocator(url));
            }
			processor.addControllerListener(this);
			processor.configure();
			return true;
		} catch (IOException ex) {
			myEx(ex, e);
			return false;
		} catch (NoProcessorException ex) {
			myEx(ex, e);
			return false;
		}
	}

	// controller listener for processor
	public void controllerUpdate(ControllerEvent e) {
		if (e instanceof ConfigureCompleteEvent) {
			boolean encodingOK = false;
			TrackControl track[] = processor.getTrackControls();
			// format of the processor
			ContentDescriptor cd;
			// A URL without ".amr" gets "raw.rtp"; an ".amr" URL or a DataSource input (url null)
			// gets "amr.rtp". For example "clip.mov" gives raw.rtp.
			if (null != url && !url.contains(".amr")) {
				cd = new ContentDescriptor("raw.rtp");
			} else {
				cd = new ContentDescriptor("amr.rtp");
			}
			processor.setContentDescriptor(cd);

			// one track at a time on each RTPSession. so disabling all tracks
			// except which we select for RTPSession
			Format format;
			format = track[prepare_track].getFormat();
			if (format instanceof VideoFormat) {
				VideoFormat v = (VideoFormat) track[prepare_track].getFormat();
				encodingOK = setMyVideoFormat(v, track[prepare_track]);
			}
			if (format instanceof AudioFormat) {
				AudioFormat a = (AudioFormat) track[prepare_track].getFormat();
				encodingOK = setMyAudioFormat(a, track[prepare_track]);
			}

			// Only a matched encoding leads to realize; otherwise isDonePreparing is set at once
			// so the wait loops in prepare and run end.
			if (encodingOK) {
				for (int i = 0; i < track.length; i++) {
					if (i != prepare_track) {
						track[i].setEnabled(false);
					}
				}
				processor.realize();
			} else {
				isDonePreparing = true;
			}
		}

		if (e instanceof RealizeCompleteEvent) {
			try {
				ds = processor.getDataOutput();
				// On success isDonePreparing is left for the NewSendStreamEvent branch of update
				// to set.
				if (!createMyRTPManager()) {
					isDonePreparing = true;
				}
			} catch (NotRealizedError ex) {
				myEx(null, ex.getMessage());
			}
		}

		if (e instanceof ControllerErrorEvent) {
			isDonePreparing = true;
		}

		// endofMedia makes teardownStream skip a second close of already released resources.
		if (e instanceof EndOfMediaEvent) {
			closeMyStream();
            endofMedia = true;
		}
	}

	// send stream listener for processor
	public void update(SendStreamEvent evnt) {
		if (evnt instanceof NewSendStreamEvent) {
            if (ServerRtsp.REALIZE_MODE.equals(ServerRtsp.RealizeMode.onPlay)) {
                startMyStream();
            } else if (ServerRtsp.REALIZE_MODE.equals(ServerRtsp.RealizeMode.onSetupSync)) {
                isDonePreparing = true;
            } else if (ServerRtsp.REALIZE_MODE.equals(ServerRtsp.RealizeMode.onSetupAsync)) {
                //Are we AFTER a PLAY already?
                boolean isStartStream = false;
                // Both this block and run hold prepareLock, so exactly one of them starts the
                // stream: if run already cleared isPrepare, this thread starts it and run returns
                // without starting; if run comes later it sees isDonePreparing and starts it
                // itself.
                synchronized (prepareLock) {
                    isDonePreparing = true;
                    if (isPrepare == false) {
                        isStartStream = true;
                    }
                }
                if (isStartStream) {
                    startMyStream();
                }
            }
		}
		if (evnt instanceof StreamClosedEvent) {
			closeMyStream();
		}
	}

	/**
	 * mpeg maps to MPEG_RTP, jpeg and mjpg to jpeg/rtp; the track is enabled only when one of them
	 * matched, and the result decides whether realize is called.
	 */
	private boolean setMyVideoFormat(VideoFormat v, TrackControl track) {
		boolean found = false;
		if (v.isSameEncoding("mpeg")) {
			track.setFormat(new VideoFormat(VideoFormat.MPEG_RTP));
			found = true;
		}
		if (v.isSameEncoding("jpeg")) {
			track.setFormat(new VideoFormat("jpeg/rtp"));
			found = true;
		}
		if (v.isSameEncoding("mjpg")) {
			track.setFormat(new VideoFormat("jpeg/rtp"));
			found = true;
		}
		track.setEnabled(found);
		return found;
	}

	private boolean setMyAudioFormat(AudioFormat a, TrackControl track) {
		boolean found = false;
		if (a.isSameEncoding("mpegaudio")) {
			track.setFormat(new AudioFormat(AudioFormat.MPEG_RTP));
			found = true;
		}
		if (a.isSameEncoding("mpeglayer3")) {
			track.setFormat(new AudioFormat(AudioFormat.MPEG_RTP));
			found = true;
		}
		// Linear PCM is not sent as is but converted to DVI_RTP.
		if (a.isSameEncoding("LINEAR")) {
			track.setFormat(new AudioFormat(AudioFormat.DVI_RTP));
			found = true;
		}
		if (a.isSameEncoding("ULAW")) {
			track.setFormat(new AudioFormat(AudioFormat.ULAW_RTP));
			found = true;
		}
		if (a.isSameEncoding("amr")) {
			track.setFormat(new AudioFormat("amr/rtp"));
			found = true;
		}
		track.setEnabled(found);
		return found;

	}

	private boolean createMyRTPManager() {
		// The cast requires the realized processor's output to be a push-buffer source. One RTP
		// manager is created per output stream, each on the same local and destination ports.
		PushBufferDataSource pbds = (PushBufferDataSource) ds;
		PushBufferStream pbss[] = pbds.getStreams();

		mgr = new RTPManager[pbss.length];
		for (int i = 0; i < pbss.length; i++) {
			RTPSessionMgr rtpSessionManager = null;
			try {
				rtpSessionManager = (RTPSessionMgr) RTPManager
						.newInstance();
				rtpSessionManager.getSSRC();
				// Registers the AMR/RTP format under dynamic payload type 96 so the "amr.rtp"
				// output can be sent.
				rtpSessionManager.addFormat(new AudioFormat("AMR/RTP"), 96);
				rtpSessionManager.addSendStreamListener(this);

				// create local and destination addresses
				SessionAddress localAddr = new SessionAddress(localIP, local_rtp);
				SessionAddress destAddr = new SessionAddress(destIP, dest_rtp);

				// initialize RTP session
				rtpSessionManager.initialize(localAddr);
				// open the RTPSession
				rtpSessionManager.addTarget(destAddr);
				// mySendStream holds the stream of the last loop pass only, and that stream's SSRC
				// is what goes into rgSsrc.
				mySendStream = rtpSessionManager.createSendStream(ds, i);
				if (null != rgSsrc) {
					rgSsrc[0] = mySendStream.getSSRC();
				}
				mgr[i] = rtpSessionManager;
			} catch (Exception e) {
				myEx(e, "RTP_Stream createMyRTPManager");
				if (null != rtpSessionManager) {
					rtpSessionManager.dispose();
				}
				return false;
			}
		}
		return true;
	}

	private boolean startMyStream() {
		if (null == mySendStream) {
			return false;
		}
		try {
			// The send stream is started before the processor.
			mySendStream.start();
			processor.start();
			return true;
		} catch (IOException ex) {
			myEx(ex, "RTP_Stream startMyStream");
			return false;
		}
	}

	private void closeMyStream() {
		// close releases the processor; a deallocate after it waits forever when preparing failed
		if (null != processor) {
			processor.close();
		}
		if (null != mySendStream) {
			mySendStream.close();
		}
		// Every manager stored by createMyRTPManager is disposed; null slots come from a pass that
		// failed or never ran.
		if (null != mgr) {
			for (int i = 0; i < mgr.length; i++) {
				if (null != mgr[i]) {
					mgr[i].dispose();
				}
			}
		}
	}

	/**
	 * Resumes only the send stream; the processor is not touched, matching pauseStream.
	 */
	public void startStreamAgain() {
		if (null == mySendStream) {
			return;
		}
		try {
			mySendStream.start();
		} catch (IOException ex) {
			myEx(ex, "RTP_Stream startStreamAgain");
		}
	}

	public void pauseStream() {
		if (null == mySendStream) {
			return;
		}
		try {
			mySendStream.stop();
		} catch (IOException ex) {
			myEx(ex, "RTP_Stream pauseStream");
		}
	}

	public void teardownStream() {
		// After end of media the controller listener has already closed everything, so nothing is
		// done.
		if (endofMedia == false) {
			pauseStream();
			closeMyStream();
		}
	}

	public boolean getMediaState() {
		return endofMedia;
	}

    public void prepare() {
        // isPrepare tells the onSetupAsync listener that no PLAY has come yet, so it must not
        // start sending itself.
        isPrepare = true;
        if (!createMyProcessor()) {
            isDonePreparing = true;
        }
        if (ServerRtsp.REALIZE_MODE.equals(ServerRtsp.RealizeMode.onSetupSync)) {
            // In onSetupSync this polls every 500 ms until the listener or an error path sets
            // isDonePreparing; a failed processor creation sets it beforehand so the loop is
            // skipped.
            while (!isDonePreparing) {
                synchronized (this) {
                    try {
                        this.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void run() {
        //Are we waiting for the stream to be prepared?
        boolean isStartStream = false;
        synchronized (prepareLock) {
            // If preparation already ended, this thread starts the stream after leaving the lock;
            // otherwise, in onSetupAsync, prepareLock.wait releases the lock so update can finish
            // preparing and start the stream.
            if (isDonePreparing) {
                isPrepare = false;
                isStartStream = true;
            } else {
                isPrepare = false;
                if (ServerRtsp.REALIZE_MODE.equals(ServerRtsp.RealizeMode.onSetupAsync)) {
                    //We are waiting, then we'll let the send stream listener start the stream
                    while (!isDonePreparing) {
                        try {
                            prepareLock.wait(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (isStartStream) {
            startMyStream();
        }
    }

	/**
	 * Prepares the stream in one step. Use {@code prepare} before and
	 * {@code run} after for the staged form.
	 */
	public void prepareAndRun() {
		// isPrepare stays false here, so once the send stream exists, update starts it in onPlay
		// and onSetupAsync modes; in onSetupSync it only sets isDonePreparing.
		createMyProcessor();
	}

}
