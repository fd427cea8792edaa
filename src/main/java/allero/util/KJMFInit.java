package allero.util;

import com.sun.media.protocol.detect.IJMFNotify;
import com.sun.media.util.Registry;
import com.sun.media.vfw.IJMFDetectNotify;
import com.zalrelix.media.JMFPlugIns;
import com.zalrelix.media.protocol.dshow.DShowCapture;
import com.zalrelix.media.protocol.dshow.DShowDeviceQuery;

import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;

/**
 *    JMF initialization: registers the plug-ins, updates the registry settings and detects the
 *    DirectShow video capture devices, adding them to CaptureDeviceManager.
 *    The detection runs in its own thread, started by the constructor.
 */
public class KJMFInit implements Runnable {

	private static final String INTERFACE_DSHOW = "DirectShow";

	private final String tempDir;
	private final Boolean allowCapture;
	private final Boolean allowSave;
	private final JMFDetectNotifyWrapper notify;

	private volatile boolean canceled = false;

	/**
	 * @param tempDir	path for temporary storage, null keeps the registry value.
	 * @param allowCapture - is offering capture devices, null keeps the registry value.
	 * @param allowSave - is offering save devices, null keeps the registry value.
	 * @param notifyListener - notification listener, could be null.
	 * @param providerText - localized texts for the listener, could be null.
	 * @param formatsFileName file name for formats storage; not read: every device format is
	 *        enumerated.
	 */
	public KJMFInit(String tempDir, Boolean allowCapture, Boolean allowSave,
			IJMFDetectNotify notifyListener, IJMFProviderText providerText,
			String formatsFileName) {
		this.tempDir = tempDir;
		this.allowCapture = allowCapture;
		this.allowSave = allowSave;
		this.notify = new JMFDetectNotifyWrapper(notifyListener, providerText);
		Thread thread = new Thread(this, "JMF detection");
		thread.start();
	}

	/**
	 * Stops the detection before the next device.
	 */
	public void cancel() {
		canceled = true;
	}

	public void run() {
		notify.notify(IJMFDetectNotify.TYPE_ACTION, IJMFDetectNotify.ACTION_STARTED);
		JMFPlugIns.registerCapture();
		updateRegistry();
		detectVideo();
		notify.notify(IJMFDetectNotify.TYPE_ACTION,
				canceled ? IJMFDetectNotify.ACTION_CANCELED : IJMFDetectNotify.ACTION_STOPPED);
	}

	private void updateRegistry() {
		if(null == tempDir && null == allowCapture && null == allowSave){
			return;
		}
		if(null != tempDir){
			notify.logEvent(IJMFNotify.Uid.SetCacheDir, tempDir);
			Registry.set("secure.cacheDir", tempDir);
		}
		if(null != allowCapture){
			Registry.set("secure.allowCaptureFromApplets", allowCapture);
		}
		if(null != allowSave){
			Registry.set("secure.allowSaveFileFromApplets", allowSave);
		}
		try {
			Registry.commit();
			notify.logEvent(IJMFNotify.Uid.RegistryUpdated);
		} catch (Exception e) {
			notify.logEvent(IJMFNotify.Uid.RegistryUpdatedFail, e);
		}
	}

	private void detectVideo() {
		notify.logEvent(IJMFNotify.Uid.CStart, IJMFNotify.Uid.Video);
		int found = 0;
		DShowCapture capture = null;
		try {
			capture = new DShowCapture();
		} catch (Throwable t) {
			// LinkageError when the native library is missing
			notify.logEvent(IJMFNotify.Uid.CInterfaceFailed, IJMFNotify.Uid.Video, INTERFACE_DSHOW, t);
		}
		if(null != capture){
			notify.logEvent(IJMFNotify.Uid.CInterfaceFound, IJMFNotify.Uid.Video, INTERFACE_DSHOW);
			removeDevices();
			try {
				int count = capture.getDeviceCount();
				for(int deviceNo = 0; deviceNo < count && !canceled; deviceNo++){
					if(!capture.isDeviceAvailable(deviceNo)){
						notify.logEvent(IJMFNotify.Uid.CDeviceNotavailable, IJMFNotify.Uid.Video,
								capture.getDeviceName(deviceNo));
						continue;
					}
					found += addDevice(deviceNo, -1);
					// Each crossbar video input is a device of its own: dshow://deviceNo/inputNo
					DShowCapture device = new DShowCapture();
					int inputs = device.open(deviceNo) ? device.getCrossbarInputPinCount() : 0;
					device.close();
					for(int inputNo = 0; inputNo < inputs && !canceled; inputNo++){
						found += addDevice(deviceNo, inputNo);
					}
				}
			} catch (Throwable t) {
				notify.logEvent(IJMFNotify.Uid.CError, t);
			} finally {
				capture.close();
			}
		}
		notify.logEvent(IJMFNotify.Uid.CStop, IJMFNotify.Uid.Video, found);
		try {
			CaptureDeviceManager.commit();
		} catch (Exception e) {
			notify.logEvent(IJMFNotify.Uid.CErrorCommit, e);
		}
	}

	/**
	 * Drops the dshow devices of an earlier detection (or of the committed registry), so they are
	 * not listed twice.
	 */
	private void removeDevices() {
		Vector<?> devices = CaptureDeviceManager.getDeviceList(null);
		for(Object device : new Vector<Object>(devices)){
			MediaLocator locator = ((CaptureDeviceInfo) device).getLocator();
			if(null != locator && DShowDeviceQuery.NAME.equals(locator.getProtocol())){
				CaptureDeviceManager.removeDevice((CaptureDeviceInfo) device);
			}
		}
	}

	/**
	 * @return 1 if the device (or its input) was added, else 0.
	 */
	private int addDevice(int deviceNo, int inputNo) {
		notify.logEvent(IJMFNotify.Uid.CDeviceQuering);
		try {
			DShowDeviceQuery query = new DShowDeviceQuery(deviceNo, inputNo, null, notify);
			// No locator: an audio input, skipped by the query
			if(null == query.getLocator()){
				return 0;
			}
			Format[] formats = query.getFormats();
			if(null == formats || formats.length == 0){
				notify.logEvent(IJMFNotify.Uid.CDeviceFailedNoFormats, IJMFNotify.Uid.Video, query.getName());
				return 0;
			}
			CaptureDeviceManager.addDevice(query);
			notify.logEvent(IJMFNotify.Uid.CDeviceAdd, IJMFNotify.Uid.Video, query.getName(), formats.length);
			return 1;
		} catch (Throwable t) {
			notify.logEvent(IJMFNotify.Uid.CDeviceFailed, IJMFNotify.Uid.Video, deviceNo, t);
			return 0;
		}
	}
}
