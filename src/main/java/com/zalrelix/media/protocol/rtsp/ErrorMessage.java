/*
 * Builds RTSP error replies: a status line chosen by the error code followed by the CSeq line and
 * a blank line. Only 404 and 455 are handled.
 */
package com.zalrelix.media.protocol.rtsp;

public class ErrorMessage extends BaseRtsp {

	private int errorcode=0;
	
	public static final int NOT_VALID_IN_THIS_STATE = 455;
	public static final int FILE_NOT_FOUND = 404;
	
	public void setErrorCode(int errorcode) {		
		this.errorcode = errorcode;
	}
	
	/**
	 * Overrides the modus dispatch entirely, so setModus has no effect here; any other code,
	 * including the default 0, throws.
	 */
	public String getAnswer() throws Exception {
		
		String error=null;

		switch(errorcode) {
			
		case FILE_NOT_FOUND:
			error = FileNotFound();
			break;
			
		case NOT_VALID_IN_THIS_STATE:			
			error = NotValidInThisState();
			break;

		default:	
			throw new Exception();
		}
		
		return error;
	}
	
	private final String NotValidInThisState() {		
		buf = new StringBuffer("RTSP/1.0 455 Method not Valid in this state\r\n");
		buf.append(getMiddle());
		return buf.toString();
	}
	
	
	private final String FileNotFound() {
		
		buf = new StringBuffer("RTSP/1.0 404 File not found\r\n");		
		buf.append(getMiddle());
		
		return buf.toString();
	}
	
	/**
	 * The CSeq line followed by the blank line; these replies carry no other headers.
	 */
	private final String getMiddle() {
		
		StringBuffer b = new StringBuffer(CSeq.toString());
		b.append("\r\n");
		return b.toString();
	}
	
	
	
}
