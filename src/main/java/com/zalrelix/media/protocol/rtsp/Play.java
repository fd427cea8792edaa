package com.zalrelix.media.protocol.rtsp;

public final class Play extends BaseRtsp {
	
	private String filename;
	private String serverAddress;
	
	
	public  Play(String filename) {
		this.filename = filename;
	}
	
	public void setServerAddress(String serverAddress) {		
		this.serverAddress = serverAddress;
	}

	protected final String getServerRTSP() throws Exception {
		
		// This local buf is separate from the inherited field. The header replaces anything passed
		// to setHeaders.
		StringBuffer buf = new StringBuffer("RTP-Info: url=rtsp://");	
		buf.append(serverAddress);
		buf.append("/");
		buf.append(filename);
		buf.append("/audio");
		buf.append("\r\n");
		headers = buf.toString();
		return super.getServerRTSP();
					
	}	
}
