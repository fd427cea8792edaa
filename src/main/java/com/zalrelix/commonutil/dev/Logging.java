package com.zalrelix.commonutil.dev;

/**
 * The one logger of the common utilities. Its levels come from "commonutil_dev.properties" in the
 * dev-prop folder, per location.
 */
public final class Logging {
    private static final ILogger LOGGER = new LoggerEx("CommonUtil", new String[] {
        "Json", "Xml", "Csv", "Image", "Security", "Stream", "File", "Sys"
    });

    private Logging() { }

    public static ILogger getLogger() {
        return LOGGER;
    }
}
