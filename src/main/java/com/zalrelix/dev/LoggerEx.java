package com.zalrelix.dev;

import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

/**
 * Extended logger. Support property values from properties files. Can control logging on each group of operations.
 * Support multi-thread usage.
 * Level values: 1 (ALL), 2 (WARNING), 3 (SEVERE), 4 (OFF).
 * <ul>
 * <li> *Location*LogLevel - logging level for specific location (if it is not exist then it is the minimal global level).
 * <li> LogFormat - output format (like {0}<{2}>:{3} )
 * <li> LogFile - to where store logging information, if this is '' than don't use file logging
 * <li> LogFileLimit - limit in bytes for log file. By default one megabyte.
 * <li> LogFileCount - number of logging file. By default is one
 * <li> LogAddress - Ip4 where send data to be logged like message interception. Example: 127.0.0.1:7000
 * <li> LogLevelSocket - max level for logging information send into LogAddress, By default is 3 (SEVERE)
 * </ul>
 *       
 */
public class LoggerEx {
    /**
     * Output logger format.<br>
     * <b>Position 0 - logging message<br>
     * Position 1 - logging date<br>
     * Position 2 - logging level<br>
     * Position 3 - logging location<br>
     * Position 4 - logging thread id</b>
     */
    private final static String FORMAT_DEF = "[{2}] {3}: {0}";
    /**
     * Indices into LEVELS. Configured level numbers and the level digit printed by FormatterEx are
     * index + 1.
     */
    final private static int INFO = 0;
    final private static int WARN = 1;
    final private static int ERR = 2;
    final private static int OFF = 3;
    final private static Level[] LEVELS = {Level.ALL, Level.WARNING, Level.SEVERE, Level.OFF};
    protected final static String LOG_SUFFIX = "_dev";

    /** Properties name prefix */
    protected final String prefix;
    /** Job name, global context, debug utility name*/
    protected final String name;
    /** Logging level for each location */
    private final Map<String, Level> listLocation;
    private final ILoggerProperties properties;
    /** Level which cause beep */
    protected Level levelIndicate;
    private final AtomicBoolean isInitLogger = new AtomicBoolean(false);
    /** Held here, as java.util.logging keeps its loggers only weakly */
    private Logger logger;

    /**
     * @param name job name, global context and project name
     * @param locationDesc set of debug functional names
     */
    public LoggerEx(final String name, final String[] locationDesc) {
        this(name, locationDesc, true);
    }
    
    /**
     * @param name job name, global context and project name
     * @param locationDesc set of debug functional names
     * @param toLogInFile true - use default file logging - name prefix and '.log' extension (in the log folder). If false - always don't use any file for logging
     */
    public LoggerEx(final String name, final String[] locationDesc, boolean toLogInFile) {
        this(name, name, locationDesc, new LoggerProperties(name), toLogInFile);
    }
    
    /**
     * @param name whole logger and initial property name prefix
     * @param locationDesc set of debug functional names
     */
    public LoggerEx(final String name, final String[] locationDesc, ILoggerProperties properties) {
        this(name, name, locationDesc, properties, true);
    }
    
    /**
     * @param name unique global logger name
     * @param prefix prefix for initial property values
     * @param locationDesc set of unique debug points
     * @param properties properties source
     * @param toLogInFile true - use default file logging - name prefix and '.log' extension (in the log folder). If false - always don't use any file for logging
     */
    public LoggerEx(final String name, final String prefix, final String[] locationDesc, ILoggerProperties properties, boolean toLogInFile) {
        this.prefix = prefix;
        this.name = name;
        // A null locationDesc leaves listLocation null, and canLog then treats every location as
        // SEVERE.
        this.listLocation = null != locationDesc ? new HashMap<String, Level>(locationDesc.length) : null;
        // In the constructors that build LoggerProperties from the name, a null name fails earlier
        // there, with the message "prefix".
        if (name == null) {
            throw new NullPointerException("logger name");
        }
        if (prefix == null) {
            throw new NullPointerException("logger properties prefix");
        }
        this.properties = properties;
        initLogger(locationDesc, toLogInFile);
    }
    
