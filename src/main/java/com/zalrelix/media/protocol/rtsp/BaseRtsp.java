/*
 * Builds RTSP reply text from fragments stored on the instance. setCSeq and setSession append to
 * header prefixes, setHeaders adds raw header lines, and getAnswer chooses the server or client
 * builder by modus. Subclasses override getServerRTSP to add headers; with modus left at 0,
 * getAnswer returns null.
 */
package com.zalrelix.media.protocol.rtsp;

public abstract  class BaseRtsp {

	protected final String ok_header = new String("RTSP/1.0 200 OK\r\n");
	protected final String endline = new String("\r\n\r\n");
	protected StringBuffer CSeq = new StringBuffer("CSeq: ");
	
	protected StringBuffer Session = new StringBuffer("Session: ");
	
	protected StringBuffer buf;
	
	public static final int CLIENT_MODUS = 1;
	public static final int SERVER_MODUS = 2;
	
	protected int modus = 0;
	protected int session_id = -1;
	protected int ceq_id = -1;
	protected String headers;
	
	
	public void setModus(int modus) throws Exception {
		if (modus < CLIENT_MODUS || modus > SERVER_MODUS)
			throw new Exception();
		this.modus = modus;
	}
	
	/**
	 * Example: setCSeq(3) turns the prefix into "CSeq: 3\r\n"; each call appends to the existing
	 * buffer.
	 */
	public void setCSeq(int seq) {
		CSeq.append(seq);
		CSeq.append("\r\n");
		ceq_id = seq;
		
	}
	
	public void setSession(int session) {
		Session.append(String.valueOf(session));
		Session.append("\r\n");
		session_id = session;
	}

	
	public String getAnswer()throws Exception {

		String AnswerString=null;
		
		switch(modus) {
		case CLIENT_MODUS:
			AnswerString = getClientRTSP();
			break;
		case SERVER_MODUS:
			AnswerString = getServerRTSP();
			break;
		default:
			break;	
		}		
		return  AnswerString;
	}
	
	protected String getServerRTSP() throws Exception {
		
		buf = new StringBuffer(ok_header);
		buf.append(CSeq.toString());
		// The Session line appears only for positive ids; the unset default of -1 leaves it out.
		if (session_id > 0) 
			buf.append(Session.toString());
		
		if (null != headers)
			buf.append(headers);
		
		// The final CRLF adds the blank line that ends the header block; headers must carry their
		// own line endings.
		buf.append("\r\n");	
		return buf.toString();
	}
	
	public void setHeaders(String headers) {
		this.headers = headers;
	}
	
	
	protected String getClientRTSP() {
		
		return null;
	}
	

	
}
