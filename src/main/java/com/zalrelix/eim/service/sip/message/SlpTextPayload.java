/*
 * Parses and writes the start line of an MSNSLP request: a method, a routing target and the
 * version, each separated by a single space.
 */
package com.zalrelix.eim.service.sip.message;

/**
 * An MSNSLP request, started by a line such as "INVITE MSNMSGR:bob@example.com MSNSLP/1.0".
 */
public class SlpTextPayload extends SipMessage {
    private static final String VERSION = "MSNSLP/1.0";

    private String method;
    private String routing;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRouting(String routing) {
        this.routing = routing;
    }

    @Override
    protected boolean isValidStartLine(String startLine) {
        // Two spaces in a row, as in "INVITE  x MSNSLP/1.0", give four parts with one of them
        // empty, so the line is rejected.
        String[] parts = startLine.split(" ");
        if (parts.length != 3 || !VERSION.equals(parts[2])) {
            return false;
        }
        // The fields change only after the line has passed the check, so a rejected line leaves
        // the earlier values in place.
        method = parts[0];
        routing = parts[1];
        return true;
    }

    @Override
    protected void appendStartLine(StringBuffer sb) {
        sb.append(method).append(' ').append(routing).append(' ').append(VERSION);
    }
}