    /**
     * Folder where can store properties or log files regarding specific development need 
     */
    private final static File getFolderDebug() {
        File folderDebug = null;
        try {
            // qnext.home takes precedence; otherwise <user.home>/.qnext is used. The debug
            // subfolder is appended in both cases.
            String strFolderHome = System.getProperty("qnext.home");
            if(null == strFolderHome) {
                strFolderHome = System.getProperty("user.home", "");
                strFolderHome = new File(strFolderHome, ".qnext").getPath();                
            }
            folderDebug = new File(strFolderHome, "debug");
        } catch (Throwable e) {}
        if(null == folderDebug) {
            try {
                folderDebug = new File("debug");
            } catch (Throwable e) {}
        }
        return folderDebug;
    }
    private final static File getFolderSpec(String propSysFolder, String folderLocal) {
        File folderOut = null;
        try {
            // An unset property makes new File(null) throw. The code then falls back to the local
            // relative folder if it exists, and otherwise to the debug folder. For example, with
            // no properties and no "dev/log" folder, logs go under <user.home>/.qnext/debug.
            folderOut = new File(System.getProperty(propSysFolder));
        } catch (Throwable e) {}        
        if(null == folderOut) {
            try {
                folderOut = new File(folderLocal);
                if(false == folderOut.exists()) {
                    folderOut = null;
                }
            } catch (Throwable e) {
                folderOut = null;
            }
        }
        if(null == folderOut) {
            folderOut = getFolderDebug();
        }
        return folderOut;
    }
    protected final static File getFolderLog() {
        return getFolderSpec("qnext.dev.log", "dev/log");
    }
    protected final static File getFolderProp() {
        return getFolderSpec("qnext.dev.prop", "dev/prop");
    }
    
