/*
 * Static file-system queries and path helpers built on one shared Swing FileSystemView, plus plain
 * string routines for names and extensions. Answers that depend on the operating system come from
 * getOS, whose codes 1, 4 and 2 drive the branches in isShortcut and matchesPattern. Many queries
 * catch security or other failures and answer false, null or a fallback value instead of throwing.
 */
package com.zalrelix.eim.util;

import com.zalrelix.commonutil.system.SystemInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

public final class FileSystemHelper
{
  private static final int shortcutMaxLength = 64;
  private static final String emptyTextA = "";
  private static final String emptyTextB = "";
  private static final Pattern pathPattern = Pattern.compile("",64);
  private static final int pathMaxLength = 259;
  private static final String emptyTextC = "";
  private static final Pattern unixNamePattern = Pattern.compile("");
  private static final int unixNameMaxLength = 255;
  private static final String emptyTextD = "";
  private static final Pattern macNamePattern = Pattern.compile("");

  private static final int macNameMaxLength = 255;
  private static final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
  private static final boolean useShellFolders = false;
  private FileSystemHelper()
  {
  } //ctor

  /** 1 = Windows, 4 = Mac, 2 = Unix and others */
  private static int getOS()
  {
    SystemInfo info = SystemInfo.getInfo();
    return info.isWindows() ? 1 : (info.isMac() ? 4 : 2);
  } //getOS
  /**
   * Tries name(N).ext in the parent folder, with N counting from 2, until a name does not exist.
   * For example "photo.jpg" leads to "photo(2).jpg", then "photo(3).jpg", and a name without a dot
   * such as "readme" gives "readme(2)". Nothing is created on disk, so the name is only free at
   * the moment it was checked. Once N reaches 1000 an IOException is thrown.
   */
  public static final File createUniqueFile(File file) throws IOException
  {
    // A file given without a parent path yields null here, which turns into a NullPointerException
    // on the next line.
    File fileFolder = file.getParentFile();
    if(false == fileFolder.exists())
      throw new FileNotFoundException("Parent path does not exist: "+fileFolder);
    String fileName = file.getName();
    int posDot = fileName.lastIndexOf('.');
    String ext = "";
    if((posDot >= 0) && (posDot < fileName.length()))
    {
      ext = fileName.substring(posDot);
      fileName = fileName.substring(0,posDot);
    }
    File fileUnique = file;
    int maxFiles = 1000;
    int nside = 2;
    while (true == fileUnique.exists())
    {
      if(nside >= maxFiles)
        break;
      fileUnique = new File(fileFolder, fileName+'('+nside+')'+ext);
      ++nside;
    }
    if(nside < maxFiles)
      return fileUnique;
    throw new IOException("Cannot create unique file name: "+file);
  } //createUniqueFile

  public static boolean isRealFile(File file)
  {
    try
    {
      // With a SecurityManager installed, a denied read makes the item count as not real. Without
      // one, only the shortcut test decides.
      SecurityManager sec = System.getSecurityManager();
      if(null != sec)
        sec.checkRead(file.getPath());
    } //try
    catch(SecurityException ioerr)
    {
      return false;
    }
    return (false == isShortcut(file));
  } //isRealFile

  public static boolean isTraversableDirectory(File path)
  {
    try
    {
      return ((null != path) && (false == isShortcut(path)) && fileSystemView.isTraversable(path));
    } //try
    catch(Throwable mayNPEandOthers)
    {
      return false;
    }
  } //isTraversableDirectory

  public static boolean isParentOf(File directory, File file)
  {
    if(null == directory)
      throw new NullPointerException("isParentOf - Folder");
    if(null == file)
      throw new NullPointerException("isParentOf - item");
    boolean parent = false;
    File tmp = file;
    // Walks upward from the item one parent at a time, asking at each level whether the directory
    // is the direct parent, so any ancestor yields true. The walk ends when the view returns no
    // further parent.
    while ((null != tmp) && (false == (parent = fileSystemView.isParent(directory, tmp))))
    {
      tmp = fileSystemView.getParentDirectory(tmp);
    } //while
    return parent;
  } //isParent

  public static boolean isShortcut(File item) //'path' may not exist
  {
    // On Windows the answer rests on the path suffix alone, so the item need not exist and the
    // disk is not touched. Paths of four characters or fewer are never treated as shortcuts.
    if(getOS() == 1)
    {
      String path = item.getPath();
      int slen = path.length();
      if(slen <= 4)
        return false;
      if(StringUtils.endsWith(path,"",true)|| StringUtils.endsWith(path,"",true) || StringUtils.endsWith(path,".url",true))
        return true;
      return false;
    } //decided by file suffix

    try
    {
      // Elsewhere a missing item is never a link. Security failures answer false silently, and
      // other failures print a stack trace and then also answer false.
      if (false == item.exists())
        return false;
      return fileSystemView.isLink(item);
    }
    catch (SecurityException ignore)
    {

    }
    catch(Throwable nonio)
    {
      nonio.printStackTrace();
    }
    return false;
  } //isShortcut

