/*
 * Parses CSV text whose first record is the header, using a CsvRecordReader and a chosen delimiter
 * (comma by default). The parse method pushes the header, then each data row as a map from header
 * name to value, then an end signal to an ICsvReaderListener. The read overloads either pass a
 * caller's listener through or use parseAll, which collects every event into a CsvData. String
 * overloads wrap the text in a StringReader and delegate to the Reader overloads.
 */
package com.zalrelix.commonutil.codec.csv;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CsvReader {

    private static final boolean FLAG_OFF = false;
    private static final boolean FLAG_ON = true;

    public final static char DEFAULT_DELIMITER = ',';

    public static ICsvData read(final Reader reader) throws java.io.IOException {
        return parseAll(new CsvRecordReader(reader, DEFAULT_DELIMITER));
    }

    public static ICsvData read(final Reader reader, final char delimiter) throws java.io.IOException {
        return parseAll(new CsvRecordReader(reader, delimiter));
    }

    public static void read(final Reader reader, ICsvReaderListener listener) throws java.io.IOException {
        parse(new CsvRecordReader(reader, DEFAULT_DELIMITER), listener);
    }

    public static void read(final Reader reader, final char delimiter, final ICsvReaderListener listener)
            throws java.io.IOException {
        parse(new CsvRecordReader(reader, delimiter), listener);
    }

    public static ICsvData read(final String csv) throws java.io.IOException {
        return read(new StringReader(csv));
    }

    public static ICsvData read(final String csv, final char delimiter) throws java.io.IOException {
        return read(new StringReader(csv), delimiter);
    }

    public static void read(final String csv, ICsvReaderListener listener) throws java.io.IOException {
        read(new StringReader(csv), listener);
    }

    public static void read(final String csv, final char delimiter, final ICsvReaderListener listener)
            throws java.io.IOException {
        read(new StringReader(csv), delimiter, listener);
    }

    /**
     * The anonymous listener copies the header and appends each row map; CsvData wraps these lists
     * without copying them.
     */
    private static ICsvData parseAll(final CsvRecordReader csvr) throws java.io.IOException {
        final List<String> headerLine = new LinkedList<String>();
        final List<Map<String, String>> lines = new LinkedList<Map<String, String>>();

        parse(csvr, new ICsvReaderListener() {

            public void handleHeaderLine(List<String> header) {
                headerLine.addAll(header);
            }

            public void handleDataLine(Map<String, String> dataLine) {
                lines.add(dataLine);
            }

            public void handleEnd() {
            }

        });
        return new CsvData(headerLine, lines);
    }

    /**
     * Listener calls are made in order: the header once, each data row, then handleEnd once,
     * unless a record read throws.
     */
    private static void parse(final CsvRecordReader csvr, final ICsvReaderListener listener) throws java.io.IOException {

        if (null == listener) {
            throw new NullPointerException("CSV listener");
        }

        // Everything runs inside try, so csvr.close() in finally runs even when the header is empty
        // or a read throws.
        try {
            final List<String> headerLine = new LinkedList<String>();
            final int headerCount = csvr.readRecord(headerLine);
            // A header record with no fields is logged and rejected, so no listener callback runs.
            if (headerCount == 0) {
                com.zalrelix.commonutil.dev.Logging.getLogger().traceWarn("Csv", "CSV header line is empty");
                throw new IllegalArgumentException("CSV header line is empty");
            }

            // Exceptions from listener callbacks are logged and swallowed, so one failing handler
            // call does not stop the parse.
            try {
                listener.handleHeaderLine(headerLine);
            } catch(Exception e) {
                com.zalrelix.commonutil.dev.Logging.getLogger().traceWarn("Csv", "CSV header line parsed, exception in the handler listener", e);
            }

            int lineIndex = 0;
            final List<String> dataLine = new ArrayList<String>(headerCount);
            // A single list is reused for every record, and reading stops once readRecord returns
            // zero or less.
            while (csvr.readRecord(dataLine) > 0) {
                final Map<String, String> data = new HashMap<String, String>();
                // Only columns present in both the header and the row are mapped; extra values are
                // dropped, and missing ones are absent from the map rather than null.
                int count = Math.min(headerCount, dataLine.size());
                for (int i = 0; i < count; i++) {
                    // Keys come from the same list handed to handleHeaderLine, and a repeated
                    // header name keeps only the later column's value.
                    data.put(headerLine.get(i), dataLine.get(i));
                }
                try {
                    listener.handleDataLine(data);
                } catch(Exception e) {
                    com.zalrelix.commonutil.dev.Logging.getLogger().traceWarn("Csv", "CSV data line parsed, exception in the handler listener", e);
                }
                // Cleared after the listener has received the map, which already holds the values,
                // so the next record starts from an empty list.
                dataLine.clear();
            }

            try {
                listener.handleEnd();
            } catch(Exception e) {
                com.zalrelix.commonutil.dev.Logging.getLogger().traceWarn("Csv", "CSV parsed all, exception in the handler listener", e);
            }

        } finally {
            csvr.close();
        }
    }

    /**
     * Returns its lists directly, so callers see and can change the collected data.
     */
    private static class CsvData implements ICsvData {

        private final List<String> headerLine;
        private final List<Map<String, String>> lines;

        public CsvData(List<String> headerLine, List<Map<String, String>> lines) {
            this.headerLine = headerLine;
            this.lines = lines;
        }

        public List<String> getHeaderLine() {
            return headerLine;
        }

        public List<Map<String, String>> getLines() {
            return lines;
        }

    }

}
