/*
 * Parses AMR narrowband and wideband files into a single audio track. getTracks has readHeader
 * read the magic header and the first frame's header byte once; this fixes frame size, byte rate
 * and duration. It then builds an AmrTrack that reads fixed blocks of five frames. setPosition,
 * getMediaTime and getDuration convert between time and byte offsets using bytesPerSecond and
 * minLocation. They cast tracks[0], so getTracks has to run before them. The track's first read is
 * one byte short, and the header byte that readHeader consumed is put back in front of it.
 */
package com.zalrelix.media.parser.audio;

import com.sun.media.parser.BasicPullParser;
import com.sun.media.parser.BasicTrack;
import com.sun.media.util.SettableTime;

import java.io.IOException;

import javax.media.BadHeaderException;
import javax.media.Buffer;
import javax.media.Duration;
import javax.media.Format;
import javax.media.Time;
import javax.media.Track;
import javax.media.format.AudioFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PullSourceStream;

public class AmrParser extends BasicPullParser {

	/**
	 * Stays unknown until readHeader learns the content length or getDuration sees the track's
	 * end-of-media size.
	 */
	private Time duration = Duration.DURATION_UNKNOWN;
	private Format format = null;
	private Track[] tracks = new Track[1];
	private int numBuffers = 4;
	private int bufferSize;
	private int dataSize;
	/**
	 * Every getMediaTime call reuses and mutates this one object, so all callers share it.
	 */
	private SettableTime mediaTime = new SettableTime(0);

	private int encoding;
	private String encodingString;
	private int sampleRate;
	private int samplesPerBlock;
	private int bytesPerSecond;
	/**
	 * Starts as the stream position in readHeader and ends as the header length, the byte offset
	 * that media time zero maps to.
	 */
	private long minLocation;
	/**
	 * Content length when known, otherwise Long.MAX_VALUE.
	 */
	private long maxLocation;
	private PullSourceStream stream = null;

	private boolean isAmrNb;
	private boolean isAmrWb;

	/**
	 * Holds the first frame's header byte; readHeader consumes it from the stream and AmrTrack
	 * puts it back at the front of the first buffer.
	 */
	private byte[] frameHeader;
	/**
	 * After readHeader, bits 3 to 6 of that byte, a value from 0 to 15 used to index the frame
	 * size tables.
	 */
	private byte frameType;

	private int frameSize;

	public static final int AMR_FRAME_BITS[] = new int[] { 95, 103, 118, 134,
			148, 159, 204, 244 };

	/**
	 * Payload bytes per frame, indexed by frame type; wherever a frame's length is needed, one
	 * header byte is added to this.
	 */
	public static final int AMR_FRAME_BYTES[] = new int[] { 12, 13, 15, 17, 19,
			20, 26, 31 };

	public static final int AMR_WB_FRAME_BITS[] = new int[] { 132, 177, 253,
			285, 317, 365, 397, 461, 477 };

	/**
	 * Same role as AMR_FRAME_BYTES for wideband files, with nine types.
	 */
	public static final int AMR_WB_FRAME_BYTES[] = new int[] { 17, 23, 32, 36,
			40, 46, 50, 58, 60 };

	public static final String AUDIO_FORMAT_AMR = "amr";
	public static final String AUDIO_FORMAT_AMR_RTP = "amr/rtp";
	public static final String CONTENT_DESCRIPTOR_AMR_RTP = "amr.rtp";
	private static ContentDescriptor supportedFormat[] = new ContentDescriptor[] { new ContentDescriptor(
			"audio.amr") };
	private static final String AMR_HEADER = "#!AMR\n";
	private static final String AMR_WB_HEADER = "#!AMR-WB\n";

	@Override
	public ContentDescriptor[] getSupportedInputContentDescriptors() {
		return supportedFormat;
	}

	/**
	 * Return an array of Track for this AMR input stream. This method will
	 * always return an array with one element only.
	 */
	public Track[] getTracks() throws IOException, BadHeaderException {
		// Repeat calls return the cached array, so the header is read only once.
		if (tracks[0] != null)
			return tracks;

		stream = (PullSourceStream) streams[0];
		readHeader();
		tracks[0] = new AmrTrack((AudioFormat) format, true, new Time(0),
				numBuffers, bufferSize, minLocation, maxLocation);
		return tracks;
	}

	private boolean isWideBand;// amr-wb
	private boolean isAMR;

