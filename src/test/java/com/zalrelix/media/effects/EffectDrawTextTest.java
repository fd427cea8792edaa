package com.zalrelix.media.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.media.protocol.dshow.CaptureFrames;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.List;

import javax.media.Buffer;
import javax.media.Codec;

import org.junit.Test;

/**
 * Text drawn on the frames of dshow://0 (jmdshow stand-in on java.library.path, display needed).
 */
public class EffectDrawTextTest {

	/** Pure red pixels; the stand-in's pattern has blue above 0 except in its first two columns. */
	private static int countRed(Buffer frame) {
		byte[] data = (byte[]) frame.getData();
		int count = 0;
		for (int i = frame.getOffset(); i < frame.getOffset() + frame.getLength(); i += 3) {
			if ((i / 3) % 320 >= 2 && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == (byte) 255) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void drawsTextOnCapturedFrames() throws Exception {
		assertEquals(0, countRed(CaptureFrames.read(null, 1).get(0)));

		EffectDrawText effect = new EffectDrawText("CAPTURE", new Font(Font.SANS_SERIF, Font.BOLD, 20),
				Color.RED, new Point(20, 40));
		List<Buffer> frames = CaptureFrames.read(new Codec[] { effect }, 1);
		assertEquals(1, frames.size());
		assertTrue(countRed(frames.get(0)) > 100);
	}
}
