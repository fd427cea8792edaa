/*
 * Adapts one capture stream to JMF's push-buffer source interface. connect builds a
 * DShowSourceStream from the locator and commits its first supported format, start and stop switch
 * capture on and off, and disconnect closes the stream and drops it. The stream field is the only
 * state. While it is null, every query returns an empty array or null, so getStreams, the controls
 * and the device info show nothing until connect has run.
 */
package com.zalrelix.media.protocol.dshow;

import java.io.IOException;

import javax.media.CaptureDeviceInfo;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

/**
 * JMF data source for dshow://deviceNo[/inputNo] locators. JMF finds it through the
 * com.zalrelix protocol prefix; the device must be registered with CaptureDeviceManager.
 */
public class DataSource extends PushBufferDataSource implements CaptureDevice {

    /**
     * Set by connect and cleared by disconnect; null means not connected.
     */
    private DShowSourceStream stream = null;

    /**
     * Opens the device and commits its first format, so the stream has a format before start.
     */
    public void connect() throws IOException {
        // A second connect while connected keeps the open stream and its current format.
        if (stream == null) {
            try {
                stream = new DShowSourceStream(getLocator());
            } catch (Error e) {
                // The constructor can fail with an Error; wrapping it keeps connect's declared
                // IOException and leaves stream null, so a later connect can retry.
                throw new IOException(e.getMessage(), e);
            }
            stream.setFormat(stream.getSupportedFormats()[0]);
        }
    }

    public void disconnect() {
        if (stream != null) {
            // The stream is closed before the reference is dropped, so a later connect opens a
            // fresh stream.
            stream.close();
            stream = null;
        }
    }

    public void start() throws IOException {
        if (stream == null)
            throw new IOException("Not connected");
        stream.start(true);
    }

    public void stop() throws IOException {
        // Stop uses the same stream method as start with false; on an unconnected source it does
        // nothing instead of throwing.
        if (stream != null)
            stream.start(false);
    }

    public String getContentType() {
        return ContentDescriptor.RAW;
    }

    public PushBufferStream[] getStreams() {
        // While connected this is a one-element array; the source never exposes more than one
        // stream.
        return stream == null ? new PushBufferStream[0] : new PushBufferStream[] { stream };
    }

    public CaptureDeviceInfo getCaptureDeviceInfo() {
        return stream == null ? null : stream.getCaptureDeviceInfo();
    }

    public FormatControl[] getFormatControls() {
        return stream == null ? new FormatControl[0] : stream.getFormatControls();
    }

    public Object[] getControls() {
        return stream == null ? new Object[0] : stream.getControls();
    }

    public Object getControl(String controlType) {
        return stream == null ? null : stream.getControl(controlType);
    }

    public Time getDuration() {
        return DURATION_UNKNOWN;
    }
}
