package com.zalrelix.media.rtsp;

public class MainServer {

	public MainServer() {

		// Only entries 1 and 2 are used: RTSP listens on 554 and RTP ports start at 6970, with 2
		// port pairs.
		int [] all_ports = {1998,554,6970};

		int max = 2; // poortparen
		RtspManager rtsp = new RtspManager( all_ports[1],all_ports[2],max );

		rtsp.startServer();
	}

	public static void main(String[] args) {
		new MainServer();
	}
}
