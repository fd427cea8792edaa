package com.zalrelix.commonutil.dev;

/**
 * The one logger of the common utilities. Its levels come from "commonutil_dev.properties" in the
 * dev-prop folder, per location.
 */
public final class Logging {
    private static final String[] LOCATIONS = {
        "Json", "Xml", "Csv", "Image", "Security", "Stream", "File", "Sys"
    };

    private static volatile ILogger logger = null;

    private Logging() { }

    public static ILogger getLogger() {
        if (null == logger) {
            synchronized (Logging.class) {
                if (null == logger) {
                    logger = new LoggerEx("CommonUtil", LOCATIONS);
                }
            }
        }
        return logger;
    }
}
