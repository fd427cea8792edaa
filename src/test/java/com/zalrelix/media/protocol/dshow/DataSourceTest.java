package com.zalrelix.media.protocol.dshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import javax.media.Buffer;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.control.ICrossbarControl;
import javax.media.control.ITunerInputControl;
import javax.media.format.RGBFormat;
import javax.media.protocol.DataSource;

import org.junit.Test;

/**
 * dshow:// capture on the jmdshow stand-in (on java.library.path), under a display.
 */
public class DataSourceTest {

	@Test
	public void processorDeliversMovingFrames() throws Exception {
		// Three frames, so that the first and third can be compared.
		List<Buffer> frames = CaptureFrames.read(null, 3);
		assertEquals(3, frames.size());
		RGBFormat format = (RGBFormat) frames.get(0).getFormat();
		assertEquals(320, format.getSize().width);
		assertEquals(240, format.getSize().height);
		// 3 bytes per pixel: 320 * 240 * 3 = 230400.
		assertEquals(320 * 240 * 3, frames.get(0).getLength());
		// Copies just getLength bytes, since the data array may be longer than the frame.
		byte[] first = Arrays.copyOf((byte[]) frames.get(0).getData(), frames.get(0).getLength());
		byte[] last = Arrays.copyOf((byte[]) frames.get(2).getData(), frames.get(2).getLength());
		// Differing frames show the source delivers changing video, not one repeated still.
		assertFalse(Arrays.equals(first, last));
	}

	@Test
	public void locatorInputIsRoutedAndTunerInputReachesTheDevice() throws Exception {
		CaptureFrames.createProcessor().close();
		// dshow://0/1 captures crossbar input 1: opening it routes that input to the output
		DataSource source = Manager.createDataSource(new MediaLocator("dshow://0/1"));
		try {
			ICrossbarControl crossbar = (ICrossbarControl) source.getControl(ICrossbarControl.class.getName());
			// update() reads the pins back from the device
			((DShowSourceStream.CrossbarAdapter) crossbar).update();
			// Output pin 0 routed to input 1 matches the /1 in the locator.
			assertEquals(1, crossbar.getPinInfo(0, false).routedToPinNo);

			ITunerInputControl tuner = (ITunerInputControl) source.getControl(ITunerInputControl.class.getName());
			assertEquals(1, tuner.getInputCount());
			assertEquals(1, tuner.setInputType(0, 1));
			((DShowSourceStream.TunerInputAdapter) tuner).update();
			// Read after update(), so the type checked is the one held by the device.
			assertEquals(1, tuner.getInputType(0));
		} finally {
			// Disconnecting in finally releases the device even when an assertion fails.
			source.disconnect();
		}
	}
}
