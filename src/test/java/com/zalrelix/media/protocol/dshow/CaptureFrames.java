package com.zalrelix.media.protocol.dshow;

import static org.junit.Assert.assertTrue;

import allero.util.JMFInitHelper;

import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Controller;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

/**
 * Test helper: detects the stand-in camera and reads frames from a JMF Processor on dshow://0.
 */
public final class CaptureFrames {

	/** Detects the devices (registering the dshow:// protocol) and creates a Processor on dshow://0. */
	public static Processor createProcessor() throws Exception {
		// A false detection result fails here, not later at createProcessor.
		assertTrue(JMFInitHelper.detect(null, 20000));
		return Manager.createProcessor(new MediaLocator("dshow://0"));
	}

	public static void waitForState(Controller controller, int state) throws InterruptedException {
		// Polls every 20 ms up to 500 times (about 10 s); controller states are ordered ints, so
		// any later state also satisfies >=.
		for (int i = 0; i < 500 && controller.getState() < state; i++) {
			Thread.sleep(20);
		}
		assertTrue("state " + controller.getState(), controller.getState() >= state);
	}

	/** Returns count frames of the raw processor output, with chain (if not null) on the video track. */
	public static List<Buffer> read(Codec[] chain, int count) throws Exception {
		Processor processor = createProcessor();
		processor.configure();
		waitForState(processor, Processor.Configured);
		if (chain != null) {
			// Must come after configure and before realize; track 0 is taken to be the video
			// track.
			processor.getTrackControls()[0].setCodecChain(chain);
		}
		// RAW output delivers the processed buffers through getDataOutput instead of to a
		// renderer.
		processor.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW));
		processor.realize();
		waitForState(processor, Controller.Realized);
		final List<Buffer> frames = new ArrayList<Buffer>();
		PushBufferStream stream = ((PushBufferDataSource) processor.getDataOutput()).getStreams()[0];
		// Runs once per push from the stream; a read failure drops that push only.
		stream.setTransferHandler(s -> {
			Buffer buffer = new Buffer();
			try {
				s.read(buffer);
			} catch (java.io.IOException e) {
				return;
			}
			synchronized (frames) {
				// Discarded or empty buffers are skipped and any beyond count are ignored; each
				// push reads into a new Buffer, so stored frames are not overwritten.
				if (!buffer.isDiscard() && buffer.getLength() > 0 && frames.size() < count) {
					frames.add(buffer);
					frames.notifyAll();
				}
			}
		});
		processor.start();
		processor.getDataOutput().start();
		try {
			synchronized (frames) {
				long end = System.currentTimeMillis() + 10000;
				// Waits at most 10 s, waking on notifyAll or every 100 ms; on timeout the list can
				// hold fewer than count frames, which callers assert.
				while (frames.size() < count && System.currentTimeMillis() < end) {
					frames.wait(100);
				}
			}
		} finally {
			// Closing in finally stops capture even if the wait is interrupted.
			processor.close();
		}
		return frames;
	}
}
