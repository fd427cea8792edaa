package com.zalrelix.eim.model.filetransfer;

import java.io.File;

/**
 * File attributes like {@link #name}, {@link #size} and the resolved {@link #path}. <br><br>
 * 
 * The path can be set later, after negotiation, so access to it is synchronized.
 * Files are equal when their names are equal ignoring case.
 */
public class FileInfo
{
	/**
	 * May start null and can be set once later through setPath.
	 */
	private File path;
	/**
	 * Unique per file transaction. Name of object
	 */
	private final String name;
	private final long size;
	
	
	public FileInfo(final File path)
	{
		// Name and size are read from the file at construction; later changes to the file are not
		// reflected.
		this(path, path.getName(), path.length());
	}//FileInfo()
	
	/**
	 * Used on negotiation when file path is not resolved yet
	 * @param name
	 * @param size
	 */
	public FileInfo(final String name, final long size)
	{
		this(null, name, size);
	}//FileInfo()

	
	private FileInfo(final File path, final String name, final long size)
	{
		if(null == name)	throw new NullPointerException("File name");
		// Zero is accepted; only negative sizes are refused.
		if(size < 0)	throw new IllegalArgumentException("Negative file size: " + size);
		this.name = name;
		this.path = path;
		this.size = size;
	}//FileInfo()
	
	/**
	 * @return object location, can be null if not set
	 * @see {@link #setPath(File)}
	 */
	public synchronized File getPath() {
		return path;
	}

	/**
	 * Path is not allowed to set twice. Null is rejected.
	 */
	public synchronized void setPath(final File filePathNew)
	{
		if(null == filePathNew)
		{
			throw new NullPointerException("path");
		}
		// One-shot: a second call throws, even with the same path.
		if(null != this.path)
		{
			throw new IllegalStateException("path is alredy set: " + this.path);
		}
		this.path = filePathNew;
	}//setPath()
	
	/**
	 * @return file simple name used as unique identifier
	 */
	public final String getName() {
		return name;
	}

	/**
	 * The size reported on file before transfer started.
	 * @return size of the file
	 */
	public final long getSize() {
		return size;
	}

	@Override
	public final boolean equals(final Object obj) 
	{
		if (this == obj) return true;
		if(null == obj)	return false;
		if( this.getClass() != obj.getClass())
		{
			return false;
		}

		final FileInfo attr = (FileInfo) obj;
		// Only the name decides equality; path and size are ignored. So 'A.txt' equals 'a.txt'
		// whatever their sizes.
		if (!name.equalsIgnoreCase(attr.name)) return false;
		return true;
	}//equals()

	@Override
	public final int hashCode() 
	{
		// Lower-cased so names differing only in case hash alike, as equals needs.
		return this.name.toLowerCase().hashCode();
	}//hashCode()
	
	public String toString() 
	{
		return "name='" + name + "', path='" + this.path  + "', size=" + size;
	}//toString()


}//FileInfo
