/*
 * Describes one DirectShow capture device, optionally narrowed to one crossbar input, by querying
 * it in the constructor. query sets the name, reports the device to the listener, collects its
 * video formats and sets the media locator, closing the capture object before each return. A
 * device whose chosen input is audio, or whose preset format list is empty, ends without a
 * locator.
 */
package com.zalrelix.media.protocol.dshow;

import com.sun.media.CrossbarPinInfo;
import com.sun.media.protocol.detect.IJMFNotify;
import com.sun.media.vfw.BitMapInfo;
import com.sun.media.vfw.KVFWFormats;

import java.util.List;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;

public class DShowDeviceQuery extends CaptureDeviceInfo
{

	public static final transient String NAME = "dshow";

	private final transient IJMFNotify notifyListener;

	private transient int deviceNo;

	private transient int inputNo;

	public DShowDeviceQuery(int deviceNo, int inputNo,
			KVFWFormats testFormats, IJMFNotify notifyListener)
	{
		this.deviceNo = deviceNo;

		this.notifyListener = notifyListener;
		this.inputNo = inputNo;
		query(testFormats);
	}

	private void query(KVFWFormats testFormats)
	{
		DShowCapture capture = new DShowCapture();
		String deviceName = capture.getDeviceName(deviceNo);
		name = NAME + ": " + deviceName + ":"
				+ deviceNo;
		String locatorStr = DShowSourceStream.DSHOW_PROTOCOL + deviceNo;
		// With an input number below 0 the crossbar is skipped; when there are no crossbar inputs
		// or the pin lookup fails, the whole device is listed.
		if (inputNo > -1)
		{
			CrossbarPinInfo pinInfo = new CrossbarPinInfo();
			capture.open(deviceNo);
			if (capture.getCrossbarInputPinCount() > 0
					&& capture.getCrossbarPinInfo(inputNo, true, pinInfo))
			{
				if (pinInfo.isVideo)
				{
					name += ":" + pinInfo.pinType + "-" + inputNo;
					locatorStr += "/" + inputNo;
				} else
				{
					capture.close();
					return;
				}
			}
		}

		notifyListener.logEvent(IJMFNotify.Uid.CDeviceFound, IJMFNotify.Uid.Video, name);

		// A null list for this device goes on to native enumeration; only an empty list stops
		// here.
		if (testFormats != null)// skip format enumeration
		{
			List<BitMapInfo> formatsList = testFormats.getFormats(
					NAME, deviceName);
			if (formatsList != null && formatsList.isEmpty())
			{
				capture.close();
				return;
			}
		}
		getFormats(capture);

		capture.close();
		locator = new MediaLocator(locatorStr);
	}

	private void getFormats(DShowCapture capture)
	{
		List<BitMapInfo> bmiFormats = new Vector<>();
		capture.getSupportedFormats(deviceNo, bmiFormats);
		if (bmiFormats.size() > 0)
		{
			// The indent raised for the per-format log lines is lowered in finally, even if
			// building a format throws; with no formats the formats field is left as it was.
			notifyListener.changeIndent(1);
			try
			{
				formats = new Format[bmiFormats.size()];
				for (int i = 0; i < bmiFormats.size(); i++)
				{
					BitMapInfo bmi = bmiFormats.get(i);
					formats[i] = bmi.createVideoFormat(byte[].class);
					notifyListener.logEvent(IJMFNotify.Uid.CFormatSupported, bmi);
				}
			} finally
			{
				notifyListener.changeIndent(-1);
			}
		}
	}

}
