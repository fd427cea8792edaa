package com.zalrelix.media.codec.audio.amr;

import com.sun.media.BasicCodec;
import com.zalrelix.media.parser.audio.AmrParser;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

/**
 * Packetizer from "amr" (AMR or AMR-WB frames as AmrParser reads them from a file, each led by its
 * header byte) to "amr/rtp": the octet-aligned payload of RFC 4867 with one frame per packet, that
 * is a CMR byte (15, no mode request), one table-of-contents entry and the frame data. A frame cut
 * by the end of an input buffer is completed from the next one.
 */
public class AmrPacketizer extends BasicCodec {

	/** Duration of one AMR or AMR-WB frame, and so of one packet. */
	public static final long FRAME_NANOS = 20000000L;

	private static final byte CMR_NO_REQUEST = (byte) 0xF0;
	private static final int SID_FRAME_BYTES = 5;

	private byte[] pending = new byte[0];
	private int pendingLength = 0;
	// true while the current input buffer has already been copied into pending
	private boolean inputHeld = false;
	private boolean wideBand = false;
	private long sequenceNumber = 0;

	public AmrPacketizer() {
		inputFormats = new Format[] { new AudioFormat(AmrParser.AUDIO_FORMAT_AMR, Format.NOT_SPECIFIED,
				Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED,
				Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray) };
		outputFormats = new Format[] { new RtpFormat(Format.NOT_SPECIFIED) };
	}

	public String getName() {
		return "AMR RTP Packetizer";
	}

	public Format[] getSupportedOutputFormats(Format input) {
		if (null == input)
			return outputFormats;
		if (null == matches(input, inputFormats))
			return new Format[0];
		return new Format[] { new RtpFormat(((AudioFormat) input).getSampleRate()) };
	}

	public Format setInputFormat(Format format) {
		wideBand = ((AudioFormat) format).getSampleRate() == 16000;
		return super.setInputFormat(format);
	}

	public void reset() {
		pendingLength = 0;
		inputHeld = false;
	}

	public int process(Buffer in, Buffer out) {
		if (isEOM(in)) {
			reset();
			propagateEOM(out);
			return BUFFER_PROCESSED_OK;
		}
		if (in.isDiscard()) {
			out.setDiscard(true);
			return BUFFER_PROCESSED_OK;
		}
		if (!inputHeld)
			append((byte[]) in.getData(), in.getOffset(), in.getLength());
		if (!hasFrame()) {
			inputHeld = false;
			return OUTPUT_BUFFER_NOT_FILLED;
		}
		int size = 1 + frameBytes(pending[0]);
		byte[] data = validateByteArraySize(out, size + 1);
		data[0] = CMR_NO_REQUEST;
		// the header byte of the file format is the TOC entry with F = 0 (last entry), FT and Q
		data[1] = (byte) (pending[0] & 0x7C);
		System.arraycopy(pending, 1, data, 2, size - 1);
		pendingLength -= size;
		System.arraycopy(pending, size, pending, 0, pendingLength);
		updateOutput(out, outputFormat, size + 1, 0);
		out.setSequenceNumber(sequenceNumber++);

		inputHeld = hasFrame();
		return inputHeld ? BUFFER_PROCESSED_OK | INPUT_BUFFER_NOT_CONSUMED : BUFFER_PROCESSED_OK;
	}

	private void append(byte[] data, int offset, int length) {
		if (pending.length < pendingLength + length) {
			byte[] larger = new byte[pendingLength + length];
			System.arraycopy(pending, 0, larger, 0, pendingLength);
			pending = larger;
		}
		System.arraycopy(data, offset, pending, pendingLength, length);
		pendingLength += length;
	}

	private boolean hasFrame() {
		return pendingLength > 0 && pendingLength >= 1 + frameBytes(pending[0]);
	}

	/** Size of the frame data after the header byte, from the frame type in bits 3-6. */
	private int frameBytes(byte header) {
		int type = (header >> 3) & 0x0F;
		int[] speech = wideBand ? AmrParser.AMR_WB_FRAME_BYTES : AmrParser.AMR_FRAME_BYTES;
		if (type < speech.length)
			return speech[type];
		// the type after the speech types is the comfort noise frame; the others carry no data
		return type == speech.length ? SID_FRAME_BYTES : 0;
	}

	/**
	 * The "amr/rtp" format. JMF's RTP sender takes the RTP timestamp and its send pacing from
	 * computeDuration of each packet's length; every packet here holds one 20 ms frame.
	 */
	public static class RtpFormat extends AudioFormat {

		public RtpFormat(double sampleRate) {
			super(AmrParser.AUDIO_FORMAT_AMR_RTP, sampleRate, NOT_SPECIFIED, 1, NOT_SPECIFIED,
					NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED, Format.byteArray);
		}

		public long computeDuration(long length) {
			return length > 0 ? FRAME_NANOS : 0;
		}

		public Object clone() {
			RtpFormat f = new RtpFormat(sampleRate);
			f.copy(this);
			return f;
		}
	}
}
