/*
 * Size-rotating file handler for LoggerEx. The path is passed as a FileHandler pattern, and the
 * handler reports UTF-8 as its encoding.
 */
package com.zalrelix.commonutil.dev;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;

public class LoggerHandlerFile extends FileHandler {

    public LoggerHandlerFile(File logFile, int limit, int count) throws IOException, SecurityException {
        super(logFile.getPath(), limit, count);
    }
    
    @Override
    public String getEncoding() {
        return "UTF-8";
    }
}
