package com.zalrelix.media.control;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.junit.Test;

public class SoundActivityControlTest {

	private static final AudioFormat FORMAT = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1,
			AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);

	/** 20 ms of a 440 Hz sine, 16-bit signed little endian. */
	private static Buffer sine(int amplitude, int frameNo) {
		byte[] data = new byte[320];
		for (int i = 0; i < 160; i++) {
			int sample = (int) (amplitude * Math.sin(2 * Math.PI * 440 * (frameNo * 160 + i) / 8000.0));
			data[2 * i] = (byte) sample;
			data[2 * i + 1] = (byte) (sample >> 8);
		}
		Buffer buffer = new Buffer();
		buffer.setData(data);
		buffer.setLength(data.length);
		buffer.setFormat(FORMAT);
		return buffer;
	}

	/** Feeds one second (50 buffers) of silence, then one second with the given amplitude. */
	private static List<Boolean> events(int amplitude) {
		final List<Boolean> events = new ArrayList<Boolean>();
		SoundActivityControl control = new SoundActivityControl(events::add);
		for (int i = 0; i < 100; i++) {
			control.processData(sine(i < 50 ? 0 : amplitude, i));
		}
		return events;
	}

	@Test
	public void firesOnLoudInputOnly() {
		assertEquals("[true]", events(20000).toString());
		assertEquals("[]", events(0).toString());
	}
}
