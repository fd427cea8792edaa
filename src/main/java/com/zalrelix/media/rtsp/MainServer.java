package com.zalrelix.media.rtsp;

import com.zalrelix.media.JMFPlugIns;

import java.io.File;

public class MainServer {

	public MainServer() {

		// Only entries 1 and 2 are used: RTSP listens on 554 and RTP ports start at 6970, with 2
		// port pairs.
		int [] all_ports = {1998,554,6970};

		int max = 2; // poortparen
		JMFPlugIns.registerRtsp();
		RtspManager rtsp = new RtspManager( all_ports[1],all_ports[2],max );
		// media files are served from the folder "media" in the working directory
		rtsp.setMediaLookup(new FolderMediaLookup(new File("media")));

		rtsp.startServer();
	}

	public static void main(String[] args) {
		new MainServer();
	}
}
