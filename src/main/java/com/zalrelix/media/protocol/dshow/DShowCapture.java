/*
 * Wraps a native DirectShow capture library, loaded once at class initialization, behind Java
 * methods that add optional tracing. The constructor initializes the native side, and close shuts
 * the device and the native side down together under the object's lock. Besides listing, opening,
 * format selection and frame reading, it turns packed native results into Java values. Format
 * records become BitMapInfo objects, one packed crossbar pin count becomes separate input and
 * output counts, and numeric pin type ids become names.
 */
package com.zalrelix.media.protocol.dshow;

import com.zalrelix.dev.JMFLogger;
import com.zalrelix.media.codec.utils.JMFNativeLoadLib;
import com.sun.media.CrossbarPinInfo;
import com.sun.media.vfw.BitMapInfo;

import java.util.List;

public class DShowCapture
{
	/**
	 * Both flags are read once at class load; traceInfo checks toTRACE too, so read tracing shows
	 * only when both are set.
	 */
	static final boolean toTRACE = JMFLogger.getLogger().getTag(
			"TraceDShowCapture", false);
	// per-frame read tracing
	static final boolean toTRACE_READ = JMFLogger.getLogger().getTag(
			"TraceDShowCaptureRead", false);

	private static final String LIB_NAME_DSHOW_CAPTURE = "jmdshow";
	/**
	 * Ints per native format record: fourcc, width, height and bit count.
	 */
	private static final int IMAGE_FORMAT_DWORD_SIZE = 4;
	private static final int VIDEO_TYPES_COUNT = 16;
	/**
	 * Pin type ids at or above this value are audio; getPinType shifts them by
	 * AUDIO_TYPE_IDS_OFFSET, so 0x1000 lands on index 16, AudioTuner.
	 */
	private static final int AUDIO_TYPE_IDS_INDEX = 0x00001000;
	private static final int AUDIO_TYPE_IDS_OFFSET = -0xFF0;
	/**
	 * Indexes 0 to 15 are video pin types and 16 to 25 audio; an id mapping outside 0 to 25 is
	 * reported as Unknown.
	 */
	private final String[] PIN_TYPES = { "Undefined", "VideoTuner",
			"VideoComposite", "VideoSVideo", "VideoRGB", "VideoYRYBY",
			"VideoSerialDigital", "VideoParallelDigital", "VideoSCSI",
			"VideoAUX", "Video1394", "VideoUSB", "VideoDecoder",
			"VideoEncoder", "VideoSCART", "NotUsed", "AudioTuner",
			"AudioLine", "AudioMic", "AudioAESDigital", "AudioSPDIFDigital",
			"AudioSCSI", "AudioAUX", "Audio1394", "AudioUSB", "AudioDecoder" };

	static
	{
		JMFNativeLoadLib.getLoader().updateAndLoadLibrary(LIB_NAME_DSHOW_CAPTURE);
	}

	private native boolean nInitialize();

	private native void nUnInitialize();

	private native int nGetDeviceCount();

	private native String nGetDeviceName(int deviceNo);

	private native boolean nIsDeviceAvailable(int deviceNo);

	private native boolean nOpen(int deviceNo);

	private native void nClose();

	private native boolean nSetFormat(int fourcc, int bitCount, int width,
			int height, float frameRate);

	private native int nGetSupportedFormats(int deviceNo, int[] formatData);

	private native boolean nStart();

	private native boolean nStop();

	private native int nReadNextFrame(byte[] dstArray);

	// Crossbar
	private native int nGetCrossbarPinCount();

	private native boolean nGetCrossbarPinInfo(int pinNo, boolean isInputPin,
			int[] infoArray);

	private native boolean nCanRouteTo(int inputPinNo, int outputPinNo);

	private native boolean nRoute(int inputPinNo, int outputPinNo);

	private native int nGetTunerInputCount();

	private native int nGetTunerInputNo();

