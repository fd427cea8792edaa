/*
 * Wraps a java.util.logging Logger to give per-location, numbered-level tracing configured from
 * prefixed properties. The constructor claims an unused logger name. configure then reads the
 * format, level, file and address settings and attaches console, socket and file handlers, as the
 * settings allow, all sharing one FormatterEx. Levels use a four-step scale, ALL, WARNING, SEVERE
 * and OFF, written in settings as tags 1 to 4. Each listed location gets its own level, cached in
 * levelByLocation and checked by isEnabled on every trace call. trace builds a LogRecord whose
 * parameters are the location and the thread id, which FormatterEx places at {3} and {4} of the
 * pattern.
 */
package com.zalrelix.commonutil.dev;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoggerEx implements ILogger {
    
    /**
     * configure puts the logger name in front of this pattern. {2} is the level tag, {3} the
     * location and {0} the message, so logger Net logging an error at location Io prints Net[3]
     * Io: failed.
     */
    private static final String DEFAULT_LOG_FORMAT = "[{2}] {3}: {0}";    

    /**
     * Positions in LEVELS; a setting tag is the index plus one, so tag 2 means WARNING and tag 4
     * means OFF.
     */
    private static final int INDEX_ALL = 0;
    private static final int INDEX_WARNING = 1;
    private static final int INDEX_SEVERE = 2;
    private static final int INDEX_OFF = 3;

    /**
     * The only levels this class logs at or reads from settings; levelIndex rounds any other Level
     * onto one of them.
     */
    private static final Level[] LEVELS = new Level[]{ 
        Level.ALL, Level.WARNING, Level.SEVERE, Level.OFF 
    };
    
    /**
     * Added to the lowercased property file name, so the properties for logger Net are read from
     * net_dev.properties.
     */
    public static final String LOG_SUFFIX = "_dev";
    
    /**
     * Raw string source for settings. LoggerEx looks each key up as its prefix followed by one of
     * these names, e.g. NetLogFile.
     */
    public static interface ILoggerProperties {
        public static final String KEY_LOG_FORMAT = "LogFormat";
        public static final String KEY_LOG_LEVEL_CONSOLE = "LogLevelConsole";
        public static final String KEY_LOG_FILE = "LogFile"; 
        public static final String KEY_LOG_LEVEL_FILE = "LogLevelFile";
        public static final String KEY_LOG_FILE_LIMIT = "LogFileLimit"; 
        public static final String KEY_LOG_FILE_COUNT = "LogFileCount"; 
        public static final String KEY_LOG_ADDRESS = "LogAddress"; 
        public static final String KEY_LOG_LEVEL_SOCKET = "LogLevelSocket"; 
        public static final String KEY_LOG_SSL = "LogSsl"; 
        
        /**
         * Lowest level that also sounds a system beep; configure defaults it to OFF, which means
         * no beep.
         */
        public static final String KEY_LOG_LEVEL_INDICATE = "LogLevelIndicate";
        
        /**
         * Receives the full, already-prefixed key and returns its raw value, or null when it is
         * absent.
         */
        public String getTag(String name);
    }
    
    /**
     * Throwable made only to capture the current stack when it is constructed. Its printStackTrace
     * overrides print just the frames, with no header line, starting after the first elementSkip
     * frames.
     */
    protected static class ExceptionStackDump extends Exception {
        
        protected final int elementSkip;
        
        public ExceptionStackDump(int skip) {
            // A negative skip is clamped to zero so the print loops never start below the array; a
            // skip past the end prints nothing.
            this.elementSkip = skip > 0 ? skip : 0;
        }
        
        /**
         * Reached from FormatterEx.appendThrown through printStackTrace(PrintWriter).
         */
        public void printStackTrace(PrintWriter s) {
            StackTraceElement[] st = this.getStackTrace();
            for (int i=this.elementSkip; i<st.length; i++) {
                s.println("\tat " + st[i]);
            }
        }

        public void printStackTrace(PrintStream s) {
            StackTraceElement[] st = this.getStackTrace();
            for (int i=this.elementSkip; i<st.length; i++) {
                s.println("\tat " + st[i]);
            }
        }
    }
    
    /**
     * Formats records with a MessageFormat pattern whose arguments are filled in for each record
     * into one reused array: {0} is the message, {1} the record time, {2} the level tag, and {3}
     * onward the record parameters. args and date are shared state, and one instance serves every
     * handler of a logger, so format is synchronized.
     */
    protected static class FormatterEx extends Formatter {
        protected static final String LINE_SEPAR = "\n";
        /**
         * Captures the index of each {N} or {N,type} placeholder so args can be sized to the
         * highest one.
         */
        private static final String PARAM_PATTERN = "\\{(\\d+)(,|\\})";
        
        protected static final int POS_MSG = 0;
        protected static final int POS_DATE = 1;
        protected static final int POS_LEVEL = 2;
        protected static final int POS_COUNT = 3;
        
        private final MessageFormat messageFormat; 
        private final Object[] args; 
        /**
         * One Date is reused for {1}; its time is reset for each record instead of a new object
         * being made.
         */
        private final Date date = new Date();
        
        public FormatterEx( String formatPattern ) throws IllegalArgumentException {
            messageFormat = new MessageFormat(formatPattern);
            Pattern pattern = Pattern.compile(PARAM_PATTERN);
            Matcher matcher = pattern.matcher(formatPattern);
            // Highest placeholder index seen; it stays -1 when the pattern has none.
            int index = -1; 
            boolean dateSeen = false;
            while (matcher.find()) {
                String param = matcher.group(1);
                int idx = Integer.parseInt( param );
                if (idx > index) {
                    index = idx;
                }
                if (idx == POS_DATE) {
                    dateSeen = true;
                }
            }
            // A pattern with no {N}, such as plain text, is rejected here. configure catches the
            // exception and then attaches no handlers at all.
            if (index < 0) {
                throw new IllegalArgumentException("At least one parameter '{X}' should be present in formatPattern" + formatPattern);
            }
            // A bare {0} pattern bypasses MessageFormat, so the message is written as is, with no
            // quote or brace processing; formatMessage then sees null args.
            if (true == formatPattern.equals("{0}")) {
                args = null;
            }
            else {
                // Sized to the highest index, e.g. [{2}] {3}: {0} gives four slots. The date slot
                // is filled once here and only updated later.
                args = new Object[index+1];
                if (dateSeen) {
                    args[POS_DATE] = date;
                }
            }
        }

        @Override
        public final synchronized String format( LogRecord record ) {
            StringBuilder buffer = new StringBuilder(256);
            formatMessage(record, buffer);
            buffer.append(LINE_SEPAR);
            appendThrown( record.getThrown(), buffer );
            return buffer.toString();
        }

        /**
         * This does not override Formatter.formatMessage. It fills args in place for the record
         * and appends the MessageFormat result.
         */
        private void formatMessage(LogRecord record, StringBuilder sb) {
            String msg = record.getMessage();
            
            if (null != args && args.length > 0) {
                // A null message becomes empty text so that MessageFormat does not print the word
                // null.
                args[POS_MSG] = null != msg ? msg : "";
                
                // The date slot is non-null only when the pattern uses {1}, so the time is only
                // updated then.
                if (args.length > POS_DATE && null != args[POS_DATE]) {
                    date.setTime(record.getMillis());
                }
                // Patterns with fewer than three slots have no level slot, and writing one would
                // overflow the array.
                if (args.length > POS_LEVEL) {
                    args[POS_LEVEL] = getLevelDesc(record.getLevel());
                }

                //other arguments
                Object[] params = record.getParameters();
                if (null != params) {
                    // Record parameters start at {3}. For LoggerEx records the parameters are
                    // [location, thread id], so {3} is the location and {4} the thread id. Only as
                    // many as the pattern has slots for are copied, e.g. one for the default
                    // pattern.
                    final int initIndex = POS_COUNT; 
                    if (args.length >= initIndex) {
                        System.arraycopy(params, 0, args, initIndex,  args.length - initIndex);
                    }
                }
                
                sb.append(messageFormat.format(args));
            }
            else if (null != msg) {
                sb.append(msg);
            }
        }

        /**
         * The level is written as its setting tag: ALL 1, WARNING 2, SEVERE 3, OFF 4. A plain INFO
         * record rounds to 2 through levelIndex.
         */
        protected String getLevelDesc(Level level) {
            return String.valueOf(levelIndex(level) + 1);
        }

        /**
         * An exception while rendering the stack is reported to stderr, and the message line is
         * still returned.
         */
        protected void appendThrown(Throwable thrown, StringBuilder sb) {
            if (thrown != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    thrown.printStackTrace(pw);
                    pw.close();
                    StringBuffer buf = sw.getBuffer();
                    sb.append(buf, 0, buf.length());
                }
                catch (Exception ex) {
                    reportError(ex);
                }
            }
        }
    }
    
    /**
     * Console handler that splits output by level: records at or above levelErr go to err and the
     * others go to out, printed directly rather than through StreamHandler's own writer.
     */
    protected static class HandlerPrintStream extends StreamHandler {

        private final Level levelErr;
        private final  PrintStream out;
        private final  PrintStream err;

        /**
         * 
         * @param levelErr level from which stream err is used instead of stream out.
         * @param out stream for messages with levels lower than levelErr
         * @param err stream for levels equal or greater than levelErr
         */
        public HandlerPrintStream(Level levelErr, PrintStream out, PrintStream err)  {
            this.levelErr = levelErr;
            this.out = out;
            this.err = err;
            // StreamHandler.isLoggable rejects every record while no output stream is set, so one
            // is set here even though publish prints directly.
            super.setOutputStream(out);
        }

        @Override
        public synchronized void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            try {
                String msg = this.getFormatter().format(record);
                // configure passes WARNING, so warnings and errors go to System.err, and info
                // records, logged at ALL, go to System.out.
                PrintStream ps = record.getLevel().intValue() >= this.levelErr.intValue()?
                    this.err :
                    this.out;
                ps.print(msg);
            }
            catch (Exception ex) {
                // Formatting or printing errors go to stderr instead of propagating into the
                // caller of trace.
                LoggerEx.reportError(ex);
            }
        }
    }
    
    /**
     * Default folder: "debug" under the "qnext.home" property or under ~/.qnext
     */
    private static final File defaultFolder() {
        // Uses the home system property when it is set, otherwise a hidden folder under user.home,
        // and puts a debug folder inside it. Each step is guarded because System.getProperty can
        // throw SecurityException, and a failure falls back to a relative debug folder.
        File folder = null;
        try {
            String base = System.getProperty("qnext.home");
            if (null == base) {
                String home = System.getProperty("user.home", "");
                base = new File(home, ".qnext").getPath(); 
            }
            folder = new File(base, "debug");
        }
        catch (Throwable th){/**/}
        
        if (null == folder) {
            try {
                folder = new File("debug");
            }
            catch (Throwable th){/**/}
        }
        return folder;
    }

    /**
     * Resolution order: the named system property, then relativeFolder if it exists under the
     * working directory, then defaultFolder().
     */
    private static final File resolveFolder(String sysProp, String relativeFolder) {
        File folder = null;
        try {
            String path = System.getProperty(sysProp);
            // When the property is unset, path is null and new File(null) throws
            // NullPointerException, which sends control to the fallbacks.
            folder = new File(path);
        }
        catch (Throwable th){/**/}
                
        if (null == folder) { //fall back to the relative folder if it exists
            try {
                folder = new File(relativeFolder);
                // Unlike the property path, the relative folder is only taken if it already
                // exists.
                if (false == folder.exists()) {
                    folder = null;                        
                }
            }
            catch (Throwable th){folder = null;}
        }
        if (null == folder) {
            folder = defaultFolder();
        }
        return folder;        
    }
    
    /**
     * Base folder for relative log file paths, e.g. dev/log under the working directory when no
     * property is set and that folder exists.
     */
    protected static final File getFolderLog() {
        return resolveFolder("qnext.dev.log", "dev/log");
    }

    /**
     * Folder that LoggerProperties searches for the name_dev.properties file.
     */
    protected static final File getFolderProp() {
        return resolveFolder("qnext.dev.prop", "dev/prop");
    }    

    /**
     * Properties loaded from an optional file in the property folder. A missing or unreadable file
     * leaves the set empty, so every lookup returns null and callers use their defaults.
     */
    public static class LoggerProperties extends Properties implements ILoggerProperties {

        protected final String prefix;
        
        public LoggerProperties(String name) {
            this(name, true);
        }
        
        public LoggerProperties(String propFile, boolean lg) {
            // lg false gives no folder, so nothing is loaded.
            this(propFile, lg ? getFolderProp() : null);
        }
        
        public LoggerProperties(String propFile, File propFolder) throws NullPointerException {
            if (null == propFile) {
                throw new NullPointerException("prefix");
            }
            this.prefix = propFile;
           
            //will try to load if file exists 
            if (null != propFolder) {
                // e.g. propFile Net gives net_dev.properties; the file is only read if it exists.
                String propFileName = propFile.toLowerCase() + LOG_SUFFIX + ".properties"; 
                try {
                    File propPath = new File(propFolder, propFileName);
                    if (propPath.exists()) {
                        loadFromFile(propPath);
                    }
                }
                catch (Throwable th){/**/}
            }
        }
        
        /**
         * A load failure is reported to stderr rather than thrown, and the stream is closed in
         * every case.
         */
        protected void loadFromFile(File path) {
            InputStream is = null;
            try {
                is = new FileInputStream(path);
                super.load(is);
            }
            catch (Throwable th) {
                reportError("Logger: " + this.prefix + ". Cannot load properties file " + 
                            path + ": " + th.toString());
            }
            finally {
                if (null != is) { try { is.close(); } catch (IOException e) {/**/} }
            }
        }

        @Override
        public String getTag(String name) {
            // The key is used verbatim; LoggerEx adds its own prefix before calling.
            return super.getProperty(name);
        }
    }

    /**
     * Errors in the logger itself go straight to stderr, since they cannot be logged through it.
     */
    private static final void reportError(Throwable th) {
        System.err.println("LoggerEx error: " + th);
        th.printStackTrace();
    }
    private static final void reportError(String msg) {
        System.err.println("LoggerEx error: " + msg);
    }
    
    /**
     * Rounds a level up to the nearest of the four. INFO (800) and FINE (500) are at most WARNING
     * (900), giving 1; SEVERE gives 2; only levels above SEVERE (1000) give OFF's 3.
     */
    private static final int levelIndex(Level level) {
        if (level.intValue() <= Level.ALL.intValue()) {
            return INDEX_ALL;
        }
        else if (level.intValue() <= Level.WARNING.intValue()) {
            return INDEX_WARNING;
        }
        else if (level.intValue() <= Level.SEVERE.intValue()) {
            return INDEX_SEVERE;
        }
        else {
            return INDEX_OFF;
        }
    }

    /**
     * Cached level for each listed location, filled by configure. It is null when no locations
     * were given, and then every location falls back to SEVERE.
     */
    private final Map<String, Level> levelByLocation;
    private final ILoggerProperties properties;
    /**
     * Put in front of every setting key, and lowercased for the default log file name.
     */
    protected final String prefix;
    /**
     * The requested name, kept even if the registered logger ends up with a longer name.
     */
    protected final String name;
    /**
     * Records at or above this level beep; OFF disables the beep.
     */
    protected Level levelIndicate;
    private final Logger logger;
    
    /**
     * Uses the logger name as the prefix and allows a default log file.
     */
    public LoggerEx(String loggerName, String[] locations, ILoggerProperties properties) {
        this(loggerName, loggerName, locations, properties, true);
    }
    /**
     * Reads settings from name_dev.properties in the property folder.
     */
    public LoggerEx(String loggerName, String[] locations, boolean defaultFile) {
        this(loggerName, loggerName, locations, new LoggerProperties(loggerName), defaultFile);
    }
    public LoggerEx(String loggerName, String[] locations) {
        this(loggerName, locations, true);
    }
    /*
     * @loggerName name of the logger
     * @prefix prefix for all properties of the logger, also used for the default log file name
     * @locations list of the locations with level settings.
     * @properties properties instance for settings ot the logger. Is used with prefix
     * @defaultFile if the files has to be created (current folder or default folder)
     */ 
    public LoggerEx(String loggerName, String prefix,
                       String[] locations, ILoggerProperties properties, boolean defaultFile) {
        // Both names are required, because prefix builds every setting key and the default file
        // name.
        if (null == loggerName) {
            throw new NullPointerException("logger name");
        }
        else if (null == prefix) {
            throw new NullPointerException("logger properties prefix");
        }
        this.prefix = prefix;
        this.name = loggerName;
        this.levelByLocation = (null != locations) ? new HashMap<String, Level>(locations.length) : null;  
        this.properties = properties;
        
        final LogManager manager = LogManager.getLogManager();
        Logger logger = null;
        int index = 0; //doubled index
        // Lookup and creation happen under one lock, so two LoggerEx constructors racing for the
        // same name cannot both find it free.
        synchronized (Logger.class) {
            while (null == logger) {
                Logger existing = manager.getLogger(loggerName);
                // A name already held by the LogManager belongs to another logger. The name is
                // extended with the index digit, e.g. Net becomes Net0, and looked up again.
                if (null != existing) {
                    //has logger with such name - avoid doubled name initialization
                    reportError("Logger with the same name already exists " + loggerName);

                    if (index >= 10) {
                        //use existed instance
                        logger = existing;
                    }
                    else {
                        loggerName += String.valueOf(index);
                    }
                    continue;
                }
                logger = Logger.getLogger(loggerName);
            }
        }
        this.logger = logger;
        // Runs after every field is set, because it reads settings through getTag, which uses
        // prefix and properties, and it fills levelByLocation.
        configure(this.logger, locations, defaultFile);
    }
    
    private final void configure(Logger logger, String[] locations, boolean defaultFile) {
        
        // By default the logger name is put in front of the pattern, e.g. Net[{2}] {3}: {0}.
        String format = getTag(ILoggerProperties.KEY_LOG_FORMAT, 
                               name + DEFAULT_LOG_FORMAT);
        
        // Expected as host:port; when the value is absent, no socket handler is created.
        String address = getTag(ILoggerProperties.KEY_LOG_ADDRESS, null);
        
        //by default the name of the log file is based on the prefix.
        String logFilePath = null;
        // An explicit empty LogFile value turns the file off even when defaultFile is true;
        // otherwise prefix Net defaults to net.log.
        String path = getTag(ILoggerProperties.KEY_LOG_FILE, defaultFile? prefix.toLowerCase() + ".log" : null); 
        if (null != path && path.length() > 0) {
            try {
                File f = new File(path);
                // A relative path goes under the log folder, e.g. net.log becomes dev/log/net.log
                // when that folder is used.
                if (false == f.isAbsolute()) {
                    File baseFolder = getFolderLog();
                    if (null != baseFolder) {
                        f = new File(baseFolder, path);
                    }
                }
                logFilePath = f.getPath();
            }
            catch (Throwable th) {
                reportError(th);
            }
        }
        
        // Defaults as tags: file 2 (WARNING), console 3 (SEVERE), socket 3 (SEVERE).
        Level fileSpecLevel = LEVELS[INDEX_WARNING]; //default 
        Level consoleSpecLevel = LEVELS[INDEX_SEVERE]; //default
        Level socketSpecLevel = LEVELS[INDEX_SEVERE]; //default 

        consoleSpecLevel = getLevelTag(ILoggerProperties.KEY_LOG_LEVEL_CONSOLE, consoleSpecLevel);
        fileSpecLevel = getLevelTag(ILoggerProperties.KEY_LOG_LEVEL_FILE, fileSpecLevel);
        socketSpecLevel = getLevelTag(ILoggerProperties.KEY_LOG_LEVEL_SOCKET, socketSpecLevel);
        
        // spLevel becomes the logger's own level: the lowest handler level, but never above
        // SEVERE. For example, file 2 with the others at 3 gives WARNING, and turning every
        // handler OFF still leaves SEVERE.
        Level spLevel = LEVELS[INDEX_SEVERE]; //default
        if (consoleSpecLevel.intValue() < spLevel.intValue()) {
            spLevel = consoleSpecLevel;
        }
        if (fileSpecLevel.intValue() < spLevel.intValue()) {
            spLevel = fileSpecLevel;
        }
        if (socketSpecLevel.intValue() < spLevel.intValue()) {
            spLevel = socketSpecLevel;
        }
        if (null != locations) {
            //Precache specific locations levels. Common level should be suitable for all locations
            Level locSpec = spLevel;
            for (int i=0; i<locations.length; i++) {
                String loc = locations[i];
                // The full key is prefix + location + LogLevel, e.g. NetIoLogLevel; an unset
                // location takes spLevel.
                Level spec = getLevelTag(loc + "LogLevel", spLevel);
                
                Level existing = levelByLocation.get(loc);
                // A repeated location keeps its first level and is reported.
                if (null != existing) {
                    reportError("Doubled location: " + loc);
                }
                else {
                    this.levelByLocation.put(loc, spec);
                    if (spec.intValue() < locSpec.intValue()) {
                        locSpec = spec;
                    }
                }
            }
            //update levels for the logger and the console
            if (spLevel.intValue() > locSpec.intValue()) {
                consoleSpecLevel = spLevel = locSpec;
            }
        }
        // Defaults to tag 4, OFF, so no beep unless it is configured.
        this.levelIndicate = getLevelTag(ILoggerProperties.KEY_LOG_LEVEL_INDICATE, LEVELS[INDEX_OFF]); 

        boolean permitted = true;
        // Under a security manager, changing the logger can throw SecurityException; then no
        // handlers are added and a single message is reported.
        try {
            logger.setLevel(spLevel);
        }
        catch (SecurityException ex) {
            permitted = false;
        }
        catch (Throwable ex) {
            reportError(ex);
            //continue configuration
        }
        
        if (permitted) {
            try {
                // One formatter serves all handlers, which is why its format is synchronized. A
                // pattern with no {N} throws here and skips every handler.
                FormatterEx fmt = new FormatterEx(format);

                if (consoleSpecLevel != Level.OFF) {
                    try {
                        // Warnings and errors go to System.err and info to System.out.
                        Handler handler = new HandlerPrintStream(LEVELS[INDEX_WARNING], System.out, System.err);
                        handler.setFormatter(fmt);
                        handler.setLevel(consoleSpecLevel);
                        logger.addHandler(handler);
                    } 
                    catch (Exception ex) {
                        //just ignore handler for such error but we should report it
                        reportError(ex);
                    }
                }
                if (null != address && socketSpecLevel != Level.OFF) {
                    // Only an exact host:port pair is used; anything else, e.g. a value with no
                    // port, leaves the socket handler out without a report.
                    String[] p = address.split(":");
                    if (p.length == 2) {
                        try {
                            int port = Integer.parseInt(p[1].trim());
                            // The library SocketHandler connects in its constructor, so an
                            // unreachable address is reported and skipped.
                            Handler handler = new SocketHandler(p[0].trim(), port);
                            handler.setLevel(socketSpecLevel);
                            handler.setFormatter(fmt);
                            logger.addHandler(handler);
                        }
                        catch (Exception ex) {
                            //just ignore handler for such error but we should report it
                            reportError("Cannot open logger socket: " + ex.toString());
                        }
                    }
                }
                if (null != logFilePath && fileSpecLevel != Level.OFF) {
                    try {
                        File f = new File(logFilePath);
                        // The limit defaults to 2 MiB and is clamped to between 1 KiB and 10 MiB;
                        // the count defaults to 2 and is clamped to 1 to 5. E.g. a limit of 100
                        // becomes 1024 and a count of 9 becomes 5.
                        int limit = Math.max(Math.min(getTag(ILoggerProperties.KEY_LOG_FILE_LIMIT, 2 * 1024 * 1024), 10 * 1024 * 1024), 1024); 
                        int count = Math.max(Math.min(getTag(ILoggerProperties.KEY_LOG_FILE_COUNT, 2), 5), 1);
                    
                        Handler handler = new LoggerHandlerFile(f, limit, count);
                        handler.setLevel(fileSpecLevel);
                        handler.setFormatter(fmt);
                        logger.addHandler(handler);
                    } catch (Exception ex) {
                        //just ignore handler for such error but we should report it
                        reportError("Cannot open logger file: " + ex.toString());
                    }
                }
                //disabled by default 
                logger.setUseParentHandlers(false);
            }
            catch (SecurityException ex) {
                // A permission failure while adding handlers is reported once, below, like one
                // from setLevel.
                permitted = false;
            }
            catch (Throwable ex) {
                reportError(ex);
                //continue configuration
            }
        }
        if (false == permitted) {
            reportError("No permissions to control logger '" + name);
        }
    }
    
    /**
     * Reads a 1 to 4 tag whose default is the tag of defValue. Values outside 1 to 4, or
     * non-numeric ones, fall back to defValue: e.g. 0 or 9 give defValue, and 4 gives OFF.
     */
    private final Level getLevelTag(String name, Level defValue) {
        int index = getTag(name, levelIndex(defValue) + 1); // plus 1 because levelIndex is zero based and tag-numbers are not. 

        if (index < 1 || index > LEVELS.length) {
            return defValue;
        }
        return LEVELS[index - 1];
    }    
    
    /**
     * A location that is not listed acts as SEVERE, so only errors pass for it. An OFF location
     * never passes. Otherwise the level must be at least the location's own level.
     */
    private boolean isEnabled(String location, Level level) {
        Level spec = null;
        //first check location if it is exists then verify level with threshold.
        if (null != location && null != this.levelByLocation) {
            spec = this.levelByLocation.get(location); 
        }
        if (null == spec) {
            spec = LEVELS[INDEX_SEVERE]; //please see configure
        }
        return spec != Level.OFF && spec.intValue() <= level.intValue();
    }
    
    @Override
    public boolean canLog(String location) {
        // Asking with OFF, the highest level, passes for any location that is not set to OFF.
        return isEnabled(location, LEVELS[INDEX_OFF]);
    }
    
    @Override
    public boolean canLogInfo(String location) {
        // True only for locations set to tag 1 (ALL).
        return isEnabled(location, LEVELS[INDEX_ALL]);
    }

    @Override
    public boolean canLogWarn(String location) {
        // True for locations set to tag 1 or 2.
        return isEnabled(location, LEVELS[INDEX_WARNING]);
    }
    @Override
    public boolean canLogErr(String location) {
        // Also true for locations that are not listed, since they default to SEVERE.
        return isEnabled(location, LEVELS[INDEX_SEVERE]);
    }
    
    protected final Logger getLogger() {
        return logger;
    }
    
    /**
     * The key is prefix + name, e.g. prefix Net and name LogFile give NetLogFile. With no
     * properties source, every setting uses its default.
     */
    protected String getStringProperty(String name, String defValue) {
        if (null == this.properties) {
            return defValue;
        }
        String prop = prefix + name;
        String value = this.properties.getTag(prop);
        if (null == value) {
            value = defValue;
        }
        return value;
    }

    @Override
    public final String getTag(String name, String defValue) {
        return getStringProperty(name, defValue);
    }

    @Override
    public final boolean getTag(String name, boolean defValue) {
        // Accepts true or false in any letter case; anything else, e.g. yes, gives defValue.
        String s = getTag(name, (String)null);
        if (null != s) {
            if (s.equalsIgnoreCase(Boolean.FALSE.toString())) {
                return false;
            }
            else if (s.equalsIgnoreCase(Boolean.TRUE.toString())) {
                return true;
            }
        }
        return defValue;
    }

    @Override
    public final int getTag(String name, int defValue) {
        // A value that does not parse, including one with surrounding spaces, gives defValue; the
        // long and double overloads behave the same way.
        int iRet = defValue;
        String s = getTag(name, (String)null);
        if (null != s) {
            try {
                iRet = Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
            }
        }
        return iRet;
    }

    @Override
    public final long getTag(String name, long defValue) {
        long lRet = defValue;
        String s = getTag(name, (String)null);
        if (null != s) {
            try {
                lRet = Long.parseLong(s);
            }
            catch (NumberFormatException e) {
            }
        }
        return lRet;
    }

    @Override
    public final double getTag(String name, double defValue) {
        double lRet = defValue;
        String s = getTag(name, (String)null);
        if (null != s) {
            try {
                lRet = Double.parseDouble(s);
            }
            catch (NumberFormatException e) {
            }
        }
        return lRet;
    }
    
    @Override
    public final void traceInfo(String location, String message) {
        // Info is logged at Level.ALL, so it passes only locations and handlers set to tag 1, and
        // it never carries a stack.
        trace(LEVELS[INDEX_ALL], location, message, null);
    }

    @Override
    public final void traceWarn(String location, String message) {
        // Base element 2 makes the captured stack start at the caller, skipping trace and
        // traceWarn.
        trace(LEVELS[INDEX_WARNING], location, message, false, 2);
    }

    @Override
    public final void traceWarnStack(String location, String message) {
        trace(LEVELS[INDEX_WARNING], location, message, true, 2);
    }

    @Override
    public final void traceWarn(String location, String message, boolean compStack) {
        trace(LEVELS[INDEX_WARNING], location, message, compStack, 2);
    }

    @Override
    public final void traceWarn(String location, String message, Throwable th) {
        trace(LEVELS[INDEX_WARNING], location, message, th);
    }

    @Override
    public final void traceWarn(String location, Throwable th) {
        trace(LEVELS[INDEX_WARNING], location, null, th);
    }

    @Override
    public final void traceErr(String location, String message) {
        // Errors capture the caller's stack by default; traceErrNoStack does not.
        trace(LEVELS[INDEX_SEVERE], location, message, true, 2);
    }

    @Override
    public final void traceErrNoStack(String location, String message) {
        trace(LEVELS[INDEX_SEVERE], location, message, false, 2);
    }

    @Override
    public final void traceErr(String location, String message, boolean compStack) {
        trace(LEVELS[INDEX_SEVERE], location, message, compStack, 2);
    }

    @Override
    public final void traceErr(String location, String message, Throwable th) {
        trace(LEVELS[INDEX_SEVERE], location, message, th);
    }

    @Override
    public final void traceErr(String location, Throwable th) {
        trace(LEVELS[INDEX_SEVERE], location, null, th);
    }
    
    protected final void trace(Level level, String location, String message, boolean compStack, int baseElement) {
        // The dump is created in this method, so the two skipped frames are this method and the
        // public trace method that called it.
        Throwable th = compStack ? new LoggerEx.ExceptionStackDump(baseElement) : null; //compiles/builds stack
        trace(level, location, message, th);
    }

    protected final void trace(Level level, String location, String message, Throwable th) {
        // A null or empty location is logged as Default, which is treated like any other location
        // and passes at SEVERE unless listed.
        if (null == location || location.length() <= 0) {
            location = "Default";
        }
        // An error with neither a message nor a throwable gets a stack dump so that the record
        // still shows where it came from.
        if (null == th && null == message && level.intValue() >= LEVELS[INDEX_SEVERE].intValue()) {
            //Show some stack for logger
            th = new LoggerEx.ExceptionStackDump(2);
        }

        Logger logger = getLogger();
        // Both checks must pass: first against the logger's own level, then against the location's
        // level.
        if (false == logger.isLoggable(level)) {
            return;
        }
        if (false == isEnabled(location, level)) {
            return;
        }

        logger.log(createRecord(level, location, message, th));

        // The beep comes after logging, and only when an indicate level is set and this record
        // reaches it.
        if (level.intValue() >= this.levelIndicate.intValue() && levelIndicate != Level.OFF) {
            Toolkit tool = Toolkit.getDefaultToolkit();
            tool.beep();
        }
    }
    
    protected LogRecord createRecord(Level level, String location, String message, Throwable th) {
        LogRecord record = new LogRecord(level, message);       
        record.setThrown(th);
        // These become {3} (location) and {4} (thread id) in FormatterEx patterns.
        Object[] params = new Object[]{ location, Thread.currentThread().getId() };
        record.setParameters(params);
        return record;
    }
}