    /**
     * Prepare logger wit log and view outputs.
     */
    private final void initLogger(String[] locationDesc, boolean toLogInFile) {
        //Initialize only once
        if(isInitLogger.getAndSet(true)) {
            return;
        }
        logger = Logger.getLogger(name);
        // With name "App", the default pattern gives lines like "App[2] net: text". The digit is
        // the 1..4 level from getLevelDesc.
        String format = getTag("LogFormat", name + FORMAT_DEF);
        String strAddress = getTag("LogAddress", null);
        //NOTICE: method parameter toLogInFile can be switched off the file logging
        String strTmp = getTag("LogFile", toLogInFile ? prefix.toLowerCase() + ".log" : null);
        String strLogFile = null;
        if(null != strTmp && strTmp.length() > 0) {
            try {
                File file = new File(strTmp);
                if(false == file.isAbsolute()) {
                    File folderLog = getFolderLog();
                    if(null != folderLog) {
                        file = new File(folderLog, strTmp);
                    }
                }
                strLogFile = file.getPath();
            } catch (Throwable e) {
                traceErrInter(e);
            }
        }
        // Starts at SEVERE and is lowered to the most verbose of the console, file and socket
        // levels, so the logger itself never filters records a handler wants.
        Level levelMin = LEVELS[ERR];
        Level levelConsole = getTagLevel("LogLevelConsole", LEVELS[ERR]);
        Level levelFile = getTagLevel("LogLevelFile", LEVELS[WARN]);
        Level levelSocket = getTagLevel("LogLevelSocket", LEVELS[ERR]);
        //Set globally minimal use level
        if(levelConsole.intValue() < levelMin.intValue()) {
            levelMin = levelConsole;
        }
        if(levelFile.intValue() < levelMin.intValue()) {
            levelMin = levelFile;
        }
        if(levelSocket.intValue() < levelMin.intValue()) {
            levelMin = levelSocket;
        }
        if(null != locationDesc) {
            //The global logger level must not be above any location level
            Level levelLocMin = levelMin;
            for(int i = 0; i < locationDesc.length; i++) {
                String location = locationDesc[i];
                // Location keys are the prefix, the location and "LogLevel" joined without
                // separators. For example, prefix "App" and location "net" read "AppnetLogLevel".
                // An unset location inherits the lowest handler level.
                Level levelLoc = getTagLevel(location + "LogLevel", levelMin);
                // A duplicate location keeps its first level and is only reported on stderr.
                if(null != listLocation.get(location)) {
                    traceErrInter("Doubled location: " + location);
                } else {
                    listLocation.put(location, levelLoc);
                    //Prevent excluding each specific level@location if it is failed regarding global logging level
                    if(levelLoc.intValue() < levelLocMin.intValue()) {
                        levelLocMin = levelLoc;
                    }
                }
            }
            // Only the logger and the console handler are lowered to the lowest location level;
            // the file and socket handlers keep their own levels. For example, console SEVERE,
            // file WARNING and one location set to 1 give ALL for both the logger and the console.
            if(levelMin.intValue() > levelLocMin.intValue()) {
                levelConsole = levelLocMin;
                levelMin = levelLocMin;
            }
        }
        levelIndicate = getTagLevel("LogLevelIndicate", LEVELS[OFF]);
        boolean hasPermission = true;
        try {
            //Set minimum logging level
            logger.setLevel(levelMin);
        } catch (SecurityException e) {
            hasPermission = false;
        } catch (Throwable e) {
            traceErrInter(e);
        }
        if(true == hasPermission) {
            //Notice: an invalid format throws an exception, which is only reported
            try {
                // If the pattern is rejected, no handler is added and setUseParentHandlers(false)
                // is skipped, so records still reach the parent handlers.
                Formatter formatter = new FormatterEx(format);
                //Allowed to use component
                if (levelConsole != Level.OFF) {
                    try {
                        Handler handler =  new HandlerPrintStream(LEVELS[WARN], System.out, System.err);
                        handler.setFormatter(formatter);
                        handler.setLevel(levelConsole);
                        logger.addHandler(handler);
                    } catch (Exception e) {
                        traceErrInter(e);
                    }
                }
                //Allowed to use component. Opening log socket
                if (null != strAddress && levelSocket != Level.OFF) {
                    // Only "host:port" with exactly one colon is used. Any other shape, such as an
                    // IPv6 literal, is ignored without a message.
                    String[] list = strAddress.split(":");
                    if (list.length == 2) {
                        try {
                            int port = Integer.parseInt(list[1].trim());
                            //If host ip (or name) is incorrect or resolving is failed
                            //  the exception occurs
                            Handler handler = new SocketHandler(list[0].trim(), port);
                            handler.setLevel(levelSocket);
                            handler.setFormatter(formatter);
                            logger.addHandler(handler);
                        } catch (Exception e) {
                            traceErrInter("Cannot open logger socket: " + e.toString());
                        }
                    }
                }
                //Allowed to use component. Opening logging file
                if (null != strLogFile && levelFile != Level.OFF) {
                    try {
                        File file = new File(strLogFile);
                        int limit = getTag("LogFileLimit", 1024*1024);
                        // Clamped to 1 KiB..5 MiB: 10000000 becomes 5242880, and 100 becomes 1024.
                        limit = Math.max(Math.min(limit, 1024*1024*5), 1024);
                        int count = getTag("LogFileCount", 1);
                        // Clamped to 1..5 files.
                        count = Math.max(Math.min(count, 5), 1);
                        Handler handler = new HandlerFile(file, limit, count);
                        handler.setLevel(levelFile);
                        handler.setFormatter(formatter);
                        logger.addHandler(handler);
                    } catch (Exception e) {
                        traceErrInter("Cannot open logger file: " + e.toString());
                    }
                }
                //Don't use logger hierarchy, which inherits behavior from root
                logger.setUseParentHandlers(false);
            } catch (SecurityException e) {
                hasPermission = false;
            } catch (Throwable e) {
                traceErrInter(e);
            }
        }
        if(false == hasPermission) {
            traceErrInter("No permissions to control logger '" + name);
        }
    }
    
