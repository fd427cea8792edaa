/*
 * Probes a media location with a JMF Processor to learn its track count, the format string of each
 * track, its duration and whether any track is audio or video. makeInfos creates the processor,
 * registers this object as its listener and starts configuring; controllerUpdate then calls
 * realize once configuring completes, and on realize completion reads the tracks and closes the
 * processor. The volatile read flag is set once results or an error are recorded, so callers poll
 * canRead before using the getters.
 */
package com.zalrelix.media.protocol.sdp;

import java.io.IOException;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

public final class MediaInfo implements ControllerListener {
	
	private MediaLocator ml = null ;
	private Processor p = null ;
	private int track_amount = 0;

	private String [] trackInfos ; 
	private boolean audioTrack = false;
	private boolean videoTrack = false;
	
	private double trackTime = 0;
	/**
	 * Volatile so that a thread polling canRead sees the value written from controllerUpdate.
	 */
	private volatile boolean read = false ;
	
	public MediaInfo( String url ) {
		ml = new MediaLocator(url);
	}
	
	/**
	 * True only means configuring has started and results come later; on false, read stays false,
	 * so a caller waiting on canRead would never stop.
	 */
	public boolean makeInfos() {
		return createProcessor();
	}
	
	public boolean canRead() {
		return read ;
	}
	
	public double getTrackTime() {
		return trackTime ;
	}
	
	public boolean getAudio() {
		return audioTrack;
	}
	
	public boolean getVideo() {
		return videoTrack;
	}
	
	public int getTrackCount() {
		return track_amount;
	}

	public String[] getTrackInfo() {
		return trackInfos;
	}
	
	private void myEx(Exception ex,String m ) {
		String f = m + " :";
		f += ex.getMessage();
		ex.printStackTrace();
	}	

	private boolean createProcessor() {
		String m = "MediaInfo createProcessor";
		try {
			p = Manager.createProcessor(ml);
			p.addControllerListener(this);
	        p.configure();
	        return true;
		} catch (NoProcessorException ex) {
			myEx( ex,m);
			return false;
		} catch (IOException ex) {
			myEx( ex,m);
			return false;
		}
	}
	
	private void getMyTracks() {
		TrackControl [] track = p.getTrackControls();
		track_amount = track.length ;
		trackInfos = new String [track_amount]; 
		Time t = p.getDuration();
		this.trackTime = t.getSeconds();
		for (int i=0;i<track_amount;i++) {
			Format format = track[i].getFormat();
			trackInfos[i] = format.toString();
			if (format instanceof javax.media.format.VideoFormat) {
				videoTrack = true;
			}
			if (format instanceof javax.media.format.AudioFormat) {
				audioTrack = true;
			}
		}
		// Set after the array and the flags are filled, so a reader that sees true also sees the
		// finished track data.
		read = true ;
	}
	
	public void controllerUpdate(ControllerEvent event) {
		if (event instanceof ConfigureCompleteEvent) {
			// Realize may only follow a completed configure, which is why it is started from this
			// event rather than in createProcessor.
			p.realize();
		}
		if (event instanceof ControllerErrorEvent) {
			// On error the track list becomes empty and read is still set, so waiting callers stop
			// polling with a count of zero.
			trackInfos = new String [0];
			p.close();
			read = true ;
		}
		if (event instanceof RealizeCompleteEvent) {
			getMyTracks();
			p.close();
			p.deallocate();
        }
	}
	
}
