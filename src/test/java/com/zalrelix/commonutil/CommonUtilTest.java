/*
 * Exercises several commonutil helpers, each test on its own. Base64 is checked against the JDK
 * encoder and Y64 by round trip, and MD5-crypt and digest output against fixed values. Also
 * covered are version parsing and ordering, placeholder formatting and range clamping, HTTP date
 * formatting from concurrent threads, and LoggerEx filtering by location. Each test also checks
 * one rejected input, through an expected exception or a null result.
 */
package com.zalrelix.commonutil;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.Test;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.commonutil.dev.LoggerEx;
import com.zalrelix.commonutil.lang.date.DateFormatUtil;
import com.zalrelix.commonutil.lang.math.MathUtil;
import com.zalrelix.commonutil.lang.string.StringUtil;
import com.zalrelix.commonutil.security.CryptUtil;
import com.zalrelix.commonutil.system.Version;

public class CommonUtilTest {

    @Test
    public void base64AndY64RoundTrip() {
        // The fixed seed gives the same data on every run; lengths 0 to 69 cover the empty input
        // and every remainder modulo 3, so both padding cases are encoded.
        final Random random = new Random(7);
        for (int len = 0; len < 70; len++) {
            final byte[] data = new byte[len];
            random.nextBytes(data);
            // The JDK basic encoder emits no line breaks, so equality here also shows this call
            // produced none for up to 69 bytes.
            final String standard = Base64.getInstance(Base64.TYPE_BASE64).encodeToString(data, false);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), standard);
            assertArrayEquals(data, Base64.getInstance(Base64.TYPE_BASE64).decode(standard));
            final Base64 y64 = Base64.getInstance(Base64.TYPE_Y64);
            // Y64 is only checked to decode its own output, not against fixed text.
            assertArrayEquals(data, y64.decode(y64.encodeToString(data, false)));
        }
        // characters outside the alphabet, also above 255, are skipped; an incomplete group gives null
        final Base64 base64 = Base64.getInstance(Base64.TYPE_BASE64);
        // Example: the alphabet characters YWJj form one group of four, decoding to the three
        // bytes a, b, c; the euro sign and CR LF between them are dropped.
        assertEquals("abc", new String(base64.decode("YW\u20acJj\r\n"), StandardCharsets.US_ASCII));
        // The char[] overload must also skip a character just above the one-byte range.
        assertEquals("abc", new String(base64.decode("YW\u0100Jj".toCharArray()), StandardCharsets.US_ASCII));
        // Three alphabet characters leave the group of four incomplete, so the result is null
        // rather than a partial decode.
        assertNull(base64.decode("YWJ"));
    }

    @Test
    public void digestsAndMd5Crypt() throws Exception {
        // The same value as "openssl passwd -1 -salt saltsalt password".
        assertEquals("$1$saltsalt$qjXMvbEw8oaL.CzflDtaK/", CryptUtil.encryptMD5Unix("password", "saltsalt"));
        // The Base16 form is the digest as 32 lowercase hex digits.
        assertEquals("5d41402abc4b2a76b9719d911017c592", CryptUtil.encryptMD5Base16("hello"));
        // encryptSHA1 returns raw digest bytes; BigInteger with signum 1 reads them as unsigned,
        // and %040x pads to the 40 hex digits of a 160-bit digest, keeping leading zeros.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                String.format("%040x", new BigInteger(1, CryptUtil.encryptSHA1("abc"))));
        try {
            // A null password must throw NullPointerException instead of producing a hash.
            CryptUtil.encryptMD5Unix(null, "salt");
            fail("null password accepted");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void versionParseAndCompare() throws Exception {
        // Parts compare as numbers: 10 is greater than 9, although "1.10" sorts before "1.9" as
        // text.
        assertTrue(Version.parseVersion("1.10").compareTo(Version.parseVersion("1.9")) > 0);
        // A parsed version equals one built from the same three parts.
        assertEquals(0, Version.parseVersion("2.0.1").compareTo(new Version(2, 0, 1)));
        // The JRE form splits into four numeric parts, 1, 6, 0 and 21, and keeps the text after
        // the dash as identifier.
        final Version jre = Version.parseVersionJre("1.6.0_21-beta");
        assertEquals(4, jre.getSize());
        assertEquals("beta", jre.getIdentifier());
        try {
            // Two dots in a row leave an empty part, which must be a ParseException.
            Version.parseVersion("1..2");
            fail("empty subversion accepted");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void stringDateAndMathRules() {
        // Example: %2 becomes b and %1 becomes a, while %% is an escaped percent, so %%1 stays a
        // literal %1.
        assertEquals("b-a %1", StringUtil.formatArg("%2-%1 %%1", "a", "b"));
        // A placeholder without a matching argument is left as it is.
        assertEquals("x %3", StringUtil.formatArg("x %3", "a"));
        // The argument order is value, lower, upper, so 9 is clamped to 5.
        assertEquals(5, MathUtil.limitInRange(9, 0, 5));
        // The result for less-than is exactly -1, not just any negative number.
        assertEquals(-1, MathUtil.compare(1L, 2L));
        try {
            // A lower bound above the upper bound is rejected.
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
    public void fourThreadsFormatTheirOwnDates() throws Exception {
        // Each thread formats only its own instant, 2000 times, while all four run at once; a
        // result that matches none of the expected texts shows the threads interfering.
        final long[] millis = {0L, 1000000000000L, 1500000000000L, 2000000000000L};
        final String[] expected = {"Thu, 01 Jan 1970 00:00:00 GMT", "Sun, 09 Sep 2001 01:46:40 GMT",
                "Fri, 14 Jul 2017 02:40:00 GMT", "Wed, 18 May 2033 03:33:20 GMT"};
        // All four threads add to this list, so it is synchronized.
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        final Thread[] threads = new Thread[4];
        for (int t = 0; t < 4; t++) {
            final int i = t;
            threads[t] = new Thread(() -> {
                for (int n = 0; n < 2000; n++) {
                    final String text = DateFormatUtil.formatDateHttp(new Date(millis[i]));
                    if (!expected[i].equals(text))
                        wrong.add(text);
                }
            });
            threads[t].start();
        }
        // join waits for every thread and makes what it added visible before the assertion.
        for (Thread thread : threads)
            thread.join();
        // Only the first three wrong texts are printed, so a failure message stays short; no
        // errors print as [].
        assertEquals("[]", wrong.subList(0, Math.min(3, wrong.size())).toString());
    }

    @Test
    public void loggerWritesRecordToItsFile() throws Exception {
        final File log = File.createTempFile("loggerex", ".log");
        log.deleteOnExit();
        final Properties props = new Properties();
        // Setting keys are the logger name followed by a setting name, here file, file level, file
        // count and console level.
        props.setProperty("TestLogLogFile", log.getAbsolutePath());
        props.setProperty("TestLogLogLevelFile", "1");
        props.setProperty("TestLogLogFileCount", "1");
        props.setProperty("TestLogLogLevelConsole", "4");
        // props::getProperty supplies each setting by key; Here and Quiet are the locations the
        // logger knows.
        final LoggerEx logger = new LoggerEx("TestLog", new String[] {"Here", "Quiet"}, props::getProperty);
        assertTrue(logger.canLogWarn("Here"));
        // An unknown location logs only SEVERE.
        assertFalse(logger.canLogWarn("Nowhere"));
        logger.traceWarn("Here", "first record");
        logger.traceWarn("Nowhere", "dropped record");
        // The file is read with no flush or close call, so the record must already be written when
        // traceWarn returns.
        final String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("first record"));
        // The warning for the unknown location must not reach the file.
        assertFalse(text.contains("dropped record"));
    }
}
