package com.zalrelix.media.protocol.dshow;

import com.zalrelix.dev.JMFLogger;
import com.sun.media.BasicPlugIn;
import com.sun.media.vfw.BitMapInfo;

import java.awt.Component;
import java.io.IOException;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Control;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Owned;
import javax.media.SystemTimeBase;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

/** 
 * Push buffer stream delivering video frames from a DirectShow capture device.
 */
public class DShowSourceStream implements PushBufferStream, FormatControl, Runnable, Owned {

    /**
     * Prefix joined with deviceNo and, when set, "/" plus inputNo to build the locator string
     * matched in getCaptureDeviceInfo.
     */
    public static String DSHOW_PROTOCOL = "dshow://";
    protected CaptureDeviceInfo cdi = null;
    protected FormatControl[] formatControls = null;
    protected ContentDescriptor cd = new ContentDescriptor(ContentDescriptor.RAW);
    protected int maxDataLength;
    protected byte data[];
    protected int deviceNo = 0;
    /**
     * -1 means no crossbar routing in the constructor and no input suffix in the device locator.
     */
    protected int inputNo = -1;
    protected int seqNo = 0;
    /**
     * Format applied to the device and stamped on every buffer read produces; start(true) refuses
     * to run while it is null.
     */
    protected VideoFormat currentFormat = null;
    /**
     * Pending request not yet pushed to the device; handleFormatChange consumes it and resets it
     * to null.
     */
    protected VideoFormat requestedFormat = null;
    protected boolean started = false;
    protected Thread thread; // read thread
    protected float defFrameRate = 30f;
    /**
     * 1000 / 30 = 33.33, truncated to 33 ms of sleep after each transfer.
     */
    protected long frameTime = (long)(1000f / defFrameRate); // ms
    protected BufferTransferHandler transferHandler;
    /**
     * Built lazily by getControls; start only reads a thread priority from index 1 if this array
     * already exists.
     */
    protected Control[] controls = null;
    protected DShowCapture capture;    
    SystemTimeBase systemTimeBase = new SystemTimeBase();
   
