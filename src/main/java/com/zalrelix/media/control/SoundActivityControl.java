/*
 * Watches the audio level across successive JMF buffers and tells registered listeners when
 * activity starts or stops. processData reduces each buffer to one level value and keeps the last
 * queueSize levels. Every queueSize buffers it compares their mean with a baseline built from
 * recent window means. A rise above baseline*threshold fires true and a fall below
 * baseline/threshold fires false. isDetectedActivity makes each change fire only once.
 */
package com.zalrelix.media.control;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.dev.JMFLogger;

import java.awt.Component;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.format.AudioFormat;

/**
 * Class to Analyse Received Frames for Sound Activity
 * Using  External Listeners
 */
public class SoundActivityControl implements Control
{
	private static final boolean toTRACE = JMFLogger.getLogger().getTag("TraceActivity", false);

	private int count = 0;

	/**
	 * List Of Listeners
	 */
	private final Set<ISoundActivityListener> listeners  = new HashSet<ISoundActivityListener>();

	/**
	 * Average Peak Detected
	 */
	private float averagePeak = -1f;

	/**
	 * Internal State
	 */
	private boolean isDetectedActivity = false;
	
	/**
	 * Seconds of audio per analysis window. It becomes a buffer count, queueSize, on the next
	 * non-empty buffer.
	 */
	private float timeToFire = 1f;
	private Queue<Float> peaks = new LinkedList<Float>();
	private Queue<Float> averages = new LinkedList<Float>();
	/**
	 * Stays -1 until the first non-empty buffer sets it.
	 */
	private int queueSize = -1;

	/**
	 * The default 1.008 means 0.8% above the baseline, or below it by division.
	 */
	private float threshold = 1.008f;
	/**
	 * The number of window means kept for the baseline.
	 */
	private int ratio = 3;

	private boolean recalculateQueueSize = true;
	
	public SoundActivityControl()
	{
		this(-1,-1,-1);
	}
	
	/**
	 * Non-positive arguments keep the defaults. A percentage of 5 gives a threshold of 1.05.
	 */
	public SoundActivityControl(float percentage, int ratio, float timeToFire)
	{
		super();

		if(percentage>0)
			this.threshold = (float) (1+(percentage/100.0));
		if(ratio>0)
			this.ratio = ratio;
		if(timeToFire>0)
			this.timeToFire = timeToFire;
		
		if(toTRACE)
			JMFLogger.getLogger().traceInfo(JMFLogger.Loc.AUDIO_ACTIVITY,
					"["+this+"] Created");
		
	}
	
	/**
	 * Uses the field defaults directly and skips the creation trace that the other constructors
	 * write.
	 */
	public SoundActivityControl(ISoundActivityListener listener)
	{
		this.registerListener(listener);
	}

	/**
	 * Register Listener
	 * @param listener Listener
	 */
	public void registerListener(ISoundActivityListener listener)
	{
		synchronized(this.listeners)
		{
			if(toTRACE)
				JMFLogger.getLogger().traceInfo(JMFLogger.Loc.AUDIO_ACTIVITY,
						"["+this+"] Add listener: "+listener);
				
			this.listeners.add(listener);
		}
	}

	/**
	 * Unregister Listener
	 * @param listener Listener
	 */
	public void unregisterListener(ISoundActivityListener listener)
	{
		synchronized(this.listeners)
		{
			if(toTRACE)
				JMFLogger.getLogger().traceInfo(JMFLogger.Loc.AUDIO_ACTIVITY,
						"["+this+"] Remove listener: "+listener);

			this.listeners.remove(listener);
		}
	}

