package com.zalrelix.commonutil.io.file;

import javax.swing.filechooser.FileSystemView;

/** File system helpers shared by the path utilities. */
final class FileSystemUtil {
	/** The platform's file system view. */
	static final FileSystemView FSV = FileSystemView.getFileSystemView();

	private FileSystemUtil() { }
}
