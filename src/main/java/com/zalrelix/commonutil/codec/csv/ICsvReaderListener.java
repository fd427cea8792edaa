/*
 * Callbacks for streaming CSV parsing: header first, then each data row, then end.
 */
package com.zalrelix.commonutil.codec.csv;

import java.util.List;
import java.util.Map;

public interface ICsvReaderListener {

    public void handleHeaderLine(List<String> headerLine);

    public void handleDataLine(Map<String, String> dataLine);

    public void handleEnd();

}