    /**
     * parseLocator must run first because it sets deviceNo and inputNo, which getCaptureDeviceInfo
     * uses to build the locator it looks for. Any failure opening or routing the device is
     * rethrown as a plain Error without the original cause.
     */
    public DShowSourceStream(MediaLocator locator) {
        VideoFormat locatorFormat = parseLocator(locator);
        if (getCaptureDeviceInfo() == null)
            throw new Error("No such capture device!");
        
        // Assumes the matched device reports at least one format; the first one becomes the
        // pending request and reaches the device on the first setFormat or start(true).
        requestedFormat = (VideoFormat) getSupportedFormats()[0];
                
        if (locatorFormat != null){            
            requestedFormat = (VideoFormat)locatorFormat.intersects(requestedFormat);
        }

        try {
            capture = new DShowCapture();
          
            if (!capture.open(deviceNo))
                throw new Throwable("SHIT");

            // Routes the chosen input to the first crossbar output pin that accepts it; if no
            // output accepts it, the constructor carries on without routing.
            if (inputNo > -1) {
                int outCount = capture.getCrossbarOutputPinCount();
                for (int i = 0; i < outCount; i++) {
                    if (capture.canRouteTo(inputNo, i)) {
                        capture.route(inputNo, i);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            throw new Error("Couldn't initialize capture device");
        }        
    }
    
    public CaptureDeviceInfo getCaptureDeviceInfo() {
        if (cdi == null) {
            String url = DSHOW_PROTOCOL + deviceNo;
            if (inputNo > -1)
                url += "/" + inputNo;
            Vector cdiList = CaptureDeviceManager.getDeviceList(new VideoFormat(null));
            if ((cdiList != null) && (cdiList.size() > 0)) {
                for (int i = 0; i < cdiList.size(); i++) {
                    CaptureDeviceInfo tempCDI = (CaptureDeviceInfo) cdiList.elementAt(i);
                    if (tempCDI.getLocator().toString().equalsIgnoreCase(url)) {
                        cdi = tempCDI;
                        break;
                    }
                }
            }
        }
        return cdi;
    }
    
    public FormatControl[] getFormatControls() {
        if (formatControls == null){
            formatControls = new FormatControl[1];
            formatControls[0] = this;
        }
        return formatControls;
    }
    
    /**
     * Leading slashes are stripped down to at most one character, then the text splits at the
     * first remaining slash. Example: remainder "//1/3" becomes "1/3", giving deviceNo 1 and
     * inputNo 3, while "2" gives deviceNo 2 only. A non-numeric part throws NumberFormatException
     * out of the constructor.
     */
    protected VideoFormat parseLocator(MediaLocator loc) {
        String remainder = loc.getRemainder();
        if ((remainder != null) && (remainder.length() > 0)) {
            while (remainder.length() > 1 && remainder.charAt(0) == '/')
                remainder = remainder.substring(1);

            int off = remainder.indexOf('/');
            if (off == -1) {
                if (remainder.length() > 0)
                    deviceNo = Integer.parseInt(remainder);
            } else {
                deviceNo = Integer.parseInt(remainder.substring(0, off));
                remainder = remainder.substring(off + 1);
                if (remainder.length() > 0)
                    inputNo = Integer.parseInt(remainder);
            }

        }
        return null;
    }
    
    public Format[] getSupportedFormats() {
        if (cdi == null)
            cdi = getCaptureDeviceInfo();

        if (cdi == null)
            return new Format[0];
        else
            return cdi.getFormats();
    }
    
    /**
     * An unsupported format returns null and leaves any pending request untouched. While stopped,
     * the result is whatever handleFormatChange returns, null if the device refuses; while
     * running, the request is returned as success before it reaches the device.
     */
    public Format setFormat(Format inf) {
        if (BasicPlugIn.matches(inf, getSupportedFormats()) == null)
            return null;
        requestedFormat = (VideoFormat) inf;
        // if we're not started yet commit to the new format immediately
        if ( false == started )
            return handleFormatChange();
        // return requested format for success
        return requestedFormat;
    }
    
    /**
     * requestedFormat is cleared before the device call, so a format the device refuses is not
     * retried on the next start and currentFormat keeps its previous value.
     */
    protected Format handleFormatChange() {
        VideoFormat inf = requestedFormat;
        requestedFormat = null;

        BitMapInfo b = new BitMapInfo(inf);

        //Push the request into the capture manager immediately.
        if (!capture.setFormat(b, inf.getFrameRate()))
            return null;
        
        // set this attribute to non-null to indicate that we're accepting the new format
        currentFormat = inf; 
        return currentFormat;
    }
    
    public void setEnabled(boolean value) {
    }

    public boolean isEnabled() {
        return true;
    }
    
    public Component getControlComponent(){
        return null;
    }

    public Object getOwner() {
        return this;
    }
    
    public ContentDescriptor getContentDescriptor() {
        return cd;
    }
    
    /**
     * Content length of live capture is always LENGTH_UNKNOWN.
     */
    public long getContentLength() {
        return LENGTH_UNKNOWN;
    }
    
    public boolean endOfStream() {
        return false;
    }
    
    public Format getFormat() {
        return currentFormat;
    }
    
    /**
     * Runs under the stream lock so start and close cannot change the capture state mid-read.
     * Buffer length is the frame size, or negative when no frame came; a zero or negative size
     * marks the buffer discarded, though it still gets a sequence number and a timestamp.
     */
    public void read(Buffer buffer) throws IOException {
        synchronized (this) {
            // not capturing: discard this read
            if ( !started ) { 
                if (DShowCapture.toTRACE)
                    JMFLogger.getLogger().traceInfo(JMFLogger.Loc.DSHOW_CAPTURE, "Ignoring read request while capture is stopped");
                buffer.setFlags(Buffer.FLAG_DISCARD);
                return;
            }
            
            maxDataLength = currentFormat.getMaxDataLength();
            Object outdata = buffer.getData();
            // The caller's array is reused when it is a byte[] at least as long as the format's
            // maximum frame size; otherwise a new one is attached to the buffer.
            if (!(outdata instanceof byte[]) || (((byte[]) outdata).length < maxDataLength)) {
                outdata = new byte[maxDataLength];
                buffer.setData(outdata);
            }
                                
            int size = -1;
            int count = 0;
            // A negative result means no frame yet; with count checked after each failed read this
            // makes at most 21 reads and 20 sleeps of 10 ms. The lock is held throughout, so
            // start(false) can block for that long.
            while (((size = capture.readNextFrame((byte[]) outdata)) < 0) &&
                (count++ < 20)) { // about 200 ms max
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie){
                    ie.printStackTrace();
                }
            }                    
            buffer.setOffset(0);
            buffer.setLength(size);
            buffer.setHeader(null);
            buffer.setFormat(currentFormat);
            buffer.setSequenceNumber(seqNo++);
            if (size > 0) {
                buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_SYSTEM_TIME | Buffer.FLAG_LIVE_DATA);
            } else {
                buffer.setFlags(Buffer.FLAG_DISCARD);
            }
            buffer.setTimeStamp(systemTimeBase.getNanoseconds());
        }
    }
    
    /**
     * notifyAll wakes the capture thread from its timed wait so transfers begin without waiting
     * out the 100 ms timeout.
     */
    public void setTransferHandler(BufferTransferHandler transferHandler) {
        synchronized (this) {
            this.transferHandler = transferHandler;
            notifyAll(); // just in case thread waiting
        }
    }
    
    /**
     * Calling with the current state does nothing. On start, a pending format is applied first; if
     * there is still no format, the flag is reset before throwing so the stream stays stopped.
     * Stopping only halts the device: the thread is not joined and exits once it sees started is
     * false.
     */
    void start(boolean started) {
        synchronized (this) {
            if (this.started == started)
                return;
            
            this.started = started;
            if (started) {
                // handle any requested format
                if ( requestedFormat != null ) 
                    handleFormatChange();

                // Can't start capture if we don't have a format
                if ( currentFormat == null ) {
                    this.started = false;
                    throw new IllegalStateException( "Starting dshow capture with null format" );
                }

                // A new thread is made on every start; an older thread that is still running sees
                // it is no longer the stream's thread and leaves its loop.
                thread = new Thread(this);
                thread.setName("JMF DShow capture thread");
                
                // examine & adjust thread priority
                if (controls != null && controls.length > 1 && controls[1] instanceof ThreadPriorityAdapter){
                    ThreadPriorityAdapter threadPriorityAdapter = (ThreadPriorityAdapter) controls[1];
                    thread.setPriority(threadPriorityAdapter.getThreadPriority());
                }
                // The device is started before the thread so the first transfer finds capture
                // running.
                capture.start();
                thread.start();
            }
            else {
                capture.stop();
            }
            // Wakes a capture thread waiting for a handler so it rechecks started at once.
            notifyAll();
        }
    }
    
    /**
     * Stops capture through start(false) before closing, which is possible because the lock is
     * re-entrant; capture is then null, which the adapters check before touching the device.
     */
    synchronized void close() {
        if (capture != null) {
            if ( started )
                start(false);
            capture.close();
            capture = null;
        }
    }
    
    // thread runs only if started && transferHandler != null
    public void run() {
        // The loop ends when capture stops or a newer start has replaced this thread.
        while (started && thread == Thread.currentThread()) {
            BufferTransferHandler handler;
            // hold here until we're transferrable
            synchronized (this) {
                while ((transferHandler == null) && started) {
                    try {
                        // Timed wait so the loop still sees started turn false even without a
                        // notify.
                        wait(100);
                    } catch (InterruptedException ie){
                        ie.printStackTrace();
                    }
                }
                handler = transferHandler;
            }
            
            // transferData is called outside the lock so start, close and setTransferHandler are
            // not blocked during delivery. The sleep follows each transfer, so the cycle is
            // transfer time plus 33 ms rather than a fixed rate.
            if (started && handler != null && thread == Thread.currentThread()) { // cover case once started was set false after we passed sync block above
                handler.transferData(this);
                
                try {
                    Thread.sleep(frameTime);
                } catch (InterruptedException ise){
                    ise.printStackTrace();
                }
            }
        } // while started
    }
    
    /**
     * Order is fixed: start expects the priority adapter at index 1. The crossbar and tuner
     * adapters query the device while being built, so this must first be called before close.
     */
    public Object[] getControls() {
        if (controls == null) {
            controls = new Control[4];
            controls[0] = this;
            controls[1] = new DShowSourceStream.ThreadPriorityAdapter(this); 
            controls[2] = new DShowSourceStream.CrossbarAdapter(); 
            controls[3] = new DShowSourceStream.TunerInputAdapter(); 
        }
        return controls;
    }
    
    /**
     * The type name is loaded with Class.forName and the first control that is an instance of it
     * is returned. Asking for FormatControl yields this stream; an unknown class name gives null.
     */
    public Object getControl(String controlType) {
        try {
            Class cls = Class.forName(controlType);
            Object cs[] = getControls();
            for (int i = 0; i < cs.length; i++) {
                if (cls.isInstance(cs[i]))
                    return cs[i];
            }
            return null;
    
        } catch (Exception e) { // no such controlType or such control
            return null;
        }
    }
    
    /**
     * Applies a new priority to the capture thread at once if one exists; otherwise start reads
     * the stored value from this adapter when it creates the thread.
     */
    class ThreadPriorityAdapter extends com.sun.media.controls.ThreadPriorityAdapter {
        DShowSourceStream owner;
        
        ThreadPriorityAdapter(DShowSourceStream dshowSS) {
            this.owner = dshowSS;
        }
        
        public String getName() {
            return "Video capture priority";
        }
        
        public void setThreadPriority(int priority) {
            super.setThreadPriority(priority);
            if (owner.thread != null){
                owner.thread.setPriority(value);
            }
        }
    }
    
    /**
     * Mirrors the device's tuner input number and input type, reading them again in update and
     * writing changes back to the device when the adapter is settable.
     */
    class TunerInputAdapter extends com.sun.media.controls.TunerInputAdapter {
        TunerInputAdapter() {
            super(capture.getTunerInputCount());
            update();
        }
        
        public void update() {
            if (capture != null) {
                super.setInputNo(capture.getTunerInputNo());
            }
            if (capture != null) {
                // inputNo here is the field inherited by the adapter, which shadows the stream's
                // own inputNo, so the type is read for the input number set on the line above.
                super.setInputType(inputNo, capture.getTunerInputType(inputNo));
            }
        }
    
        public int setInputNo(int inputNo) {
            super.setInputNo(inputNo);
            if (settable && (capture != null)){
                capture.setTunerInputNo(this.inputNo);
            }
            // Returns the adapter's stored input number rather than the argument.
            return this.inputNo;
        }
        
        public int setInputType(int inputNo, int inputType) {
            inputType = super.setInputType(inputNo, inputType);
            if (settable && capture != null){
                capture.setTunerInputType(inputNo, inputType);
            }
            return inputType;
        }
    
        public java.awt.Component getControlComponent() {
            update();
            return super.getControlComponent();
        }    
    } 
    
    /**
     * Mirrors the device crossbar: sized by its input and output pin counts, with update handing
     * each of the adapter's pin info objects to the device in turn.
     */
    class CrossbarAdapter extends com.sun.media.controls.CrossbarAdapter {

        public CrossbarAdapter() {
            super(capture.getCrossbarInputPinCount(), capture.getCrossbarOutputPinCount());
            update();
        }
        
        public void update() {
            if (capture != null) {
                for (int i = 0; i < inputCount; i++) {
                    capture.getCrossbarPinInfo(i, true, super.getPinInfo(i, true));
                }
                for (int j = 0; j < outputCount; j++) {
                    capture.getCrossbarPinInfo(j, false, super.getPinInfo(j, false));
                }
            }
        }
    
        public boolean canRouteTo(int inputPin, int outputPin) {
            // A route is allowed only when both the adapter and the device accept it.
            return (capture != null && super.canRouteTo(inputPin, outputPin)) && capture.canRouteTo(inputPin, outputPin);
        }
    
        public boolean route(int inputPin, int outputPin) {
            // The device is routed before the adapter records the route, so the adapter never
            // records a route the device refused.
            return canRouteTo(inputPin, outputPin) && capture.route(inputPin, outputPin) && super.route(inputPin, outputPin);
        }
    
        public java.awt.Component getControlComponent() {
            update();
            return super.getControlComponent();
        }    
    }
	
}