	private void readHeader() throws IOException, BadHeaderException {
		minLocation = this.getLocation(stream);

		String strHeader = "";
		int headerSize = 6;
		byte[] fileHeader = new byte[headerSize];
		readBytes(stream, fileHeader, headerSize);

		strHeader += new String(fileHeader);
		// Only the newline's position is checked, not the header text. A newline as the sixth byte
		// means narrowband; otherwise three more bytes are read, and a newline as the ninth means
		// wideband.
		if ('\n' == strHeader.charAt(strHeader.length() - 1)) {
			isAmrNb = true;
		} else {
			int headerExtSize = 3;// 在6的基础上
			headerSize += headerExtSize;
			byte[] headerExt = new byte[headerExtSize];
			readBytes(stream, headerExt, headerExtSize);
			strHeader += new String(headerExt);
			if ('\n' == strHeader.charAt(strHeader.length() - 1)) {
				isAmrWb = true;
			}
		}
		// Read the header byte of the first frame
		frameHeader = new byte[1];
		readBytes(stream, frameHeader, frameHeader.length);
		frameType = frameHeader[0];

		// Warns, without failing, when any of bits 7, 1 or 0 of the frame header byte is set.
		if (0 != (frameType & 0x83)) {
			System.out
					.println("Warning: frame type padding not set to 0;   frameType: "
							+ frameType);
		}
		// Clear padding bits
		frameType >>= 3;
		// The mask keeps only the four type bits, since shifting a byte sign-extends when its top
		// bit is set; for example 0x3C becomes 7 and 0x84 becomes 0.
		frameType &= 0xF;
		// Narrowband accepts types 0 to 7 and wideband 0 to 8; if neither header matched, no range
		// check applies and getFrameSize returns -1.
		if (frameType < 0 || (isAmrNb && AMR_FRAME_BYTES.length - 1 < frameType)
				|| (isAmrWb && AMR_WB_FRAME_BYTES.length - 1 < frameType))
			throw new BadHeaderException("Incorrect AMR frame type "
					+ frameType);

		frameSize = getFrameSize();

		double sampleRate = isAmrWb ? 16000 : (isAmrNb ? 8000 : -1);
		// The frame size in bits counts payload plus header byte, e.g. (12 + 1) * 8 = 104.
		format = new AudioFormat(AUDIO_FORMAT_AMR, sampleRate, 1, 1, -1, -1,
				(frameSize + 1) * 8, -1, Format.byteArray);

		// Each read block holds five frames with their header bytes, e.g. 13 * 5 = 65 bytes for
		// 12-byte frames.
		bufferSize = (frameSize + 1) * 5;
		// For example, 12-byte frames give 650 bytes per second, header bytes included.
		bytesPerSecond = (frameSize + 1) * 50;// 50 frames per second
		long contentLength = stream.getContentLength();
		if (contentLength != -1) {
			// For example, 1306 bytes of narrowband content with 12-byte frames gives (1306 - 6) /
			// 650 = 2 seconds.
			double durationSeconds = (contentLength - headerSize) / (double) bytesPerSecond;
			duration = new Time(durationSeconds);
			maxLocation = contentLength;
		} else {
			maxLocation = Long.MAX_VALUE;
		}
		minLocation = headerSize;
	}

	/**
	 * Converts the requested time into a byte location quantized to a frame
	 * boundary, rounded according to the given rounding mode.
	 */
	public Time setPosition(Time where, int rounding) {
		// When the source cannot seek, nothing moves and the current media time is returned.
		if (!seekable)
			return getMediaTime();

		int blockSize = frameSize + 1;

		long time = where.getNanoseconds();
		if (time < 0)
			time = 0;

		// For example, 2 s at 650 bytes per second gives byte 1300, which is already a multiple of
		// the 13-byte frame.
		double newPosd = time * bytesPerSecond / 1E9;

		// quantize to a blockAlign boundary
		double remainder = newPosd % blockSize;
		long newPos = (long) (newPosd - remainder);
		// Only round-up and round-to-nearest move forward; any other mode truncates to the frame
		// at or before the position. E.g. 2.01 s at 650 bytes per second gives 1306.5, remainder
		// 6.5: round up gives 1313, while round down and round to nearest give 1300, since exactly
		// half does not round up.
		if (remainder > 0) {
			switch (rounding) {
			case 1: // round up
				newPos += blockSize;
				break;
			case 3: // round to nearest
				if (remainder > blockSize / 2.0) {
					newPos += blockSize;
				}
				break;
			default:
				break;
			}
		}
		// Adds the header length, so 1300 becomes 1306 in a narrowband file.
		newPos += minLocation;

		((BasicTrack) tracks[0]).setSeekLocation(newPos);
		if (cacheStream != null) {
			synchronized (this) {
				cacheStream.abortRead();
			}
		}

		// Returns the requested time unchanged, not the frame-aligned time the seek uses.
		return where;
	}

