package com.sun.media.protocol.detect;

import com.zalrelix.dev.JMFLogger;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Log file for life debug.
 */
public final class JMFLoggerDetect {
	/** Logger for Trace out. */
	private static Logger logger = Logger.getLogger("jmf.init");

	/** File name for save. */
	private static final String NAME_FILE = "jmfdetect.log";
	/** Max file size. */
	private static final int SIZE_MAX = 30*1024;
	/** Max file date. */
	private static final long DATE_MAX = 90*24*60*60*1000l;

	static {
		// Both handlers accept every level; the console handler only picks the stream.
		final Level level = Level.ALL;
		final JMFFormatterLogDetect formatter = new JMFFormatterLogDetect();

		// Создать файл лога:
		try {
			final File file = new File(JMFLogger.getLogger().getFolderDebug(), NAME_FILE);
			// Starts a fresh log when the old one is over 15 KB or older than DATE_MAX. That is
			// 90*24*60*60 = 7,776,000 in int, then *1000l = 7,776,000,000 ms as long, which is
			// past the int range.
			// The handler below rotates over 2 files, so it writes NAME_FILE + ".0" and ".1".
			for (int i = 0; i < 2; i++) {
				final File part = new File(file.getPath() + "." + i);
				if (part.exists() && (part.length() > 15*1024 || (part.lastModified() + DATE_MAX) < System.currentTimeMillis())) {
					part.delete();
				}
			}
			// Up to 30 KB per file, rotating over 2 files, appending to existing content.
			final Handler handlerFile = new FileHandler(file.getPath(), SIZE_MAX, 2, true);
			handlerFile.setFormatter(formatter);
			handlerFile.setLevel(level);
			logger.addHandler(handlerFile);
		} catch (Throwable e) {
			// If the file cannot be opened, records still go to the console handler.
			System.err.println("Cannot open JMF detection logger file: " + e.toString());
		}

		// Создать консоль лога:
		try {
			// WARNING and above go to System.err; lower levels go to System.out.
			final JMFHandlerConsole handlerConsole = new JMFHandlerConsole(Level.WARNING, formatter);
			handlerConsole.setLevel(level);
			logger.addHandler(handlerConsole);
			logger.setLevel(level);
		} catch (Throwable e) {
			System.err.println("Cannot create JMF detection logger console: " + e.toString());
		}

		// Keeps records from also reaching the root logger's handlers, which would print them
		// twice.
		logger.setUseParentHandlers(false);
	}

	/** Печатает указанную информацию в поток лога. */
	private static final void log(Level level, String msg, Throwable t) {
		if (null != logger) {
			logger.log(level, msg, t);
		} else {
			// Fallback without a logger: below WARNING to System.out, otherwise to System.err.
			PrintStream ps = level.intValue() < Level.WARNING.intValue() ? System.out : System.err;
			if (null != msg) {
				ps.println(msg);
			}
			if (null != t) {
				t.printStackTrace(ps);
			}
		}
	}

	/** Печатает указанные строки в поток лога. */
	public static final void traceInfo(String msg) {
		log(Level.INFO, msg, null);
	}

	/** Печатает указанные строки в поток лога. */
	public static final void traceWarn(String msg) {
		log(Level.WARNING, msg, null);
	}

	/** Печатает указанные строки в поток лога. */
	public static final void traceWarn(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	/** Печатает указанные строки в поток лога. */
	public static final void traceErr(String msg) {
		log(Level.SEVERE, msg, null);
	}

	/** Печатает указанные строки в поток лога. */
	public static final void traceErr(String msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	//////////////////////////////////////////////

	/** Custom formater for detection log. */
	private static class JMFFormatterLogDetect extends Formatter {
		/**
		 * Example output: "[2] 14:05:09.123: text", with the level code first, then the time, then
		 * the message.
		 */
		private static final String FORMAT = "[{2}] {1,time,HH:mm:ss.SSS}: {0}";
		/** Форматировать константы уровня лога. */
		private static final String formatLevel(Level level) {
			if (level.equals(Level.INFO)) {
				return "1";
			} else if (level.equals(Level.WARNING)) {
				return "2";
			} else if (level.equals(Level.SEVERE)) {
				return "3";
			}
			return level.toString();
		}

		/**
		 * These objects are reused on every call, which is why format is synchronized.
		 */
		private final Object[] args = new Object[3];
		private final Date date = new Date();
		private final MessageFormat formatter = new MessageFormat(FORMAT);

		public synchronized String format(LogRecord record) {
			try {
				date.setTime(record.getMillis());

				args[0] = null != record.getMessage() ? record.getMessage() : "";
				args[1] = date;
				args[2] = formatLevel(record.getLevel());

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);

				// Writes straight into the writer's buffer, so the line separator added next comes
				// after the message and before any stack trace.
				formatter.format(args, sw.getBuffer(), null);
				pw.println();

				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(pw);
					pw.close();
				}
				return sw.toString();
			} catch (Exception ex) {
				// On failure the raw message is returned without time, level or stack trace.
				return record.getMessage();
			}
		}
	}

	/**
	 * Handrler for out detection logs.
	 */
	private static final class JMFHandlerConsole extends StreamHandler {
		/** Level for print in System.err. */
		private final Level levelErrStream;

		public JMFHandlerConsole(Level levelErrStream, Formatter formatter) {
			super(System.err, formatter);
			this.levelErrStream = levelErrStream;
		}

		public synchronized void publish(LogRecord record) {
			if (!isLoggable(record)) {
				return;
			}
			try {
				final String msg = getFormatter().format(record);
				// Chooses the stream by level after the level filter has passed.
				final PrintStream ps = record.getLevel().intValue() >= levelErrStream.intValue() ? System.err : System.out;
				ps.print(msg);
			} catch (Exception ex) {
				// We don't want to throw an exception here, but we
				// report the exception to any registered ErrorManager.
				reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			}
		}
	}


}
