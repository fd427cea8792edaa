/*
 * Holds a text message made of a start line, named headers and a UTF-8 body, and converts it to
 * and from bytes. Subclasses supply the start line: appendStartLine writes it when serializing,
 * and isValidStartLine accepts or rejects it when parsing. Setting the body also parses it into
 * bodyBuffer and keeps Content-Length equal to the body's UTF-8 byte count. parse reads the header
 * bytes up to the first blank line and takes everything after it as the body.
 */
package com.zalrelix.eim.service.sip.message;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.bytes.ByteBufferUtil;
import com.zalrelix.eim.util.bytes.Headers;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;

public abstract class SipMessage {
    private static final String TO_HEADER = "To";
    private static final String FROM_HEADER = "From";
    private static final String VIA_HEADER = "Via";
    private static final String CSEQ_HEADER = "CSeq";
    private static final String CALL_ID_HEADER = "Call-ID";
    private static final String MAX_FORWARDS_HEADER = "Max-Forwards";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";
    
    private int sequence = 0x01;
    
    /**
     * These counters live only in fields: setCseq does not touch the CSeq header, and
     * setCseqHeader does not touch this field.
     */
    private int cseq = 0x00;
  
    protected final Headers headers = new Headers();
    protected final Headers bodyBuffer = new Headers();
    
    private String body = "";
  
    /**
     * Shared by all instances, so its position must not move; parse relies on its remaining()
     * staying 4 to step past the blank line.
     */
    private static final ByteBuffer headerEnd = Utf8Util.encode("\r\n\r\n");
    
    public final int getSequence() {
        return sequence;
    }
    
    public final void setSequence(int nSequence) {
        sequence = nSequence;
    }
    
    public final int getCseq() {
        return cseq;
    }
    
    public final void setCseq(int ncseq) {
        cseq = ncseq;
    }
    
    public final Headers getHeaders() {
        return headers;
    }

    public final Headers getBodyBuffer() {
        return bodyBuffer;
    } 
    
    public final void setTo(String to) {
        headers.put(TO_HEADER, to);
    }
    
    public final String getTo() {
        return headers.getValue(TO_HEADER);
    }
  
    public final void setFrom(String from) {
        headers.put(FROM_HEADER, from);
    }
    
    public final String getFrom() {
        return headers.getValue(FROM_HEADER);
    }
    
    public final void setVia(String via) {
        headers.put(VIA_HEADER, via);
    }
    
    public final String getVia() {
        return headers.getValue(VIA_HEADER);
    }
    
    public final void setCseqHeader(int cseq) {
        // Stores the number followed by a space, so 5 becomes "5 ".
        headers.put(CSEQ_HEADER, cseq + " ");
    }
    
    public final int getCseqHeader() {
        return headers.getInt(CSEQ_HEADER);
    }
    
    public final void setCallId(String callId) {
        headers.put(CALL_ID_HEADER, callId);
    }
    
    public final String getCallId() {
        return headers.getValue(CALL_ID_HEADER);
    }

    public final void setMaxForwards(int maxForwards) {
        headers.put(MAX_FORWARDS_HEADER, String.valueOf(maxForwards));
    }
    
    public final int getMaxForwards() {
        return headers.getInt(MAX_FORWARDS_HEADER);
    }
    
    public final void setContentType(String contentType) {
        headers.put(CONTENT_TYPE_HEADER, contentType);
    }
    
    public final String getContentType() {
        return headers.getValue(CONTENT_TYPE_HEADER);
    }
    
    private void updateContentLength(int contentLength) {
        // A zero length removes the header rather than writing Content-Length: 0, so an empty body
        // serializes without one.
        if (contentLength <= 0) {
            headers.remove(CONTENT_LENGTH_HEADER);
        } else {
            headers.put(CONTENT_LENGTH_HEADER, String.valueOf(contentLength));
        }
    }
    
    public final String getBody() {
        return body;
    }
    
    public final void setBody(String b) {
        // A null body becomes empty, which removes Content-Length.
        if (b == null) {
            b = "";
        }
        body = b;
        bodyBuffer.parse(b);
        // Counted in UTF-8 bytes, not chars: the body "é" has length 1 but gives Content-Length 2.
        updateContentLength(Utf8Util.encode(b).remaining());
    }
    
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // Layout is start line, CRLF, the headers' own text, CRLF, then the body.
        appendStartLine(sb);
        sb.append("\r\n");
        sb.append(headers);
        sb.append("\r\n");
        sb.append(body);
        return sb.toString();
    }
    
    public ByteBuffer[] toBuffers() {
        return new ByteBuffer[] {Utf8Util.encode(toString())};
    }
    
    public boolean parse(ByteBuffer buffer) {
        // Returns false without consuming anything until the blank-line terminator has arrived.
        int headerEndIndex = ByteBufferUtil.indexOf(buffer, headerEnd);
        if (headerEndIndex < 0) {
            return false;
        }
        
        ByteBuffer headerBuffer = buffer.slice();
        // Subtracting the position shows the index is counted from the buffer's start, so the
        // limit is the header length within the slice; headerLength then adds the 4 separator
        // bytes.
        headerBuffer.limit(headerEndIndex - buffer.position());
        int headerLength = headerBuffer.remaining() + headerEnd.remaining();
        String headerString = Utf8Util.decode(headerBuffer);
        int firstLineEnd = headerString.indexOf("\r\n");
  
        // The decoded text excludes the final blank line, so a start line with no header lines has
        // no CRLF here and is rejected.
        if (firstLineEnd == -1) {
            return false;
        }
        
        if (isValidStartLine(headerString.substring(0, firstLineEnd))){

            // Headers are parsed before the body is read, so they stay filled even if the body
            // step fails.
            headers.parse(headerString.substring(firstLineEnd));
  
            try {
                // Everything from the blank line to the buffer's limit becomes the body;
                // Content-Length is recomputed from it and is not used to bound it.
                setBody(Utf8Util.decode(buffer.slice().position(headerLength).
                        limit(buffer.remaining())));
                
                // The buffer is consumed only after the body is set, so on failure its position is
                // unchanged.
                buffer.position(buffer.limit());
            } catch (Exception e) {
                EIMLogger.getLogger().traceErr(EIMLogger.Loc.MSN, "Cannot parse slpMessage body", e );
                return false;
            }
            return true;
        }
        return false;
    }

    protected abstract boolean isValidStartLine(String startLine);
    
    protected abstract void appendStartLine(StringBuffer sb);
}
