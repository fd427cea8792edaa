package com.zalrelix.media.renderer.video;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrelix.media.protocol.dshow.CaptureFrames;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.media.Controller;
import javax.media.Processor;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * dshow://0 frames (jmdshow stand-in on java.library.path) shown by SwingRenderer in a window.
 */
public class SwingRendererTest {

	@Test
	public void showsCapturedFramesInAWindow() throws Exception {
		SwingRenderer renderer = new SwingRenderer();
		Processor processor = CaptureFrames.createProcessor();
		JFrame frame = new JFrame("capture");
		try {
			processor.configure();
			CaptureFrames.waitForState(processor, Processor.Configured);
			processor.getTrackControls()[0].setRenderer(renderer);
			// A null content descriptor makes the processor render its tracks like a player, with
			// no data output.
			processor.setContentDescriptor(null);
			processor.realize();
			CaptureFrames.waitForState(processor, Controller.Realized);
			Component video = processor.getVisualComponent();
			// The visual component must be the renderer's own, which proves the custom renderer
			// was used.
			assertSame(renderer.getComponent(), video);
			// Swing work runs on the event thread; invokeAndWait blocks, so the window is shown
			// before the processor starts.
			SwingUtilities.invokeAndWait(() -> {
				frame.add(video);
				frame.pack();
				frame.setVisible(true);
			});
			processor.start();

			// The stand-in's red stripes (red 255, blue below 100 on the left half) must reach the screen.
			Robot robot = new Robot();
			int stripes = 0;
			// Samples the screen up to 50 times, 100 ms apart, and stops once 100 stripe pixels
			// are seen.
			for (int i = 0; i < 50 && stripes < 100; i++) {
				Thread.sleep(100);
				robot.waitForIdle();
				Point at = video.getLocationOnScreen();
				// 160 x 240 covers the left half of the 320 x 240 video.
				BufferedImage shot = robot.createScreenCapture(new Rectangle(at.x, at.y, 160, 240));
				stripes = 0;
				for (int y = 0; y < shot.getHeight(); y++) {
					for (int x = 0; x < shot.getWidth(); x++) {
						int rgb = shot.getRGB(x, y);
						// Bits 16-23 of the ARGB int are red and bits 0-7 are blue.
						if ((rgb >> 16 & 0xFF) == 255 && (rgb & 0xFF) < 100) {
							stripes++;
						}
					}
				}
			}
			assertTrue("stripe pixels on screen: " + stripes, stripes >= 100);
		} finally {
			processor.close();
			// Disposal runs on the event thread after close, so the window is released even on
			// failure.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
