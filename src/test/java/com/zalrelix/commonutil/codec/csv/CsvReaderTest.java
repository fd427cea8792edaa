/*
 * Checks CsvReader.read on semicolon-separated text with a header line. Quoted fields keep
 * separators, doubled quotes and line breaks, blank lines are skipped, and an unclosed quote
 * fails.
 */
package com.zalrelix.commonutil.codec.csv;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class CsvReaderTest {

    @Test
    public void readsQuotedFields() throws Exception {
        // The text mixes CRLF and LF endings and has one blank line, yet only two data rows come
        // back.
        final ICsvData data = CsvReader.read("name;quote;n\r\n\"Smith; J\";\"He said \"\"hi\"\"\";1\n\n"
                + "plain;\"two\nlines\";\n", ';');
        assertEquals(Arrays.asList("name", "quote", "n"), data.getHeaderLine());
        assertEquals(2, data.getLines().size());
        final Map<String, String> first = data.getLines().get(0);
        assertEquals("Smith; J", first.get("name"));
        assertEquals("He said \"hi\"", first.get("quote"));
        assertEquals("1", first.get("n"));
        final Map<String, String> second = data.getLines().get(1);
        assertEquals("two\nlines", second.get("quote"));
        // A trailing separator gives an empty last field, not a missing key.
        assertEquals("", second.get("n"));
        try {
            // This call has no separator argument and comma-separated text; the quote opened on
            // the second line never closes, so read must throw IOException.
            CsvReader.read("a,b\n\"open,1\n");
            fail("unclosed quote accepted");
        } catch (IOException expected) {
        }
    }
}