	private native boolean nSetTunerInputNo(int inputNo);

	private native int nGetTunerInputType(int inputNo);

	private native boolean nSetTunerInputType(int inputNo, int inputType);

	public DShowCapture()
	{
		traceInfo("Initialize");
		nInitialize();
	}

	public boolean open(int deviceNo)
	{
		traceInfo("Open");
		return nOpen(deviceNo);
	}

	public boolean start()
	{
		traceInfo("Start");
		return nStart();
	}

	public boolean stop()
	{
		traceInfo("Stop");
		return nStop();
	}

	public int readNextFrame(byte[] buffer)
	{
		if (toTRACE_READ)
			traceInfo("Read frame start: " + buffer.length);
		int count = nReadNextFrame(buffer);
		if (toTRACE_READ)
			traceInfo("Read frame end - " + count + " bytes read");
		return count;
	}

	public void close()
	{
		synchronized (this)
		{
			traceInfo("Close");
			nClose();

			traceInfo("Uninitialize");
			nUnInitialize();
		}
	}

	public void getSupportedFormats(int deviceNo, List<BitMapInfo> formats)
	{
		traceInfo("Get supported formats for device " + deviceNo);
		// Works in two passes: a null array asks only for the count, then a second call fills four
		// ints per format. The loop uses the count from the second call.
		int formatsCount = nGetSupportedFormats(deviceNo, null);
		if (formatsCount > 0)
		{
			int[] formatData = new int[formatsCount * IMAGE_FORMAT_DWORD_SIZE];
			formatsCount = nGetSupportedFormats(deviceNo, formatData);
			int index = 0;
			for (int i = 0; i < formatsCount; i++)
			{
				int fourcc = formatData[index++];
				String fourccStr;
				// A fourcc of 0 stands for RGB; otherwise the low byte is the first character, so
				// 0x44434241 reads as ABCD.
				if (fourcc == 0)
				{
					fourccStr = "RGB";
				} else
				{
					byte[] fourccBytes = new byte[4];
					for (int j = 0; j < 4; j++)
					{
						fourccBytes[j] = (byte) (fourcc >> (j * 8) & 0xFF);
					}
					fourccStr = new String(fourccBytes);
				}

				int width = formatData[index++];
				int height = formatData[index++];
				int bits = formatData[index++];
				// Records with a zero or negative width, height or bit count are logged and
				// dropped. Valid ones get an image size of width * height * bits / 8, e.g. 640 *
				// 480 * 24 / 8 = 921600 bytes.
				if (0 < width && 0 < height && 0 < bits)
				{
					formats.add(new BitMapInfo(fourccStr, width, height, 1,
							bits, (width * height * bits) / 8, 0, 0));
				} else
				{
					traceWarn("Skipping invalid format: " + fourccStr + ", "
							+ width + "x" + height + ", " + bits + " bpp");
				}
			}
		}
	}

	public boolean setFormat(BitMapInfo bmi, float frameRate)
	{
		int fourcc;
		// Inverse of the unpacking in getSupportedFormats: RGB in any case maps to 0. Other codes
		// put their first character in the low byte and need at least four characters, or charAt
		// throws.
		if (bmi.fourcc.equalsIgnoreCase("RGB"))
		{
			fourcc = 0;
		} else
		{
			fourcc = ((byte) bmi.fourcc.charAt(0)) | ((byte) bmi.fourcc.charAt(1) << 8)
					| ((byte) bmi.fourcc.charAt(2) << 16) | ((byte) bmi.fourcc.charAt(3) << 24);
		}
		traceInfo("Set format: " + bmi + " frame rate: " + frameRate);
		boolean res = nSetFormat(fourcc, bmi.biBitCount, bmi.biWidth,
				bmi.biHeight, frameRate);
		traceInfo("End set format: " + res);
		return res;
	}

	public int getDeviceCount()
	{
		traceInfo("Get device count");
		return nGetDeviceCount();
	}

