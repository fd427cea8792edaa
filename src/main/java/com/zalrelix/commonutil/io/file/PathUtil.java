package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.lang.string.StringUtil;
import com.zalrelix.commonutil.system.SystemInfo;

import java.io.File;
import java.io.IOException;


public final class PathUtil {

	/**
	 * Walks from the last name component up through every parent. Any "." component, or a
	 * component the platform rejects, makes the path invalid, e.g. "a/./b" gives false.
	 */
	public static boolean isValidName(File path)
	 {
		if (null == path)
			throw new NullPointerException("file");
		
				File y = path;
		
				do {
					String sComponent = y.getName();
					if (sComponent.equals("."))
						return false;
					if (false == isValidComponent(sComponent))
						return false;
				} while (null != (y = y.getParentFile()));
				return true;
	 }

	 /**
	  * Only on Windows or an unrecognised OS are trailing dots and spaces rejected. Elsewhere
	  * every component passes, including an empty one.
	  */
	 private static boolean isValidComponent(String component)
	 {
		final SystemInfo info = SystemInfo.getInfo();
		      if ( (info.isWindows() || info.isUnknown())
		    		  && (StringUtil.isEndWith(component, ".", false) || StringUtil.isEndWith(component, " ", false)))
		    	  //names ending with a dot or a space are not valid here
			      return false;
		      
		      return true;
	 }
	/**
	 * <ul>
	 * 	<li>If extension contains a dot, e.g. <tt>".extension"</tt>, or not, e.g. <tt>"extension"</tt>,
	 * 	no matter: a leading dot is added when missing.</li>
	 * 	<li>If <tt>fileName</tt> already ends with the extension, <tt>fileName</tt> is returned intact.</li>
	 * </ul>
	 * 
	 * @param fileName
	 *            the documentName to which #extension should be appended; cannot be <tt>null</tt> or empty
	 * @param extension
	 *            the file extension, with or without dot
	 * @return <tt>fileName</tt> + '.' + <tt>extension</tt>;
	 * 		if <tt>fileName</tt> already ends with this
	 *         combination, nothing is added
	 * @throws NullPointerException
	 *             if fileName or extension are <tt>null</tt>
	 * @throws IllegalArgumentException
	 *             if <tt>fileName</tt> is empty or <tt>extension</tt> is empty or invalid.
	 */
	public static String ensureExtension(String fileName, String extension) throws NullPointerException,
			IllegalArgumentException {
		
		if (null == fileName)
			throw new NullPointerException("fileName");
		if (null == extension)
			throw new NullPointerException("extension");
		if (fileName.length() == 0)
			throw new IllegalArgumentException("empty fileName");
		if (extension.length() == 0 || false == isValidComponent(extension))
			throw new IllegalArgumentException("invalid extension" + extension);
		
		// Example: ("report", "pdf") gives "report.pdf". ("report.PDF", "pdf") stays unchanged
		// where file paths are case-insensitive, since the suffix check follows the platform's
		// case rule.
		if (false == extension.startsWith("."))
			extension = '.' + extension;
		
		if (StringUtil.isEndWith(fileName, extension, SystemInfo.getInfo().isCaseInSensitiveFilePath()))
			return fileName;
		
		return fileName + extension;
	}

	public static java.io.File ensureExtension(java.io.File file, String extension)
	 {
		if (null == file)
			throw new NullPointerException("file");

		String sFileName = file.getName();
		// The left operand is evaluated before the reassignment, so the old name is compared with
		// the new one. A new File is built only when the name changed; otherwise the same instance
		// is returned.
		if (false == sFileName.equals(sFileName = ensureExtension(sFileName, extension)))
			file = new File(file.getParent(), sFileName);

		return file;
	 }
	 
	 public static boolean isParentOf(java.io.File folder, java.io.File item)
	 {
		if (null == folder)
			throw new NullPointerException("folder");
		if (null == item)
			throw new NullPointerException("item");

		// Missing paths, or a folder the shell does not report as a directory, give false rather
		// than an exception.
		if (false==folder.exists() || false == item.exists())
			return false;

		if (false == folder.isDirectory())
			return false;

		// Climbs the item's ancestors, so a folder at any depth above the item counts, not only
		// the direct parent.
		File file = item;
		do {
			if (FileSystemUtil.FSV.isParent(folder, file))
				return true;

			file = FileSystemUtil.FSV.getParentDirectory(file);
		} while (null != file);

		return false;
	 }

	 /**
	  * Tells whether the path is traversable, optionally following links first.
	  * @param path File
	  * @param followLinks Boolean
	  * @return boolean
	  */
	 public static boolean isTraversable(final File path, boolean followLinks) throws NullPointerException
	 {
        if (null == path) {
            throw new NullPointerException("path");
        }

		// isLink and link resolution can throw. Any failure, including a Throwable, is reported as
		// not traversable.
		try {
			File f = path;
			if (followLinks)
				if (isLink(f))
					f = FileSystemUtil.FSV.getLinkLocation(f);

			return (FileSystemUtil.FSV.isTraversable(f));
		} catch (Throwable ex) {
			return false;
		}
	 }
	 public static boolean isTraversable(final File path) throws NullPointerException
	 {
		 return isTraversable(path, false);
	 }

	 
	 /**
	  * On Windows a link is recognised only by a .lnk, .pif or .url suffix, ignoring case. A path
	  * of four characters or fewer, such as ".lnk", is never a link. Elsewhere getCanonicalFile
	  * may throw IOException.
	  */
	 public static final boolean isLink(File guiltyPath) throws IOException
	 {
		 if (SystemInfo.getInfo().isWindows()) {
			 final String spath = guiltyPath.getPath();
			 if (spath.length() <= 4)
				 return false;
			 return (StringUtil.isEndWith(spath, ".lnk", true) || StringUtil.isEndWith(spath, ".pif", true) || StringUtil.isEndWith(spath, ".url", true));
		 } else {
			 //heuristic: a link's canonical name differs from its absolute name
			 return (false==guiltyPath.getAbsoluteFile().getName().equals(guiltyPath.getCanonicalFile().getName()));
		 }
	 }

	 public static boolean isCommonFile(File f) throws NullPointerException
	 {
		 if (null == f)
			 throw new NullPointerException("file");
		 // True for a file-system item that is not a root.
		 return (FileSystemUtil.FSV.isFileSystem(f) && false == FileSystemUtil.FSV.isRoot(f));
	 }
	 
	 public static final String getExtension(String nameFile) throws NullPointerException {
		 if (null == nameFile)
			 throw new NullPointerException("nameFile");
		 
		 final int extPos = nameFile.lastIndexOf('.');
		 // Returns null when there is no dot or the dot is the last character. Only the text after
		 // the last dot is returned, e.g. "a.tar.gz" gives "gz" and ".profile" gives "profile".
		 final String sExt = (extPos < 0 || extPos >= nameFile.length()-1)? null : nameFile.substring(extPos + 1);
		 return sExt;
	 }
	 public static final String getExtension(File f) {
		 if (null == f)
			 throw new NullPointerException("file");
		 return getExtension(f.getName());
	 }
}
