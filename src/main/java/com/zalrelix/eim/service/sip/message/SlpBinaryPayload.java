/*
 * Parses and writes the start line of an MSNSLP response. isValidStartLine checks the version and
 * stores the numeric status, and appendStartLine writes that status back with a reason phrase.
 */
package com.zalrelix.eim.service.sip.message;

/**
 * An MSNSLP response, started by a line such as "MSNSLP/1.0 200 OK".
 */
public class SlpBinaryPayload extends SipMessage {
    private static final String VERSION = "MSNSLP/1.0";

    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    protected boolean isValidStartLine(String startLine) {
        // The limit of 3 keeps a reason phrase that contains spaces in one part, so "MSNSLP/1.0
        // 603 Decline" splits into MSNSLP/1.0, 603 and Decline.
        String[] parts = startLine.split(" ", 3);
        if (parts.length < 2 || !VERSION.equals(parts[0])) {
            return false;
        }
        try {
            statusCode = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void appendStartLine(StringBuffer sb) {
        // The reason is rebuilt from the code alone, so a parsed reason phrase is not kept.
        sb.append(VERSION).append(' ').append(statusCode).append(' ').append(statusCode == 200 ? "OK" : "Decline");
    }
}
