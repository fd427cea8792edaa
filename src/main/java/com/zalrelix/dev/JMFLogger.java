/*
 * Single process-wide logger that forwards trace calls to a LoggerEx named "JMF", tagging each
 * message with the description of a Loc. getLogger creates the instance lazily, and its LoggerEx
 * is built with every Loc description. Static blocks read the TraceJniLoad tag through that
 * instance and compute a debug folder from system properties.
 */
package com.zalrelix.dev;

import java.io.File;

/**
 * Wrapper for LoggerEx, logging by location.
 */
public final class JMFLogger {

    /**
     * Maps each local level to a java.util.logging level that is one step lower in name, so INFO
     * maps to ALL and ERR to WARNING.
     */
    public enum Level {
        OFF(0, java.util.logging.Level.OFF),
        INFO(1, java.util.logging.Level.ALL),
        WARN(2, java.util.logging.Level.INFO),
        ERR(3, java.util.logging.Level.WARNING),
        FATAL(4, java.util.logging.Level.SEVERE);

        private final int value;
        private final java.util.logging.Level level;

        Level(final int value, final java.util.logging.Level level) {
            this.value = value;
            this.level = level;
        }

        int getValue() {
            return value;
        }

        java.util.logging.Level getLevel() {
            return level;
        }
    }

    /**
     * Each constant's description is the location string passed to LoggerEx.
     */
    public static enum Loc {
        LOGGER("Logger"),
        GLOBAL("Global"),
        TEST("Test"),
        AUDIO_ACTIVITY("AudioAct"),
        JNI("Native"),
        DSHOW_CAPTURE("DShowCapture"),
        REGISTRY("Registry"),
        SMART("Smart"),
        SMART_ENC("SmartEncoder"),
        SMART_DEC("SmartDecoder"),
        CODECS("Codecs"),
        STREAMS("Streams");

        private final String description;

        Loc(final String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private static final String NAME_LOGGER = "JMF";
    public static final boolean toTRACE_JNI_LOAD;

    static {
        // This runs during class initialization and already creates the singleton through
        // getLogger; the instance survives because jmfLogger has no initializer that would later
        // reset it to null.
        toTRACE_JNI_LOAD = JMFLogger.getLogger().getTag("TraceJniLoad", false);
    }
    private final LoggerEx logger = new LoggerEx(NAME_LOGGER, createLocationsDesciptions());

    private JMFLogger() {
    }

    /**
     * Descriptions follow Loc declaration order, the order of Loc.values().
     */
    private static String[] createLocationsDesciptions() {
        final Loc[] locations = Loc.values();
        final String[] descriptions = new String[locations.length];
        for (int i = 0; i < locations.length; i++) {
            descriptions[i] = locations[i].getDescription();
        }
        return descriptions;
    }

    public void traceInfo(final Loc location, final String msg) {
        logger.traceInfo(location.getDescription(), msg);
    }

    public void traceWarn(final Loc location, final String msg, final boolean toTraceStack) {
        logger.traceWarn(location.getDescription(), msg, toTraceStack);
    }

    public void traceWarn(final Loc location, final String msg, final Throwable throwable) {
        logger.traceWarn(location.getDescription(), msg, throwable);
    }

    /**
     * Warnings logged with a message only carry no stack trace.
     */
    public void traceWarn(final Loc location, final String msg) {
        logger.traceWarn(location.getDescription(), msg, false);
    }

    public void traceWarn(final Loc location, final Throwable throwable) {
        logger.traceWarn(location.getDescription(), null, throwable);
    }

    public final void traceErr(final Loc location, final String msg, final boolean toTraceStack) {
        logger.traceErr(location.getDescription(), msg, toTraceStack);
    }

    public void traceErr(final Loc location, final String msg, final Throwable throwable) {
        logger.traceErr(location.getDescription(), msg, throwable);
    }

    public void traceErr(final Loc location, final Throwable throwable) {
        logger.traceErr(location.getDescription(), null, throwable);
    }

    /**
     * Unlike traceWarn, an error logged with a message only includes a stack trace by default.
     */
    public void traceErr(final Loc location, final String msg) {
        logger.traceErr(location.getDescription(), msg, true);
    }

    public final void traceFatal(final Loc location, final String msg, final boolean toTraceStack) {
        trace(Level.FATAL, location, msg, toTraceStack);
    }

    public void traceFatal(final Loc location, final String msg, final Throwable throwable) {
        logger.trace(Level.FATAL.getLevel(), location.getDescription(), msg, throwable);
    }

    public void traceFatal(final Loc location, final Throwable throwable) {
        logger.trace(Level.FATAL.getLevel(), location.getDescription(), null, throwable);
    }

    /**
     * Carries the current call stack only, because LoggerEx.trace takes a Throwable rather than a
     * flag.
     */
    private static class StackDumpException extends Exception {
    };

    private void trace(final Level level, final Loc location, final String msg, final boolean toTraceStack) {
        logger.trace(level.getLevel(), location.getDescription(), msg, toTraceStack ? new StackDumpException() : null);
    }

    //
    // Singleton section
    // 
    private static JMFLogger jmfLogger;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized JMFLogger getLogger() {
        if (null == jmfLogger) {
            jmfLogger = new JMFLogger();
        }
        return jmfLogger;
    }

    //
    // Folders
    // 
    private static String FOLDER_DEBUG = null;

    static {
        // The folder is qnext.home/debug, or user.home/debug if qnext.home is unset; if reading
        // the properties throws, the relative "debug" is kept.
        String folder = "debug"; // fallback
        try {
            String strFolderHome = System.getProperty("qnext.home");
            if (null == strFolderHome) {
                strFolderHome = System.getProperty("user.home", "");
            }
            folder = new File(strFolderHome, "debug").getPath();
        } catch (Throwable th) {
        }
        FOLDER_DEBUG = folder;
    }

    public String getFolderDebug() {
        return FOLDER_DEBUG;
    }

    //
    // Get a "tag" value from the logger.
    //
    public boolean getTag(final String strNameTag, final boolean valueDef) {
        return logger.getTag(strNameTag, valueDef);
    }

    public int getTag(final String strNameTag, final int valueDef) {
        return logger.getTag(strNameTag, valueDef);
    }

    public String getTag(final String strNameTag, final String valueDef) {
        return logger.getTag(strNameTag, valueDef);
    }

    public long getTag(final String strNameTag, final long valueDef) {
        return logger.getTag(strNameTag, valueDef);
    }

    /**
     * Reports whether LoggerEx accepts info output for this location's description.
     */
    public boolean canLogInfo(final Loc location) {
        return logger.canLogInfo(location.getDescription());
    }
}
