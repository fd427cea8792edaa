/*
 * Defines a sink for detection events. Each Uid names an event or device type by an optional id
 * string and a default English text with 1-based positional markers %1, %2, %3. logEvent reports
 * one Uid, optionally with arguments for those markers, and changeIndent shifts the nesting level
 * of later output.
 */
package com.sun.media.protocol.detect;

/**
 * Обработчик изменений
 */
public interface IJMFNotify {
	/**
	 * Where the id string is null the event has no id, only its default text. A Uid can itself be
	 * passed as an argument: JMFNotifyLog renders it as its own default text, so CStop with
	 * (Video, 2) reads 'Finished detecting Video capture - 2 devices found'.
	 */
	public static enum Uid {
		// Типы устройств:
		Audio("jmf.type.audio", "Audio")
		, Video("jmf.type.video", "Video")

		// События общие:
		, SetCacheDir(null, "Setting cache directory to %1")
		, RegistryUpdated(null, "Updated registry")
		, RegistryUpdatedFail(null, "Couldn't update registry: %1")

		// События перечисления устройств:
		, CStart("jmf.detect.capture.start", "Looking for %1 capture devices:")
		, CStop("jmf.detect.capture.stop", "Finished detecting %1 capture - %2 devices found")
		, CInterfaceFound("jmf.detect.capture.interface.found", "Found '%2' %1 interface")
		, CInterfaceFailed("jmf.detect.capture.interface.fail", "Detect '%2' %1 interface failed: %3")

		// События устройств:
		, CDeviceFound("jmf.detect.capture.device.found", "Found '%2' %1 device")
		, CDeviceQuering("jmf.detect.capture.device.query", "Querying device. Please wait...")
		, CDeviceAdd("jmf.detect.capture.device.add", "%1 device '%2' added. Detected %3 supported formats")
		, CDeviceFailed("jmf.detect.capture.device.failed", "%1 device '%2' detection failed: %3")
		, CDeviceFailedNoFormats("jmf.detect.capture.device.failed.noformats", "Skip %1 device '%2'. No supported formats.")
		, CDeviceNotavailable("jmf.detect.capture.device.notavailable", "%1 device %2 is not available or is in use by another application.\nIt will not be detected, because this can cause crash in the application or operating system.")

		// События форматов:
		, CFormatEnumSpec(null, "Enumerating given formats from %1")
		, CFormatEnumAll(null, "Enumerating all known formats.")
		, CFormatTry(null, "Trying format: %1")
		, CFormatSupported(null, "Format is supported: %1")
		, CFormatUnsupported(null, "Format is not supported: %1")
		, CFormatTryAll(null, "No given format is supported - testing all formats")

		// Ошибки:
		, CErrorCannotStart(null, "Cannot start capture")
		, CErrorCannotTransformFormat(null, "Cannot transform format: %1")
		, CErrorCannotSetFormat(null, "Cannot set format: %1")
		, CErrorUnsupportedColorspace(null, "Not supported colorspace: %1")
		, CErrorCommit("jmf.detect.capture.commit.fail", "Error committing capture devices: %1")

		// Критические ошибки:
		, CError("jmf.detect.capture.error", "Error in detection of capture devices: %1");

		/** Id string. */
		private final String uidString;
		/** Default string. */
		private final String stringDef;

		Uid(String uidString, String stringDef) {
			this.uidString = uidString;
			this.stringDef = stringDef;
		}

		/**
		 * May return null, as for SetCacheDir or the format events.
		 */
		public String getUidString() {
			return uidString;
		}

		/**
		 * Never null for the shown constants; markers are replaced by JMFNotifyLog, and a marker
		 * above the argument count is left in the text as written.
		 */
		public String getStringDef() {
			return stringDef;
		}
	}

	/** Простое событие. */
	boolean logEvent(Uid uid);

	/** Событие с аргументами. */
	boolean logEvent(Uid uid, Object... arguments);

	/**
	 * Изменить отступ текста.
	 * @param count the number
	 */
	void changeIndent(int count);
}
