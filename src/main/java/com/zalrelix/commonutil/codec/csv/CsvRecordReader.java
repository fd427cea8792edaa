package com.zalrelix.commonutil.codec.csv;

import com.zalrelix.commonutil.io.stream.StreamUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Splits delimited text into records. A field in double quotes may hold the delimiter and line
 * breaks, and a doubled quote in it stands for one quote. Empty lines are skipped.
 */
final class CsvRecordReader {

    private static final int NONE = -2;

    private final Reader reader;
    private final char delimiter;
    /** A character read ahead after '\r', or NONE. */
    private int pending = NONE;

    CsvRecordReader(final Reader reader, final char delimiter) {
        this.reader = new BufferedReader(reader);
        this.delimiter = delimiter;
    }

    private int read() throws IOException {
        final int c = (NONE != pending) ? pending : reader.read();
        pending = NONE;
        return c;
    }

    /**
     * Reads the next record and adds its fields to the list.
     *
     * @return count of fields; 0 at the end of the text
     */
    int readRecord(final List<String> fields) throws IOException {
        int c = read();
        while ('\r' == c || '\n' == c) {
            c = read();
        }
        if (-1 == c) {
            return 0;
        }
        final StringBuilder field = new StringBuilder();
        int count = 0;
        boolean quoted = false;
        while (true) {
            if (quoted) {
                if (-1 == c) {
                    throw new IOException("CSV quoted field not closed: " + field);
                }
                if ('"' == c) {
                    c = read();
                    if ('"' != c) {
                        quoted = false;
                        continue;
                    }
                }
            } else if ('"' == c) {
                quoted = true;
                c = read();
                continue;
            } else if (delimiter == c || -1 == c || '\r' == c || '\n' == c) {
                fields.add(field.toString());
                field.setLength(0);
                count++;
                if (delimiter != c) {
                    if ('\r' == c && '\n' != (c = read())) {
                        pending = c;
                    }
                    return count;
                }
                c = read();
                continue;
            }
            field.append((char) c);
            c = read();
        }
    }

    /** Closes the reader. */
    void close() {
        StreamUtil.close(reader);
    }
}
