package com.zalrelix.commonutil.dev;

import java.util.logging.LogManager;

/**
 * Settings from the global LogManager properties; key names there must include the prefix.
 */
public class LoggerPropertiesManager implements LoggerEx.ILoggerProperties {

    protected final String prefix;
    private final LogManager manager;
    private final String defaultFileLevel = "4";
    
    public LoggerPropertiesManager(String name) {
        if (null == name) {
            throw new NullPointerException("prefix");
        }
        this.prefix = name;
        this.manager = LogManager.getLogManager();
    }
    
    @Override
    public String getTag(String name) {
        // The match ignores case, so any casing of this key returns the fixed tag below.
        if (name.equalsIgnoreCase(prefix + KEY_LOG_LEVEL_FILE)) {  
            //level tag 4 is OFF: the file log is turned off
            return defaultFileLevel;
        }
        
        //other keys are read from the LogManager properties
        try {
            return manager.getProperty(name);
        }
        catch (Exception ex) {
            return null;
        }
    }
}
