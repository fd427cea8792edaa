/*
 * Builds the OPTIONS reply: a 200 OK status line, CSeq, and a Public header listing the names set
 * with setSupportedCommands.
 */
package com.zalrelix.media.protocol.rtsp;

public final class Options extends BaseRtsp {
		
	private String RTSP[];
	
	public final void setSupportedCommands(String[] RTSP) {
		this.RTSP = RTSP;
	}


	
	protected String getServerRTSP() throws Exception {

		buf = new StringBuffer(ok_header);
		buf.append(CSeq.toString());
		buf.append(getSupportedCommands());
		buf.append(endline);
		
		
		return buf.toString();
	}

	
	
	

	
	private final String getSupportedCommands()throws Exception {
		
		StringBuffer b = new StringBuffer("Public: ");
		// Example: {"DESCRIBE", "SETUP"} gives "Public: DESCRIBE, SETUP"; the array must be set
		// before building.
		for (int i=0; i < RTSP.length; i++) {
			b.append(RTSP[i]);
			if (i != RTSP.length -1)
				b.append(", ");
		}
		
		return b.toString();
	}
}