    /**
     * Collapses any Level to a LEVELS index. ALL maps to 0, everything up to WARNING (for example
     * INFO at 800) maps to 1, OFF maps to 3 and the rest map to 2.
     */
    private final static int fromLevel(Level level) {
        if(level.intValue() <= Level.ALL.intValue()) {
            return INFO;
        }
        if(level.intValue() <= Level.WARNING.intValue()) {
            return WARN;
        }
        if(level.intValue() >= Level.OFF.intValue()) {
            return OFF;
        }
        return ERR;
    }
    /**
     * Get logging level from properties
     * @param valueDef default value if it is no present
     */
    private final Level getTagLevel(final String tag, Level valueDef) {
        // Configured values 1 to 4 map to LEVELS[value - 1]. The default is translated the same
        // way, so WARNING becomes 2. Values out of range or not parsable yield valueDef.
        int levelInt = getTag(tag, fromLevel(valueDef) + 1);
        return levelInt >= 1 && levelInt <= LEVELS.length ?
            LEVELS[levelInt - 1]
            : valueDef;
    }
    /**
     * @param location configured location to be checked
     * @param levelCheck level for checking
     * @return true if it is allowed for logging in this location
     */
    private boolean canLog(String location, Level levelCheck) {
        Level level = null;
        if (null != location && null != listLocation) {
            level = listLocation.get(location);
        }
        if (null == level) {
            level = LEVELS[ERR];
        }
        // A null location, an unknown location, or a logger built without locations is checked as
        // SEVERE. Comparing against OFF, as canLog(location) does, is true for every location not
        // set to OFF.
        return level != Level.OFF && level.intValue() <= levelCheck.intValue();
    }
    /**
     * @param location configured location to be checked
     * @return true if it is allowed for logging in this location
     */
    public boolean canLog(String location) {
        return canLog(location, LEVELS[OFF]);
    }

    public boolean canLogInfo(String location) {
        return canLog(location, LEVELS[INFO]);
    }

    public boolean canLogWarn(String location) {
        return canLog(location, LEVELS[WARN]);
    }

    public boolean canLogErr(String location) {
        return canLog(location, LEVELS[ERR]);
    }

    protected Logger getLogger() {
        return logger;
    }
    /**
     * 
     * @param strNameTag Property name
     * @param strValueDef Default value to return if property value absent
     */
    protected String getStringProperty(String strNameTag, String strValueDef) {
        // Without a properties source, the typed getTag overloads still return their own defaults.
        if(null == properties) {
            return strValueDef;
        }
        //Initial debug properties should be clarify by full prefix for preventing mixing values
        strNameTag = prefix + strNameTag;
        String value = properties.getTag(strNameTag);
        if(null == value) {
            value = strValueDef;
        }
        return value;
    }
    /**
     * 
     * @param strNameTag Property name
     * @param strValueDef Default value to return if property value absent
     */
    public final String getTag(String strNameTag, String strValueDef) {
        return getStringProperty(strNameTag, strValueDef);
    }
    /**
     * 
     * @param strNameTag Property name
     * @param defValue Default value to return if property value absent
     */
    public final boolean getTag(String strNameTag, boolean defValue) {
        String strValueTag = getTag(strNameTag, null);
        if(null != strValueTag) {
            //Order of checking don't cause any issue
            if(strValueTag.equalsIgnoreCase("false")) {
                return false;
            } else if(strValueTag.equalsIgnoreCase("true")) {
                return true;
            }
        }
        return defValue;
    }
    /**
     * 
     * @param strNameTag Property name
     * @param defValue Default value to return if property value absent
     */
    public final int getTag(String strNameTag, int defValue) {
        int value = defValue;
        String strValueTag = getTag(strNameTag, null);
        if(null != strValueTag) {
            try {
                // Text that cannot be parsed silently yields defValue. The long and double
                // overloads below behave the same way.
                value = Integer.parseInt(strValueTag);
            } catch (NumberFormatException exp) {}
        }
        return value;
    }
    /**
     * 
     * @param strNameTag Property name
     * @param defValue Default value to return if property value absent
     */
    public final long getTag(String strNameTag, long defValue) {
        long value = defValue;
        String strValueTag = getTag(strNameTag, null);
        if(null != strValueTag) {
            try {
                value = Long.parseLong(strValueTag);
            } catch (NumberFormatException exp) {}
        }
        return value;
    }
    /**
     * 
     * @param strNameTag Property name
     * @param defValue Default value to return if property value absent
     */
    public final double getTag(String strNameTag, double defValue) {
        double value = defValue;
        String strValueTag = getTag(strNameTag, null);
        if(null != strValueTag) {
            try {
                value = Double.parseDouble(strValueTag);
            } catch (NumberFormatException exp) {}
        }
        return value;
    }
    