	public Time getMediaTime() {
		long location;
		// A pending seek location other than -1 wins over the stream position, so media time
		// reflects a seek before any data is read from it.
		long seekLocation = ((BasicTrack) tracks[0]).getSeekLocation();
		if (seekLocation != -1) {
			location = seekLocation - minLocation;
		} else {
			location = getLocation(stream) - minLocation;
		}

		// Sometimes, the user can set media time when we haven't read anything
		// yet. In such
		// scenario, the stream's position is 0 and we don't know the actual
		// media time.
		// However, the user may call setMediaTime again and we have to keep
		// track of what the
		// user last asked us to set it to.

		synchronized (mediaTime) {
			// For example, location 1300 at 650 bytes per second sets 2.0 seconds.
			mediaTime.set(((double) location) / bytesPerSecond);
		}
		return mediaTime;
	}

	public Time getDuration() {
		// Computed at most once from the track's size at end of media; stays unknown while that
		// size is not positive.
		if (duration.equals(Duration.DURATION_UNKNOWN)) {
			if (tracks[0] != null) {
				long mediaSizeAtEOM = ((BasicTrack) tracks[0])
						.getMediaSizeAtEOM();
				if (mediaSizeAtEOM > 0) {
					double durationSeconds = mediaSizeAtEOM / (double) bytesPerSecond;
					duration = new Time(durationSeconds);
				}
			}
		}
		return duration;
	}

	public String getName() {
		return "AMR Parser";
	}

	class AmrTrack extends BasicTrack {
		private double sampleRate;
		private float timePerFrame;
		private SettableTime frameToTime = new SettableTime();

		/**
		 * These two flags step readFrame through three states: first read, second read, then plain
		 * reads.
		 */
		private boolean isFirstHeader = true;
		private boolean isSecondHeader = false;

		AmrTrack(AudioFormat format, boolean go, Time startTime, int nbuf,
				int bufSize, long startLocation, long maxLocation) {
			super(AmrParser.this, format, go, AmrParser.this.duration, startTime,
					nbuf, bufSize, AmrParser.this.stream, startLocation, maxLocation);

			format.getSampleRate();
			format.getChannels();
			format.getSampleSizeInBits();

			duration.getNanoseconds();
		}

		AmrTrack(AudioFormat format, boolean go, Time startTime, int nbuf,
				int bufSize) {
			// Defaults to reading from offset 0 with no upper limit.
			this(format, go, startTime, nbuf, bufSize, 0, Long.MAX_VALUE);
		}

		/** BasicTrack keeps its read limits private; the header handling has to move them. */
		private void setBasicTrackField(String name, long value) {
			try {
				// Picks setInt or setLong by the field's declared type; a missing field or refused
				// access becomes an IllegalStateException.
				java.lang.reflect.Field field = BasicTrack.class.getDeclaredField(name);
				field.setAccessible(true);
				if (int.class == field.getType())
					field.setInt(this, (int) value);
				else
					field.setLong(this, value);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void readFrame(Buffer buffer) {
			if (isFirstHeader) {
				// The first read takes one byte less than a full block because readHeader already
				// consumed the first frame's header byte; the decrement changes the parser's
				// shared bufferSize.
				AmrParser.this.bufferSize--;
				dataSize = AmrParser.this.bufferSize;
				setBasicTrackField("dataSize", dataSize);
				double sampleRate = AmrParser.this.isAmrWb ? 16000 : (AmrParser.this.isAmrNb ? 8000 : -1);
				// Rebuilds the same format readHeader created.
				AmrParser.this.format = new AudioFormat(AUDIO_FORMAT_AMR, sampleRate, 1, 1,
						-1, -1, (AmrParser.this.frameSize + 1) * 8, -1, Format.byteArray);
			} else if (isSecondHeader) {
				// The second read restores the full block size and recomputes the last start
				// offset at which a whole block still fits, maxLocation - dataSize.
				AmrParser.this.bufferSize++;
				dataSize = AmrParser.this.bufferSize;
				setBasicTrackField("dataSize", dataSize);
				setBasicTrackField("maxStartLocation", AmrParser.this.maxLocation - dataSize);
				isSecondHeader = false;
			}
			super.readFrame(buffer);

			if (isFirstHeader) {
				isFirstHeader = false;
				isSecondHeader = true;

				// 编码没有头部时，连接第一帧的首字节
				byte[] data = (byte[]) buffer.getData();
				// Prepending the saved byte makes the first buffer a full block again, e.g. 64
				// read bytes plus 1 gives 65 for 12-byte frames.
				byte[] newData = new byte[data.length + 1];
				System.arraycopy(data, 0, newData, 1, data.length);
				newData[0] = AmrParser.this.frameHeader[0];

				buffer.setData(newData);
				buffer.setLength(buffer.getLength() + 1);
			}
		}
	}

	private int getFrameSize() {
		// Returns -1 when neither header type was detected.
		if (isAmrNb)
			return AMR_FRAME_BYTES[frameType];
		else if (isAmrWb)
			return AMR_WB_FRAME_BYTES[frameType];
		else
			return -1;
	}
}
