package com.zalrelix.media.control;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.junit.Test;

public class SoundActivityControlTest {

	private static final AudioFormat FORMAT = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1,
			AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);

	/**
	 * Feeds 4 s in 20 ms buffers (16-bit signed little endian), sample n given by the signal, to a
	 * control with a 5% threshold; returns the events.
	 */
	private static List<Boolean> events(IntUnaryOperator signal) {
		return events(signal, 160, 200);
	}

	/** As events(signal), in the given number of buffers of the given number of samples. */
	private static List<Boolean> events(IntUnaryOperator signal, int samples, int buffers) {
		final List<Boolean> events = new ArrayList<Boolean>();
		SoundActivityControl control = new SoundActivityControl(5, -1, -1);
		control.registerListener(events::add);
		for (int frame = 0; frame < buffers; frame++) {
			byte[] data = new byte[2 * samples];
			for (int i = 0; i < samples; i++) {
				int sample = signal.applyAsInt(frame * samples + i);
				data[2 * i] = (byte) sample;
				data[2 * i + 1] = (byte) (sample >> 8);
			}
			Buffer buffer = new Buffer();
			buffer.setData(data);
			buffer.setLength(data.length);
			buffer.setFormat(FORMAT);
			control.processData(buffer);
		}
		return events;
	}

	private static int tone(int amplitude, int n) {
		return (int) (amplitude * Math.sin(2 * Math.PI * 440 * n / 8000.0));
	}

	@Test
	public void firesOnLouderSoundOnly() {
		// silence for 1 s, then a loud tone
		assertEquals("[true]", events(n -> n < 8000 ? 0 : tone(20000, n)).toString());
		assertEquals("[]", events(n -> 0).toString());
		// a steady hiss
		final Random random = new Random(1);
		assertEquals("[]", events(n -> (int) (3000 * random.nextGaussian())).toString());
		// a steady tone whose DC offset moves after 1 s
		assertEquals("[]", events(n -> (n < 8000 ? 0 : 3000) + tone(5000, n)).toString());
	}

	@Test
	public void buffersLongerThanTheWindowAreAnalysed() {
		// 2 s buffers against the 1 s window: silence, then a loud tone
		assertEquals("[true]", events(n -> n < 16000 ? 0 : tone(20000, n), 16000, 4).toString());
	}
}