    /**
     * Output information message.
     * @param msg debug information message.
     */
    public final void traceInfo(String location, String msg) {
        // Info records carry Level.ALL. They are output only when the logger, the receiving
        // handler and the location are all set to 1.
        trace(LEVELS[INFO], location, msg, null);
    }
    /**
     * Output warning message.
     * @param msg debug warning message.
     */
    public final void traceWarn(String location, String msg) {
        trace(LEVELS[WARN], location, msg, false, 2);
    }
    /**
     * Output warning message and current stack trace.
     * @param msg debug warning message.
     */
    public final void traceWarnStack(String location, String msg) {
        trace(LEVELS[WARN], location, msg, true, 2);
    }
    /**
     * Output warning message, optionally with current stack trace.
     * @param msg debug warning message.
     * @param toTraceStack true to output the current stack trace.
     */
    public final void traceWarn(String location, String msg, boolean toTraceStack) {
        trace(LEVELS[WARN], location, msg, toTraceStack, 2);
    }
    /**
     * Output warning message and stack trace.
     * @param msg debug information message.
     * @param throwable stack trace exception.
     */
    public final void traceWarn(String location, String msg, Throwable throwable) {
        trace(LEVELS[WARN], location, msg, throwable);
    }
    /**
     * Output warning stack trace.
     * @param throwable stack trace exception.
     */
    public final void traceWarn(String location, Throwable throwable) {
        trace(LEVELS[WARN], location, null, throwable);
    }
    /**
     * Output error message and current stack trace.
     * @param msg debug error message.
     */
    public final void traceErr(String location, String msg) {
        trace(LEVELS[ERR], location, msg, true, 2);
    }
    /**
     * Output error message without stack trace.
     * @param msg debug error message.
     */
    public final void traceErrNoStack(String location, String msg) {
        trace(LEVELS[ERR], location, msg, false, 2);
    }
    /**
     * Output error message, optionally with current stack trace.
     * @param msg debug error message.
     * @param toTraceStack true to output the current stack trace.
     */
    public final void traceErr(String location, String msg, boolean toTraceStack) {
        trace(LEVELS[ERR], location, msg, toTraceStack, 2);
    }
    /**
     * Output error message and stack trace.
     * @param msg debug error message.
     * @param throwable stack trace exception.
     */
    public final void traceErr(String location, String msg, Throwable throwable) {
        trace(LEVELS[ERR], location, msg, throwable);
    }
    /**
     * Output error stack trace.
     * @param throwable stack trace exception.
     */
    public final void traceErr(String location, Throwable throwable) {
        trace(LEVELS[ERR], location, null, throwable);
    }
    
