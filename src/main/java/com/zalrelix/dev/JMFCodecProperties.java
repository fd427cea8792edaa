/*
 * Static helpers that load java.util.Properties from a string or a file and write them back to a
 * string or a file. Failures are never thrown: they are logged as warnings, the loaders and
 * storeInFile return false, and storeInString returns null. Each stream is closed in finally, and
 * errors while closing are ignored.
 */
package com.zalrelix.dev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Some methods to store and load properties.
 */
public final class JMFCodecProperties {

    /**
     * Properties.load and store on byte streams use ISO-8859-1, so converting strings with the
     * same charset keeps the round trip consistent; characters that Latin-1 cannot hold become '?'
     * in getBytes.
     */
    private static final String ENCODING = "ISO-8859-1";

    /**
     * Entries are merged into the given Properties, replacing existing keys; a null strData raises
     * an exception that is caught, so the method returns false.
     */
    public static final boolean loadFromString(final String strData, final Properties properties) {
        boolean isTrue = false;
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(strData.getBytes(ENCODING));
            properties.load(is);
            isTrue = true;
        } catch (Exception e) {
            JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return isTrue;
    }

    /**
     * A missing or unreadable file ends in the catch block, so the method logs a warning and
     * returns false.
     */
    public static final boolean loadFromFile(final File file, final Properties properties) {
        boolean isTrue = false;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            properties.load(is);
            isTrue = true;
        } catch (Exception e) {
            JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return isTrue;
    }

    /**
     * Writes without a comment header.
     */
    public static final String storeInString(final Properties properties) {
        return storeInString(properties, null);
    }

    public static final String storeInString(final Properties properties, final String comment) {
        String strData = null;
        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream(2048);
            properties.store(os, comment);
            // Decodes with the same charset that store used for its bytes.
            strData = new String(os.toByteArray(), ENCODING);
        } catch (Exception e) {
            JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, e);
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return strData;
    }

    /**
     * Replaces any existing content of the file.
     */
    public static final boolean storeInFile(final Properties properties, final File file, final String comment) {
        boolean isTrue = false;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            properties.store(os, comment);
            isTrue = true;
        } catch (Exception e) {
            JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, e);
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return isTrue;
    }
}