	public String getDeviceName(int deviceNo)
	{
		traceInfo("Get name for device " + deviceNo);
		return nGetDeviceName(deviceNo);
	}

	public boolean isDeviceAvailable(int deviceNo)
	{
		traceInfo("Is device available " + deviceNo);
		return nIsDeviceAvailable(deviceNo);
	}

	public int getCrossbarInputPinCount()
	{
		traceInfo("Get crossbar input pin count");
		// The native count packs inputs in the low byte and outputs from bit 16 up; for example
		// 0x00020005 means five inputs and two outputs.
		return nGetCrossbarPinCount() & 0x000000FF;
	}

	public int getCrossbarOutputPinCount()
	{
		traceInfo("Get crossbar output pin count");
		return nGetCrossbarPinCount() >> 16;
	}

	public boolean getCrossbarPinInfo(int pinNo, boolean isInput,
			CrossbarPinInfo pinInfo)
	{
		traceInfo("Get crossbar " + (isInput ? "input" : "output") + " pin ("
				+ pinNo + ") info");
		int[] infoArray = new int[3];
		// The native call fills three ints: related pin, pin type id and routed-to pin; pinInfo is
		// left untouched when it returns false.
		boolean bRet = nGetCrossbarPinInfo(pinNo, isInput, infoArray);
		if (bRet)
		{
			pinInfo.relatedPinNo = infoArray[0];
			pinInfo.pinType = getPinType(infoArray[1]);
			pinInfo.routedToPinNo = infoArray[2];
			pinInfo.isVideo = infoArray[1] < AUDIO_TYPE_IDS_INDEX; // by design
		}
		return bRet;
	}

	private String getPinType(int typeIndex)
	{
		if (typeIndex >= AUDIO_TYPE_IDS_INDEX)
		{
			typeIndex += AUDIO_TYPE_IDS_OFFSET;
		}
		// Negative or too-large indexes throw from the array access and are reported as Unknown.
		try
		{
			return PIN_TYPES[typeIndex];
		} catch (Exception e)
		{
			return "Unknown";
		}
	}

	public boolean canRouteTo(int inputPin, int outputPin)
	{
		traceInfo("Can route from " + inputPin + " to " + outputPin);
		return nCanRouteTo(inputPin, outputPin);
	}

	public boolean route(int inputPinNo, int outputPinNo)
	{
		traceInfo("Route from " + inputPinNo + " to " + outputPinNo);
		return nRoute(inputPinNo, outputPinNo);
	}

	public int getTunerInputCount()
	{
		traceInfo("Get tuner input count");
		return nGetTunerInputCount();
	}

	public int getTunerInputNo()
	{
		traceInfo("Get tuner input No");
		return nGetTunerInputNo();
	}

	public boolean setTunerInputNo(int inputNo)
	{
		traceInfo("Set tuner input No to " + inputNo);
		return nSetTunerInputNo(inputNo);
	}

	public int getTunerInputType(int inputNo)
	{
		traceInfo("Get type of tuner input " + inputNo);
		return nGetTunerInputType(inputNo);
	}

	public boolean setTunerInputType(int inputNo, int inputType)
	{
		traceInfo("Set tuner input " + inputNo + " type to " + inputType);
		return nSetTunerInputType(inputNo, inputType);
	}

	private void traceInfo(String msg)
	{
		if (toTRACE)
			JMFLogger.getLogger().traceInfo(JMFLogger.Loc.DSHOW_CAPTURE, msg);
	}

	/**
	 * Warnings are logged regardless of the trace flags.
	 */
	private void traceWarn(String msg)
	{
		JMFLogger.getLogger().traceWarn(JMFLogger.Loc.DSHOW_CAPTURE, msg);
	}

	private void traceErr(String msg, Throwable t)
	{
		JMFLogger.getLogger().traceErr(JMFLogger.Loc.DSHOW_CAPTURE, msg, t);
	}
}