    /**
     * Printout debug information.
     */
    protected final void trace(Level level, String location, String msg, boolean toTraceStack, int elementSkip) {
        // The elementSkip of 2 counts this method and the public trace method that called it.
        // Calling this from any other depth shifts which frame is printed first.
        trace(level, location, msg, toTraceStack ? new ExceptionStackDump(elementSkip) : null);
    }
    protected final void trace(Level level, String location, String msg, Throwable throwable) {
        Logger logger = getLogger();
        // Both the logger level check and the per-location check must pass before a record is
        // built.
        if(false == logger.isLoggable(level)) {
            return;
        }
        if(false == canLog(location, level)) {
            return;
        }
        LogRecord record = createRecord(level, location, msg, throwable);
        logger.log(record);
        // Beeps only when LogLevelIndicate is configured; the default of OFF disables it.
        if(level.intValue() >= levelIndicate.intValue() && levelIndicate != Level.OFF) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
    
    /**
     * Create format record
     */
    protected LogRecord createRecord(Level level, String location, String msg, Throwable throwable) {
        LogRecord record = new LogRecord(level, msg);
        record.setThrown(throwable);
        // These become {3} and {4} in the format pattern, after the message, date and level slots.
        Object[] args = new Object[]{location,  Thread.currentThread().getId()};
        record.setParameters(args);
        return record;
    }
    
    private final static void traceErrInter(Throwable e) {
        //INFO: Don't use logger inside logger
        e.printStackTrace();
    }
    private final static void traceErrInter(String msg) {
        //INFO: Don't use logger inside logger
        System.err.println("Logger: " + msg);
    }
    
    protected static class ExceptionStackDump extends Exception {
        protected final int elementSkip;
        public ExceptionStackDump(int elementSkip) {
            // Negative counts are treated as 0, which prints the whole stack.
            this.elementSkip = elementSkip > 0 ? elementSkip : 0;
        }
        @Override
        public void printStackTrace(PrintWriter s) {
             StackTraceElement[] trace = getStackTrace();
             // The stack is captured when the dump is constructed. With elementSkip 2, the frames
             // of trace(..., boolean, int) and of the public traceWarn or traceErr are dropped, so
             // the first printed frame is their caller. No header line and no cause are printed.
             for (int i=elementSkip; i < trace.length; i++) {
                 s.println("\tat " + trace[i]);
             }
        }
        @Override
        public void printStackTrace(PrintStream s) {
             StackTraceElement[] trace = getStackTrace();
             for (int i=elementSkip; i < trace.length; i++) {
                 s.println("\tat " + trace[i]);
             }
        }
    }
    
    /**
     * Logger debug properties, loaded from a properties file (Properties class)
     *       
     */
    public static class LoggerProperties extends Properties implements ILoggerProperties {
        protected final String prefix;
        public LoggerProperties(final String prefix) {
            this(prefix, true);
        }
        public LoggerProperties(final String prefix, boolean toLoadPropFromFile) {
            //Root folder which contains property file with name app name or project
            this(prefix, toLoadPropFromFile ? getFolderProp() : null);
        }
        public LoggerProperties(final String prefix, File folderProp) throws NullPointerException {
            //Notice: If the properties file is absent the logger uses default levels
            if(null == prefix) {
                throw new NullPointerException("prefix");
            }
            this.prefix = prefix;
            if(null != folderProp) {
                // With prefix "App", the file is "app_dev.properties". Its keys still carry the
                // prefix, e.g. "AppLogLevelConsole=1".
                String fileProperties = new StringBuilder()
                    .append(prefix.toLowerCase())
                    .append(LOG_SUFFIX)
                    .append(".properties")
                    .toString();
                try {
                    File file = new File(folderProp, fileProperties);
                    // A missing file leaves the properties empty, so every setting takes its
                    // default.
                    if (file.exists()) {
                        loadFromFile(file);
                    }
                } catch (Throwable e) {}
            }
        }
        protected void loadFromFile(File file) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                super.load(is);
            } catch (Throwable e) {
                traceErrInter("Logger: " + prefix + ". Cannot load properties file " + file + ": " + e.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {}
                }
            }
        }
        @Override
        public String getTag(final String key) {
            String strValue = super.getProperty(key);
            return strValue;
        }
    }
    protected static class FormatterEx extends Formatter {
        protected final static String LINE_SEPAR = "\n";
        private final static String REGEX_FORMAT = "\\{(\\d+)(,|\\})";
        /**
         * Output logger format.<br>
         * <b>Position 0 - logging message<br>
         * Position 1 - logging date<br>
         * Position 2 - logging level<br>
         * Position 3 and above - record parameters (location, thread id)</b>
         */
        protected final static int POS_MSG = 0;
        protected final static int POS_DATE = 1;
        protected final static int POS_LEVEL = 2;
        protected final static int POS_COUNT = 3;
        private final String formatPattern;
        private final Object[] parametersCache;
        private final Date dateCached = new Date();
        public FormatterEx(String formatPattern) throws IllegalArgumentException {
            this.formatPattern = formatPattern;
            Matcher matcher = Pattern.compile(REGEX_FORMAT).matcher(formatPattern);
            int valueCur, valueMax = -1;
            String strPos;
            boolean hasDate = false;
            // Matches both "{n}" and "{n,", so indexes with a format type such as "{1,date}" also
            // count toward the highest index.
            while (matcher.find())
            {
                //index 0 is reserved for whole expression, 1 is first group added to '()'
                strPos = matcher.group(1);
                valueCur = Integer.parseInt(strPos);
                if(valueCur > valueMax) {
                    valueMax = valueCur;
                }
                // The Date object is placed in the cache only when the pattern uses {1}.
                // appendParameters then resets its time for each record instead of allocating a
                // new Date.
                if(valueCur == POS_DATE) {
                    hasDate = true;
                }
            }
            if(valueMax < 0) {
                throw new IllegalArgumentException("At least one parameter '{X}' should be present in formatPattern"
                    + formatPattern);
            } else if(true == formatPattern.equals("{" + POS_MSG + "}")) {
                //Only the message is output, no parameters are needed
                parametersCache = null;
            } else {
                //Parameters are reused for each record
                parametersCache = new Object[valueMax + 1];                
                if(hasDate) {
                    parametersCache[POS_DATE] = dateCached;
                }
            }

        }
        @Override
        public final synchronized String format(LogRecord record) {
            StringBuilder sb = new StringBuilder(256);
            appendParameters(record, sb);
            //Don't use line separator, considered as unix format
            sb.append(LINE_SEPAR);
            appendThrown(record.getThrown(), sb);
            return sb.toString();
        }
        /**
         * Output data accordingly to format mask.
         * Format mask is the text mark up with replace parameters '{X}'
         * 
         * @param record logging record
         * @param sb output string
         */
        private void appendParameters(LogRecord record, StringBuilder sb) {
            String message = record.getMessage();
            // The cache is shared across records, which is why format is synchronized. A null
            // cache means the pattern is exactly "{0}", and LogRecord parameters are then ignored.
            if(null != parametersCache && parametersCache.length > 0) {
                // Format the parameters.
                parametersCache[POS_MSG] = null != message ? message : "";
                if(parametersCache.length > POS_DATE && null != parametersCache[POS_DATE]) {
                    dateCached.setTime(record.getMillis());                    
                }
                if(parametersCache.length > POS_LEVEL) {
                    parametersCache[POS_LEVEL] = getLevelDesc(record.getLevel());
                }
                Object[] params = record.getParameters();
                if(null != params && parametersCache.length >= POS_COUNT) {
                    // Copies the record parameters (location, thread id) into slots 3 and up, as
                    // many as the pattern's highest index allows. With a highest index of 2 or
                    // less, nothing is copied.
                    System.arraycopy(params, 0, parametersCache, POS_COUNT, parametersCache.length - POS_COUNT);
                }
                // The message is passed as an argument, not as part of the pattern, so braces in
                // it are printed as they are. Apostrophes in the pattern itself act as quoting
                // characters for MessageFormat.
                sb.append(MessageFormat.format(formatPattern, parametersCache));
            } else if(null != message) {
                sb.append(message);
            }
        }
        protected String getLevelDesc(Level level) {
            //Startup value is 1
            return String.valueOf(fromLevel(level) + 1);
        }
        /**
         * Append the supplied exception to the given string buffer.
         *
         * @param thrown throwable
         * @param sb output string
         */
        protected void appendThrown(Throwable thrown, StringBuilder sb) {
            if (thrown != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    thrown.printStackTrace(pw);
                    // Writer#close() has no affect on StringWriter, no need to call it.
                    pw.close();
                    StringBuffer buf = sw.getBuffer();
                    sb.append(buf, 0, buf.length());
                }
                catch (Exception ex) {
                }
            }
        }
    }
    
    protected static class HandlerPrintStream extends StreamHandler {
        private final Level levelErrStream;
        private final PrintStream streamOut;
        private final PrintStream streamErr;
        public HandlerPrintStream(Level levelErrStream, PrintStream streamOut, PrintStream streamErr) {
            this.levelErrStream = levelErrStream;
            this.streamOut = streamOut;
            this.streamErr = streamErr;
            // Gives StreamHandler an output stream for flush and close. publish itself writes
            // straight to the chosen stream.
            setOutputStream(streamOut);
        }
        @Override
        public synchronized void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            try {
               String msg = getFormatter().format(record);
               // Records at or above levelErrStream (WARNING, as created in initLogger) go to
               // stderr, and lower ones go to stdout. The head and tail strings are never written,
               // because publish bypasses StreamHandler.
               PrintStream ps = record.getLevel().intValue() >= levelErrStream.intValue() ?
                   streamErr : streamOut;
               ps.print(msg);
            } catch (Exception ex) {
                reportError(null, ex, ErrorManager.FORMAT_FAILURE);
                return;
            }
        }
    }
    public static class HandlerFile extends FileHandler {
        /**
         * 
         * @param file is the name of the file I/O output stream.
         * @throws IOException when the file cannot be opened.
         * @throws SecurityException
         */
        public HandlerFile(File file, int limit, int count) throws IOException, SecurityException {
            // FileHandler treats the path as a pattern, so '%' sequences in it are expanded. With
            // count above 1, a ".N" generation number is appended. This constructor does not
            // append, so an existing log is overwritten at start.
            super(file.getPath(), limit, count);
        }
        @Override
        public String getEncoding() {
            return "UTF-8";
        }
    }
    public static class HandlerSocket extends StreamHandler {
        private final String host;
        private final int port;
        private Socket socket;
        public HandlerSocket(String host, int port) throws IOException {
            this(host, port, false);
        }
        public HandlerSocket(String host, int port, boolean useSSL) throws IOException {
            // The port must be positive and the host non-null. Both are checked before any
            // connection attempt.
            if (port <= 0) {
                throw new IllegalArgumentException("Invalid port: " + port);
            }
            if (host == null) {
                throw new NullPointerException("host");
            }
            this.host = host;
            this.port = port;
            // Set before connect, so the writer created by setOutputStream uses UTF-8.
            setEncoding("UTF-8");
            connect(useSSL);
        }
        private void connect(boolean useSSL) throws IOException {
            if (useSSL) {
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                socket = factory.createSocket(host, port);
            } else {
                socket = new Socket(host, port);
            }
            OutputStream out = socket.getOutputStream();
            BufferedOutputStream bout = new BufferedOutputStream(out);
            setOutputStream(bout);
        }
        @Override
        public synchronized void close() throws SecurityException {
            super.close();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ix) {}
            }
            socket = null;
        }
        @Override
        public synchronized void publish(LogRecord record) {
            // Each record is flushed at once because the socket stream is buffered.
            if (isLoggable(record) && !socket.isClosed()) {
                super.publish(record);
                flush();
            }
        }
    }
    
    public interface ILoggerProperties {
        String KEY_LOG_FORMAT = "LogFormat";
        String KEY_LOG_LEVEL_CONSOLE = "LogLevelConsole";
        String KEY_LOG_FILE = "LogFile";
        String KEY_LOG_LEVEL_FILE = "LogLevelFile";
        String KEY_LOG_FILE_LIMIT = "LogFileLimit";
        String KEY_LOG_FILE_COUNT = "LogFileCount";
        String KEY_LOG_ADDRESS = "LogAddress";
        String KEY_LOG_LEVEL_SOCKET = "LogLevelSocket";
        String KEY_LOG_SSL = "LogSsl";
        String KEY_LOG_LEVEL_INDICATE = "LogLevelIndicate";
        String getTag(final String key);
    }
}
