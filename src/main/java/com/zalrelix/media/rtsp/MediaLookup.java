/*
 * Resolves a media name to a data source, a file, or a summary of name, duration and track count.
 */
package com.zalrelix.media.rtsp;

import java.io.File;

import javax.media.protocol.DataSource;

public interface MediaLookup {

	DataSource getDataSource(String mediaName);
	File findMedia(String mediaName);
	MediaInfo getMediaInfo (String mediaName);
	
	public interface MediaInfo {
		String getName();
		long getDuration();
		int getTrackCount();
	}
}
