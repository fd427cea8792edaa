package com.zalrelix.commonutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import org.junit.Test;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.commonutil.dev.LoggerEx;
import com.zalrelix.commonutil.lang.date.DateFormatUtil;
import com.zalrelix.commonutil.lang.math.MathUtil;
import com.zalrelix.commonutil.lang.string.StringUtil;
import com.zalrelix.commonutil.security.CryptUtil;
import com.zalrelix.commonutil.system.SystemInfo;
import com.zalrelix.commonutil.system.Version;

public class CommonUtilTest {

    @Test
    public void base64AndY64RoundTrip() {
        final Random random = new Random(7);
        for (int len = 0; len < 70; len++) {
            final byte[] data = new byte[len];
            random.nextBytes(data);
            final String standard = Base64.getInstance(Base64.TYPE_BASE64).encodeToString(data, false);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), standard);
            assertArrayEquals(data, Base64.getInstance(Base64.TYPE_BASE64).decode(standard));
            final Base64 y64 = Base64.getInstance(Base64.TYPE_Y64);
            assertArrayEquals(data, y64.decode(y64.encodeToString(data, false)));
        }
        try {
            Base64.getInstance(3);
            fail("unknown type accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void digestsAndMd5Crypt() throws Exception {
        // The same value as "openssl passwd -1 -salt saltsalt password".
        assertEquals("$1$saltsalt$qjXMvbEw8oaL.CzflDtaK/", CryptUtil.encryptMD5Unix("password", "saltsalt"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", CryptUtil.encryptMD5Base16("hello"));
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest("abc".getBytes(StandardCharsets.UTF_8)),
                CryptUtil.encryptSHA1("abc"));
        try {
            CryptUtil.encryptMD5Unix(null, "salt");
            fail("null password accepted");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void versionParseAndCompare() throws Exception {
        assertTrue(Version.parseVersion("1.10").compareTo(Version.parseVersion("1.9")) > 0);
        assertEquals(0, Version.parseVersion("2.0.1").compareTo(new Version(2, 0, 1)));
        final Version jre = Version.parseVersionJre("1.6.0_21-beta");
        assertEquals(4, jre.getSize());
        assertEquals("beta", jre.getIdentifier());
        try {
            Version.parseVersion("1..2");
            fail("empty subversion accepted");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void stringDateAndMathRules() {
        assertEquals("b-a %1", StringUtil.formatArg("%2-%1 %%1", "a", "b"));
        assertEquals("x %3", StringUtil.formatArg("x %3", "a"));
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", DateFormatUtil.formatDateHttp(new Date(0)));
        assertEquals(5, MathUtil.limitInRange(9, 0, 5));
        assertEquals(-1, MathUtil.compare(1L, 2L));
        try {
            MathUtil.limitInRange(1, 5, 0);
            fail("inverted range accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            StringUtil.formatArg(null, "a");
            fail("null format accepted");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void systemInfoKnowsThisMachine() {
        final SystemInfo info = SystemInfo.getInfo();
        final String os = System.getProperty("os.name");
        assertEquals(os.startsWith("Linux"), info.isLinux());
        assertEquals(os.startsWith("Windows"), info.isWindows());
    }

    @Test
    public void loggerWritesRecordToItsFile() throws Exception {
        final File log = File.createTempFile("loggerex", ".log");
        log.deleteOnExit();
        final Properties props = new Properties();
        props.setProperty("TestLogLogFile", log.getAbsolutePath());
        props.setProperty("TestLogLogLevelFile", "1");
        props.setProperty("TestLogLogFileCount", "1");
        props.setProperty("TestLogLogLevelConsole", "4");
        final LoggerEx logger = new LoggerEx("TestLog", new String[] {"Here", "Quiet"}, props::getProperty);
        assertTrue(logger.canLogWarn("Here"));
        // An unknown location logs only SEVERE.
        assertFalse(logger.canLogWarn("Nowhere"));
        logger.traceWarn("Here", "first record");
        logger.traceWarn("Nowhere", "dropped record");
        final String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("first record"));
        assertFalse(text.contains("dropped record"));
    }
}
