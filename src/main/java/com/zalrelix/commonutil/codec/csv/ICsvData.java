/*
 * Parsed CSV result: header names plus one name-to-value map per row.
 */
package com.zalrelix.commonutil.codec.csv;

import java.util.List;
import java.util.Map;

public interface ICsvData {

    public List<String> getHeaderLine();

    public List<Map<String, String>> getLines();
}