  public static boolean isRegularFileSystemItem(File absolute)
  {
    return ((absolute != null) && fileSystemView.isFileSystem(absolute) && (false == fileSystemView.isFileSystemRoot(absolute)) && (false == fileSystemView.isRoot(absolute)));
  } //isRegular

  public static boolean isFileSystemItem(File item)
  {
    return fileSystemView.isFileSystem(item);
  }

  public static boolean matchesPattern(int os, String fileName) throws NullPointerException
  {
    Pattern namePattern = null;
    int nameMaxLen = 255;
    // os picks the pattern and length limit: 1 checks against the path pattern capped at 259
    // characters, while 2 and 4 use the Unix and Mac name patterns capped at 255. Any other code
    // leaves the pattern null, so the result is false. An empty name is also false, and a null
    // name throws NullPointerException.
    if(os == 1)
    {
      namePattern = pathPattern;
      nameMaxLen = pathMaxLength;
    } //path
    else if (os == 2)
    {
      namePattern = unixNamePattern;
      nameMaxLen = unixNameMaxLength;
    }
    else if(os == 4)
    {
      namePattern = macNamePattern;
      nameMaxLen = macNameMaxLength;
    } //mac
    boolean matches = false;
    if ((fileName.length() > 0) && (fileName.length() <= nameMaxLen) && (null != namePattern))
      matches = namePattern.matcher(fileName).matches();
    // Every call echoes the name and its result to standard error.
    System.err.println(fileName+"\t->"+matches);

    return matches;
  } //matchesPattern

  public static boolean matchesPattern(String fileName)
  {
    return matchesPattern(getOS(),fileName);
  } //matchesPattern

  public static File getParentDirectory(File file)
  {
    try
    {
      return fileSystemView.getParentDirectory(file);
    }
    catch (SecurityException ioerr)
    {
      return file.getParentFile();
    }
  } //getParentDirectory

  public static String getDisplayName(File file)
  {
    try
    {
      return fileSystemView.getSystemDisplayName(file);
    } //try
    catch(Throwable noNPEorOther)
    {
      return null;
    }
  } //getDisplayName

  public static String getTypeDescription(File file)
  {
    return fileSystemView.getSystemTypeDescription(file);
  }


  public static File getDefaultDirectory()
  {
    return fileSystemView.getDefaultDirectory();
  }
  public static String replaceExtension(String fileName, String newExt)
  {
    int dotPos = fileName.lastIndexOf('.');
    String repFile;
    String ext = newExt.startsWith(".") ? newExt : "." + newExt;
    // A dot that is the last character does not count as an extension separator. "a.txt" with
    // "png" gives "a.png", "archive" with ".png" gives "archive.png", and "a." with "png" gives
    // "a..png".
    if((dotPos >= 0) && (dotPos < fileName.length()-1))
    {
      repFile = fileName.substring(0,dotPos)+ext;
    }
    else
    {
      repFile = fileName + ext;
    }
    return repFile;
  } //replaceExtension

  public static String getDisplayPath(File file)
  {
    if(null == file)
      throw new IllegalArgumentException("Invalid file");
    StringBuilder tmp = new StringBuilder();
    appendDisplayPath(file,tmp);
    return tmp.toString();
  } //getDisplayPath
  /**
   * Recurses to the top first, so display names are appended from the root down to the item, each
   * followed by File.separator, and the result ends with a separator. When the view finds no
   * parent, the java.io parent is tried before the item is treated as the top.
   */
  private static void appendDisplayPath(File file,StringBuilder tmp)
  {
    File parent = fileSystemView.getParentDirectory(file);
    if(null == parent)
      parent = file.getParentFile();
    if(null != parent)
      appendDisplayPath(parent,tmp);
    else
    {
      if(false == fileSystemView.isRoot(file)) //paranoia
        System.err.println("getParent() returns null for not root item: "+file);
    }
    tmp.append(fileSystemView.getSystemDisplayName(file));
    tmp.append(File.separator);
  } //appendDisplayPath

  public static File fileFromPath(String path)
  {
    if(null == path)
      throw new NullPointerException("path");
    return fileSystemView.createFileObject(path);
  } //fileFromPath

  public static File resolvePath(String pathParent, String pathSub)
  {
    return resolvePath(fileFromPath(pathParent),pathSub);
  } //resolvePath

  public static File resolvePath(File pathParent, String pathSub)
  {
    if(null == pathParent)
      throw new NullPointerException("pathParent");
    if(null == pathSub)
      throw new NullPointerException("pathSub");
    File res = fileSystemView.createFileObject(pathParent,pathSub);
    if(fileSystemView.isFileSystemRoot(res))
      res = fileFromPath(res.getPath());
    return res;
  } //resolvePath

  public final static String getExtension(File file)
  {
    String fileName = file.getName();
    int dotPos = fileName.lastIndexOf('.');
    // Returns the text after the last dot, without the dot, e.g. "gz" for "a.tar.gz". No dot or a
    // trailing dot gives null.
    return ((dotPos >= 0) && (dotPos < fileName.length()-1))?fileName.substring(dotPos+1):null;
  } //getExtension

}//class FileSystemHelper