	/**
	 * @param buf Buffer To Analyse
	 */
	public void processData(Buffer buf)
	{
		// Returns when nobody listens, so count and the queues stay as they were until a listener
		// is added.
		if(this.listeners.size() <= 0)
		{
			if(toTRACE)
				JMFLogger.getLogger().traceInfo(JMFLogger.Loc.AUDIO_ACTIVITY,
						"["+this+"] No activity listeners");
			
			return;
		}
		
        Object o = buf.getData();
        // Assumes byte[] data and an AudioFormat. Any other type throws ClassCastException.
        final byte[] data = (byte[])o;
        final AudioFormat af = (AudioFormat)buf.getFormat();
        
        if(this.recalculateQueueSize && buf.getLength()>0){
        	// number of buffers covering timeToFire seconds
        	this.queueSize = Math.max(1, (int)(timeToFire*af.getSampleRate()/buf.getLength()*(af.getSampleSizeInBits()/8)*af.getChannels()));
        	this.recalculateQueueSize = false;
        }
        
        boolean signed = false;
        int index = 0;
        int inc = 2;
        float av = 0;
        float sq = 0;
        
        if(buf.isDiscard())
        	return;
        if(buf.getLength()<=0)
        	return;
        
        // For 16-bit samples, both choices start on the most significant byte, so only high bytes
        // are examined.
        if(af.getEndian() == AudioFormat.LITTLE_ENDIAN)//litte endian
        	index = 1;
        
        if(af.getSigned() == AudioFormat.SIGNED)
        	signed = true;
        
        // inc is bytes per sample. Stepping by inc*5 reads one byte from every fifth sample.
        if(af.getSampleSizeInBits()==8)
        	inc = 1;
        
        //calculate average 
        if(signed){
	        for(int i=buf.getOffset()+index; i < buf.getOffset()+buf.getLength(); i+=inc*5){
	        	int d = data[i];
	        	// Scales the signed byte to about -100..100.
	        	d = (d * 100)/ 127;
	        	av+=d;
	        	sq+=d*d;
	        }
        }else{
	        for(int i=buf.getOffset()+index; i < buf.getOffset()+buf.getLength(); i+=inc*5){
	        	int d = (data[i]&0xFF);
	        	// Maps the unsigned byte to 0..100, centred near 50.
	        	d = (d * 100)/ 255;
	        	av+=d;
	        	sq+=d*d;
	        }
        }
        // Divides by the number of sampled positions, e.g. 320 bytes with inc 2 gives 32. The
        // level is the standard deviation of the sampled values, so a DC offset does not count.
        final int n = buf.getLength()/(inc*5);
        // Math.max keeps rounding error from giving sqrt a negative variance.
        av = (float) Math.sqrt(Math.max(0, sq/n - (av/n)*(av/n)));
        
        count++;
        peaks.offer(av);
        // peaks slides over the last queueSize levels.
        if(peaks.size()>this.queueSize)
        	peaks.poll();

		// Only every queueSize-th buffer produces a window mean and a comparison. Between those
		// buffers, only the window slides.
		if(count % this.queueSize==0){
			float average = 0;
			Iterator<Float> iter;
			for (iter = peaks.iterator(); iter.hasNext();) {
				Float i = iter.next();
				average+=i;
			}
			average/=peaks.size();
			averages.offer(average);
        
			// After ratio windows, all but the most recent ratio averages are dropped, count is reset, and the
			// baseline becomes the mean of the averages still queued.
			if(count>=ratio*this.queueSize){
				while(averages.size()>ratio)
					averages.poll();
				count =0;
			
				// Example: with ratio 3 and queueSize 50, count reaches 150 on the third window.
				// The baseline becomes the mean of the three newest window means, including the
				// current one, and then stays fixed until the next reset.
				averagePeak = 0;
				float i=0f;
				for (iter = averages.iterator(); iter.hasNext();) {
					Float f = iter.next();
					averagePeak+=f;
					i++;
				}
				averagePeak/=i;
			}
			// Before any baseline exists, the current mean becomes the baseline, so the first
			// comparison cannot fire.
			if(averagePeak==-1)
				averagePeak = average;
            
			if(toTRACE)
				JMFLogger.getLogger().traceInfo(JMFLogger.Loc.AUDIO_ACTIVITY,
						"["+this+"] "+"Process Current = "+average+", Average = "+averagePeak+", Threshold[%]="+threshold+", Current="+isDetectedActivity+" ");
			
			// With baseline 20 and threshold 1.008, a mean above 20.16 fires true and a mean below
			// about 19.84 fires false. Values in between leave the state unchanged.
			if(average > averagePeak * threshold) // increase
			{
				if(!isDetectedActivity){
					isDetectedActivity = true;
					this.notifyListeners(true);
				}
			}else if(average < averagePeak / threshold)
			{
				if(isDetectedActivity){
					isDetectedActivity = false;
					this.notifyListeners(false);
				}
			}
		}
		
	}

	/**
	 * Notify Listeners
	 * @param isDetectedActivity Is Active or Not
	 */
	private final void notifyListeners(boolean isDetectedActivity)
	{
		if(toTRACE)
			JMFLogger.getLogger().traceInfo(JMFLogger.Loc.AUDIO_ACTIVITY,
					"["+this+"] Notify isDetected="+isDetectedActivity);
		
		// Synchronize
		synchronized(this.listeners)
		{
			// Notify all!
			Iterator<ISoundActivityListener> iter = this.listeners.iterator();
			while(iter.hasNext())
			{
				ISoundActivityListener listener = iter.next();
				// Callbacks run on the processData thread while the lock is held. Registering or
				// unregistering from inside onSoundActivity would change the HashSet during this
				// iteration.
				listener.onSoundActivity(isDetectedActivity);
			}
		}
	}
	
	@Override
	public Component getControlComponent() {
		return null;
	}
	
	public void setTimeToAnalyse(float seconds){
		if(seconds>0){
			this.timeToFire = seconds;
			// queueSize is recomputed on the next non-empty buffer. The levels already queued and
			// count are kept.
			this.recalculateQueueSize = true;
		}
	}
	
	public void setPercentageToFire(int percentage){
		if(percentage>0){
			this.threshold = (float) (1+(percentage/100.0));
		}
	}
	
	public void setRatio(int ratio){
		// The new ratio takes effect at the next baseline update, when averages is trimmed down to
		// it.
		this.ratio = ratio;
	}
	
	@Override
	public String toString() {
		return DbgEx.toString(this);
	}
}
