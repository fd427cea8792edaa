package com.zalrelix.media.protocol.sdp;

import com.zalrelix.media.rtsp.MediaLookup;

public final class SdpProvider {

	private String name;

	private MediaInfo info ;
	private MediaLookup.MediaInfo mediaInfo ;
	private String serverAddress ;


	/**
	 * Blocks until probing of the local file finishes; mediaInfo stays null on this path.
	 */
	public SdpProvider( String name ) {
		this.name = name ;
		getMediaInfo("file:"+name);
	}

	/**
	 * Only mediaInfo is set here; name and info stay null.
	 */
	public SdpProvider( MediaLookup mediaLookup, String name ) {
		this.mediaInfo = mediaLookup.getMediaInfo(name);
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	private void getMediaInfo( String url ) {
		info = new com.zalrelix.media.protocol.sdp.MediaInfo( url );
		if (info.makeInfos()) {
			// Spins until the listener thread sets read; skipped when no processor could be made,
			// which leaves the track count at zero.
			while (!info.canRead()) {
				// do nothing
			}
		}
	}

	public int getTracks() {
		// Lookup info takes precedence over probed info.
		if (null != mediaInfo ) return mediaInfo.getTrackCount();
		return info.getTrackCount();
	}
	
	public String getSDP() throws Exception {

		StringBuffer buf = new StringBuffer() ;

		buf.append("v=0\r\n"); // protocol version
		//o=<username> <session id> <version> <network type> <address type> <address>
		buf.append("o=QnextStreaming ");
		// Session id is milliseconds divided by 300, e.g. 1500 ms gives 5; the version is the raw
		// milliseconds.
		buf.append( System.currentTimeMillis()/300L );
		buf.append( " ");
		buf.append( System.currentTimeMillis() );
		// setServerAddress must be called first; the address is appended as given.
		buf.append( " IN IP4 "); buf.append( this.serverAddress ); buf.append("\r\n");

		String name ;
		if ( null != mediaInfo ) name = mediaInfo.getName(); else name = this.name ;
		buf.append("s="); buf.append( name ); buf.append("\r\n");
		// connection data (the address is given in SETUP) and an unbounded session time
		buf.append("c=IN IP4 0.0.0.0\r\n");
		buf.append("t=0 0\r\n");

		// The duration comes from the lookup info; without it the range is left open-ended.
		buf.append("a=range:npt=0-"); if ( null != mediaInfo ) buf.append(mediaInfo.getDuration()); buf.append("\r\n");

		// audio media description
		buf.append("m=audio 0 RTP/AVP 96\r\n");
		buf.append("a=rtpmap:96 AMR-WB/16000/1\r\n");
		buf.append("a=control:audio\r\n");
		buf.append("a=fmtp:96 octet-align=1\r\n");

		return buf.toString();
	}
}
