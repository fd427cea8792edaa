package com.zalrelix.eim.service.session;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.util.bytes.ByteBufferUtil;
import com.zalrelix.eim.util.bytes.NumberUtil;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Line-based message. The header holds a three-character command, an optional numeric length, the
 * arguments and, for binary messages, a trailing payload size, and it ends with CRLF.
 */
public abstract class Message {
    private static final boolean DEBUG_BINARY = EIMLogger.getLogger().getTag("MsnLogMessageBinary", false);
    private String command;
    private int dataLength = -1;
    private final List<String> arguments = new ArrayList<String>();
    private byte[] payload;
    protected final Endpoint context;
    private static final Pattern HEADER_PATTERN = Pattern.compile("(\\S{3})(.*)");
    /**
     * The last space-separated number is the payload size, e.g. "ABC 5 x 12" gives command "ABC",
     * params " 5 x" and size 12.
     */
    private static final Pattern HEADER_WITH_LENGTH_PATTERN = Pattern.compile("(\\S{3})(.*) (\\d+)");
    /**
     * Shared buffer; its position must stay unchanged so remaining() stays 2.
     */
    private static final ByteBuffer CRLF = Utf8Util.encode("\r\n");

    protected Message(Endpoint context) {
        this.context = context;
    }

    public final Endpoint getContext() {
        return context;
    }

    /**
     * Returns the length.
     * @return int
     */
    public final int getLength() {
        return dataLength;
    }

    /**
     * Returns the command.
     * @return String
     */
    public final String getCommand() {
        return command;
    }

    protected boolean allowsLength() {
        return true;
    }

    final void setLength(int value) {
        if(allowsLength()) {
            this.dataLength = value;
        }
    }

    /**
     * Sets the command.
     * @param command The command to set
     */
    protected final void setCommand(String command) {
        this.command = command;
    }

    /**
     * Returns the argument at a given position.
     * @param  index    The index of the argument
     * @return String   The argument
     */
    protected final String getArgument(int index) {
        return(index < arguments.size()) ? arguments.get(index) : null;
    }

    /**
     * Returns the arguments count.
     * @return int
     */
    protected final int getArgumentCount() {
        return arguments.size();
    }

    /**
     * Sets the argument at a given position. If the argument is not set,
     * empty string arguments are added to fill in the space 
     * @param index    The index of the argument
     * @param argument The argument value
     */
    protected final void setArgument(int index, String argument) {
        int size = arguments.size();
        // Pads with empty strings up to index; with size 2 and index 4, three "" are added and
        // then index 4 is set.
        for(int idx = size - index - 1; idx < 0; idx++) {
            arguments.add("");
        }
        arguments.set(index, argument);
    }

    /**
     * Adds an argument.
     */
    protected final void addArgument(String argument) {
        if(argument != null) arguments.add(argument);
    }

    /** Removes all arguments */
    protected final void clearArguments() {
        arguments.clear();
    }

    /**
     * Overriden by descendants that have a data part.
     * 
     */
    protected boolean hasBinaryPayload() {
        return false;
    }

    /**
     * Returns the data.
     * @return byte []
     */
    protected final byte[] getPayload() {
        return payload;
    }

    /**
     * Sets the data.
     * @param data The data to set
     */
    protected final void setPayload(byte[] data) {
        // Ignored unless hasBinaryPayload is true; setPayloadString has no such check.
        if(hasBinaryPayload()) payload = data;
    }

    /**
     * Sets the data as a string
     * @param str
     */
    protected final void setPayloadString(String str) {
        payload = Utf8Util.toBytes(str);
    }

    /**
     * Tries to parse from the given buffer.
     * @param	buf		Input ByteBuffer
     * @return	boolean	True on success, otherwise false.
     */
    protected boolean parse(ByteBuffer buf) {
        int payloadLength;
        // Treated as an absolute index: the header slice length is crlfIndex minus the current
        // position.
        int crlfIndex = ByteBufferUtil.indexOf(buf, CRLF);
        if(crlfIndex < 0) {
            return false;
        }
        String header = Utf8Util.decode(buf.slice().limit(crlfIndex - buf.position()));

        Matcher matcher;
        if(hasBinaryPayload()) {
            matcher = HEADER_WITH_LENGTH_PATTERN.matcher(header);
        }
        else {
            matcher = HEADER_PATTERN.matcher(header);
        }
        if(!matcher.matches()) {
            return false;
        }

        if(hasBinaryPayload()) {
            payloadLength = NumberUtil.parseInt(matcher.group(3));
            // Incomplete input returns false before the position moves, as with a missing CRLF, so
            // the caller can retry once more bytes arrive.
            if(buf.limit() < crlfIndex + CRLF.remaining() + payloadLength) {
                return false;
            }
            buf.position(crlfIndex + CRLF.remaining());
            payload = new byte[payloadLength];
            buf.get(payload);
        }
        else {
            buf.position(crlfIndex + CRLF.remaining());
        }
        setCommand(matcher.group(1));

        String params = matcher.group(2);
        if(params != null) {
            clearArguments();

            StringTokenizer st = new StringTokenizer(params);

            // check first optional argument. could be number(length) or value
            if(allowsLength() && st.hasMoreTokens()) {
                String lengthOrFirstString = st.nextToken();
                // if
                // numeric
                // set
                // length
                if(NumberUtil.isInteger(lengthOrFirstString)) {
                    setLength(NumberUtil.parseInt(lengthOrFirstString));
                }
                else {
                    addArgument(lengthOrFirstString);
                }
            }

            // now parse all string arguments
            while(st.hasMoreTokens()) {
                addArgument(st.nextToken());
            }
        }
        return true; // success
    }

    /**
     * Builds the header line.
     * @return the header line of the message
     */
    private String buildHeader() {
        StringBuffer output = new StringBuffer();
        output.append(command);
        // Order is command, length, arguments, payload size; "ABC", 5, ["x"] and a 12-byte payload
        // give "ABC 5 x 12\r\n", which parse reads back.
        if(dataLength >= 0) {
            output.append(" ").append(dataLength);
        }
        for(String arg : arguments) {
            output.append(" ").append(arg);
        }
        if(payload != null) {
            output.append(" ").append(payload.length);
        }
        output.append("\r\n");
        return output.toString();
    }

    /**
     * Returns the byte buffers
     * 
     */
    protected ByteBuffer[] toBuffers() {
        ByteBuffer[] buffers = new ByteBuffer[payload == null ? 1 : 2];
        buffers[0] = Utf8Util.encode(buildHeader());
        if(payload != null) {
            // The payload array is wrapped, not copied.
            buffers[1] = ByteBuffer.wrap(payload);
        }
        return buffers;
    }

    public String toString() {
        // The payload dump is shown only when the MsnLogMessageBinary tag is on.
        if((payload != null) && DEBUG_BINARY) {
            StringBuffer output = new StringBuffer();
            output.append(buildHeader());

            // Append chunk
            output.append("====================").append("\r\n");
            output.append("     Chunk Debug    ").append("\r\n");
            output.append("====================").append("\r\n");
            output.append(Utf8Util.decode(payload)).append("\r\n");
            output.append("====================").append("\r\n");
            output.append(" Binary Chunk Debug ").append("\r\n");
            output.append("====================").append("\r\n");
            output.append(DbgEx.toString(payload, true));

            return output.toString();
        }
        return buildHeader();
    }

    public String toFullString() {
        if(payload == null) {
            return buildHeader();
        }

        StringBuffer output = new StringBuffer();
        output.append(buildHeader());
        output.append(Utf8Util.decode(payload));
        return output.toString();
    }
}
