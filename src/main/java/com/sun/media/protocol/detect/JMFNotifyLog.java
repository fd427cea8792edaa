package com.sun.media.protocol.detect;

import com.sun.media.vfw.BitMapInfo;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.CaptureDeviceInfo;

/**
 * Обработчик создания списка устройств.
 */
public class JMFNotifyLog implements IJMFNotify {
	/** Pattern for format arguments. */
	private static final Pattern PATTERN_FORMAT = Pattern.compile("(%(\\d+))", Pattern.UNICODE_CASE);

	/** True for write additional log. */
	private final boolean isAdditionalLog;

	/**
	 * Создать лог для дебага детекта.
	 */
	public JMFNotifyLog() {
		this(false);
	}

	/**
	 * Создать лог для дебага детекта.
	 * @param isAdditionalLog true - write more logs
	 */
	public JMFNotifyLog(boolean isAdditionalLog) {
		this.isAdditionalLog = isAdditionalLog;
	}

	/**
	 * Nesting depth; each level adds 3 spaces, so depth 2 gives 6 spaces.
	 */
	private int indent = 0;

	/**
	 * Изменить отступ текста.
	 * @param count
	 */
	public final void changeIndent(int count) {
		this.indent += count;
		// Unbalanced decreases are reset to 0 with a warning instead of failing.
		if (indent < 0) {
			JMFLoggerDetect.traceWarn("Invalid indent: " + indent);
			indent = 0;
		}
	}

	/** Returnindent string. */
	private String getIdent() {
		if (indent > 0) {
			char[] chars = new char[indent * 3];
			Arrays.fill(chars, ' ');
			return new String(chars);
		} else {
			return "";
		}
	}


	/**
	 * Простое событие.
	 * @param uid the unique id {@link IJMFNotify.Uid}
	 */
	public final boolean logEvent(IJMFNotify.Uid uid) {
		// The cast makes the varargs array itself null, not a one-element array holding null.
		return logEvent(uid, (Object[]) null);
	}

	/**
	 * Событие с аргументами.
	 * @param uid the unique id {@link IJMFNotify.Uid}
	 * @param arguments the arguments
	 */
	public final boolean logEvent(IJMFNotify.Uid uid, Object... arguments) {
		String strDef;
		final String strIndent = getIdent();
		// The main log always uses the default text.
		strDef = strIndent + getTextFormatted(false, uid, arguments);
		JMFLoggerDetect.traceInfo(strDef);
		String str;
		if (null != arguments && arguments.length > 0) {
			for (Object argument : arguments) {
				if (argument instanceof Throwable) {
					// Throwables are also logged as separate warnings so their stack trace is
					// kept; the message text holds only their toString.
					JMFLoggerDetect.traceWarn(null, (Throwable) argument);
				}
			}
		}
		boolean result = true;
		// The additional log may use custom text. logEvent returns the result of logEventAdd, or
		// true when that log is off.
		if (isAdditionalLog) {
			str = strIndent + getTextFormatted(true, uid, arguments);
			result = logEventAdd(uid, str);
		}
		return result;
	}

	/** String custom by uid for additional log. */
	protected String getTextCustom(IJMFNotify.Uid uid) {
		// Subclasses may override this; null means use the default text.
		return null;
	}

	/** Additional log. */
	protected boolean logEventAdd(IJMFNotify.Uid uid, String str) {
		// Hook for subclasses; the return value becomes the result of logEvent.
		return true;
	}

	/** Get default or custom and formatted string by uid and arguments. */
	private final String getTextFormatted(boolean useCustom, IJMFNotify.Uid uid, Object... arguments) {
		String str = null;
		// Try use custom:
		if (true == useCustom) {
			str = getTextCustom(uid);
		}
		// Use default:
		if (null == str) {
			str = uid.getStringDef();
		}

		// Format:
		if (null == str) {
			JMFLoggerDetect.traceErr("Default string is null: " + uid);
			str = "!!!Unknown " + uid;
		} else if (null != arguments && arguments.length > 0) {
			str = formatString(useCustom, str, arguments);
		}

		return str;
	}

	/**
	 * Format string with position arguments.
	 * @param string the string for format
	 * @param arguments the arguments
	 * @return string
	 */
	private final String formatString(boolean useCustom, String string, Object... arguments) {
		if (null == string) {
			throw new NullPointerException("string");
		}
		// An empty string, or one with no arguments, is returned unchanged.
		if (string.length() > 0 && null != arguments && arguments.length > 0) {
			final Matcher matcher = PATTERN_FORMAT.matcher(string);

			StringBuilder buf = null;
			int posLast = 0;
			while (matcher.find()) {
				// Init:
				if (null == buf) {
					// Leaves 20% headroom for substituted text.
					buf = new StringBuilder((int) (string.length() * 1.2));
				}

				String strIdArg = matcher.group(2);
				int idArg = Integer.parseInt(strIdArg);

				// Placeholders count from 1; %1 is arguments[0].
				if (idArg >= 1 && idArg <= arguments.length) {
					if (matcher.start() > posLast) {
						buf.append(string.substring(posLast, matcher.start()));
					}

					buf.append(objectToString(useCustom, arguments[idArg - 1]));

					posLast = matcher.end();
				} else {
					// posLast is not advanced, so an out-of-range placeholder such as %3 with two
					// arguments stays in the text as written.
					JMFLoggerDetect.traceWarn("Cannot replace arg: " + idArg + " in '" + string + '\'');
				}
			}
			// A null buffer means no placeholder was found, so the string is returned as is.
			if (null != buf) {
				if (posLast < string.length()) {
					buf.append(string.substring(posLast));
				}
				return buf.toString();
			}
		}
		return string;
	}

	/** Object to string. */
	private final String objectToString(boolean useCustom, Object obj) {
		if (null == obj) {
			JMFLoggerDetect.traceWarn("Null object");
			return "???";
		} else if (obj instanceof CaptureDeviceInfo) {
			// Devices are shown by name only.
			return ((CaptureDeviceInfo) obj).getName();
		} else if (obj instanceof BitMapInfo) {
			return ((BitMapInfo) obj).toString();
		} else if (obj instanceof IJMFNotify.Uid) {
			// A nested event is shown as its own text, without arguments.
			return getTextFormatted(useCustom, (IJMFNotify.Uid) obj, (Object[]) null);
		} else if (obj.getClass().isPrimitive() || obj.getClass().getName().startsWith("java.lang.")) {
			// Object:
			return String.valueOf(obj);
		} else if (obj instanceof Throwable) {
			return obj.toString();
		} else if (obj instanceof File) {
			return ((File) obj).getAbsolutePath();
		} else if (obj instanceof String) {
			return (String) obj;
		} else {
			JMFLoggerDetect.traceWarn("Unexpected object type: " + obj.getClass());
			return obj.toString();
		}
	}
}
