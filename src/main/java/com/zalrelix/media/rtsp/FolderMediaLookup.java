package com.zalrelix.media.rtsp;

import com.zalrelix.media.parser.audio.AmrParser;

import java.io.File;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.protocol.DataSource;

/**
 * Serves the AMR files of one folder by file name.
 */
public class FolderMediaLookup implements MediaLookup {

	private final File folder;

	public FolderMediaLookup(File folder) {
		this.folder = folder.getAbsoluteFile();
	}

	/**
	 * Only a plain file directly in the folder is found; null otherwise.
	 */
	public File findMedia(String mediaName) {
		if (null == mediaName)
			return null;
		File file = new File(folder, mediaName);
		if (!folder.equals(file.getParentFile()) || !file.isFile())
			return null;
		return file;
	}

	/**
	 * A new connected file DataSource, or null if the media is missing or cannot be opened.
	 */
	public DataSource getDataSource(String mediaName) {
		File file = findMedia(mediaName);
		if (null == file)
			return null;
		try {
			return Manager.createDataSource(new MediaLocator(file.toURI().toURL()));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Name, duration (whole seconds, rounded up) and track count as the AMR parser reads them, or
	 * null if the media cannot be read.
	 */
	public MediaInfo getMediaInfo(String mediaName) {
		DataSource ds = getDataSource(mediaName);
		if (null == ds)
			return null;
		AmrParser parser = new AmrParser();
		try {
			parser.setSource(ds);
			final int tracks = parser.getTracks().length;
			final long duration = (long) Math.ceil(parser.getDuration().getSeconds());
			final String name = mediaName;
			return new MediaInfo() {
				public String getName() {
					return name;
				}

				public long getDuration() {
					return duration;
				}

				public int getTrackCount() {
					return tracks;
				}
			};
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			parser.close();
			ds.disconnect();
		}
	}
}
