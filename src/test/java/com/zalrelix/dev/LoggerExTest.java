/*
 * Checks that a LoggerEx held only by a local variable still writes to its file after several
 * garbage collections. The loop of gc calls and short sleeps gives the collector chances to run,
 * and the record is then read back from the file.
 */
package com.zalrelix.dev;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class LoggerExTest {

    @Test
    public void recordsReachTheFileAfterGarbageCollection() throws Exception {
        final File log = File.createTempFile("jmflogger", ".log");
        log.deleteOnExit();
        final Properties props = new Properties();
        props.setProperty("GcLogLogFile", log.getAbsolutePath());
        props.setProperty("GcLogLogLevelFile", "1");
        props.setProperty("GcLogLogLevelConsole", "4");
        // The level key for a location is the logger name, the location and LogLevel, here giving
        // location Here level 1.
        props.setProperty("GcLogHereLogLevel", "1");
        final LoggerEx logger = new LoggerEx("GcLog", new String[] {"Here"}, props::getProperty);
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(50);
        }
        logger.traceInfo("Here", "info after gc");
        // The file is read with no flush or close, so the record must be written when traceInfo
        // returns.
        final String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("info after gc"));
    }
}
