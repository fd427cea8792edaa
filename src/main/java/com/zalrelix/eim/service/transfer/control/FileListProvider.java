package com.zalrelix.eim.service.transfer.control;

import java.io.IOException;
import java.util.List;

/**
 * Something capable of providing a list of files for a session.
 */
public interface FileListProvider
	extends SessionComponent
{
	
	/**
	 * Returns a List of {@link FileEntry}s.
	 * 
	 * @return list of {@link FileEntry}s
	 */
	List getFiles() throws IOException;

}
