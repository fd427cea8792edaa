/*
 * Builds the 200 OK reply to DESCRIBE: Content-Base from the server address and file name, CSeq,
 * the SDP content headers, and the SDP body after the blank line.
 */
package com.zalrelix.media.protocol.rtsp;

public final class Describe extends BaseRtsp {

	private static final String sdptype = "Content-type: application/sdp\r\n" +
										  "Content-Length: ";  	 
	
	private String   sdp;
	private String   filename;
	private String   serverAddress;
	
	public  Describe(String filename) {
		this.filename = filename;
	}
	
	public void setServerAddress(String serverAddress) {		
		this.serverAddress = serverAddress;
	}

	public void setSdp(String sdp) {
		this.sdp=sdp;
	}

	protected final String getServerRTSP() throws Exception {		
		
		buf = new StringBuffer(ok_header);
		buf.append("Content-Base: rtsp://");
		buf.append(serverAddress);
		buf.append("/");
		buf.append(filename);
		buf.append("/\r\n");
		buf.append(CSeq.toString());
		buf.append(sdptype);
		// Content-Length is the SDP string's character count; setSdp must have been called, since
		// sdp is dereferenced here.
		buf.append(sdp.length());
		buf.append(endline);
		buf.append(sdp);
		
		return buf.toString();	
	}
	
	
	
}
