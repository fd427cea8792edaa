package com.zalrelix.eim.model.picture;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supported types of pictures
 */
public enum EIMTypePicture
{
   /**
    * The patterns are compiled case-insensitive, and group 1 captures the name before the
    * extension. JPEG accepts .jpg and .jpeg but saves as .jpg.
    */
   JPEG("jpeg", "(.*)\\.(jpg|jpeg)$", "jpg", "JPEG"),
   PNG ("png",  "(.*)\\.png$",        "png", "PNG"),
   GIF ("gif",  "(.*)\\.gif$",        "gif", "GIF"),
   /**
    * GIF_ANIMATED shares the format and pattern of GIF, which is declared first. So
    * fromFormat("gif") and fromExtension always give GIF, and GIF_ANIMATED comes only from
    * GIFIcon.isAnimated().
    */
   GIF_ANIMATED ("gif",  "(.*)\\.gif$",   "gif", "Animated GIF"),
   BMP ("bmp",  "(.*)\\.bmp$",        "bmp", "BMP"),
   /**
    * Unknown format of data.
    */
   UNKNOWN(null, null, null, "Unknown");

   private static final int ONE_VALUE = 1;

   /**
    * Typical format name for ImageIO.
    */
   private final String format;

   /**
    * Pattern for file name.
    */
   private final Pattern pattern;

   /**
    * File extension preferred for saved image file (without dot).
    */
   private final String extension;

   /**
    * Description (human readable abbr).
    */
   private final String description;

   /*
    * Private methods
    */

   /**
    * Private constructor.
    * @param format ImageIO format name, for example <code>"jpeg"</code>, or null if unknown.
    * @param patternName pattern to determine format of files.
    * @param extension file extension preferred for saved image files.
    * @param description human readable description, for example <code>"JPEG"</code>.
    */
   private EIMTypePicture(final String format, final String patternName, final String extension,
                          final String description)
   {
      this.format = format;
      this.pattern = (null != patternName
            ? Pattern.compile(patternName, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
            : null);
      this.extension = extension;
      // A null description makes the constant's construction fail, so the enum class cannot
      // initialize.
      if (null == description)
         throw new NullPointerException();
      this.description = description;
   }

   /*
    * Public methods
    */
   /**
    * Return javax.imageio.* format name.
    * @return standard name.
    */
   public String getFormat()
   {
      return format;
   }

   /**
    * Return extension for files created with this type.
    * @return file extension preferred for saved image file (without dot).
    */
   public String getExtensionPrefer()
   {
      if (this == EIMTypePicture.UNKNOWN)
         throw new IllegalStateException("Extension is undefined for format " + this);
      return extension;
   }

   /**
    * Add name for these files.
    * @param name original name without extension
    * @return name updated with one extension (that is in {@link #getExtensionPrefer()}).
    * @throws IllegalStateException when this type is {@link #UNKNOWN}.
    */
   public String addExtensionPrefer(final String name)
   {
      if (this == EIMTypePicture.UNKNOWN)
         throw new IllegalStateException("Cannot add extension to type " + this);

      // Only this type's own extension is stripped. PNG turns "photo.PNG" into "photo.png", but
      // "photo.jpg" into "photo.jpg.png".
      final Matcher matcher = pattern.matcher(name);
      final String nameNoExt;
      if (matcher.matches())
        nameNoExt = matcher.group(ONE_VALUE);
      else
        nameNoExt = name;
      return nameNoExt + '.' + extension;
   }

   /**
    * Add name for these files.
    * @param fileDst destination file.
    * @return file with name changed: safe replace extension to one of {@link #getExtensionPrefer()}.
    * @throws IllegalStateException when this type is {@link #UNKNOWN}.
    */
   public File addExtensionPrefer(final File fileDst)
   {
      // A file without a parent keeps a bare name, because a null parent string makes File use
      // only the child name.
      return new File(fileDst.getParent(), addExtensionPrefer(fileDst.getName()));
   }

   /**
    * Verify name for match current pattern.
    * @param file name for valudation.
    * @return true if name match current pattern,
    * false if patterns are defined and not match,
    * or this type is {@link #UNKNOWN}.
    * @throws NullPointerException when name argument is <code>null</code>.
    */
   public boolean isSupportedName(final File file)
   {
      // The UNKNOWN test short-circuits before its null pattern is used.
      return this != UNKNOWN &&
            pattern.matcher(file.getName()).matches();
   }

   /**
    * Check that is format supported.
    * @param format format string for detection
    * @return true if EIMTypePicture defined for this format.
    * @throws NullPointerException when <code>format</code> is <code>null</code>.
    */
   public static final boolean isSupportedFormat(final String format)
   {
      if (null == format)
         throw new NullPointerException("format");
      for (final EIMTypePicture type : EIMTypePicture.values())
      {
         if (type == EIMTypePicture.UNKNOWN)
            continue;
         // Only format names are compared, not extensions, so "jpg" gives false while "JPEG" gives
         // true.
         if (type.getFormat().equalsIgnoreCase(format))
            return true;
      }
      return false;
   }


   /**
    * Return constant by it's javax.imageio.* format name.
    * @param format format name (will be trimmed and case-insensitive).
    * @return EIMTypePicture for parameter.
    * @throws IllegalArgumentException when passed value not defined in enum.
    */
   public static final EIMTypePicture fromFormat(final String format)
      throws IllegalArgumentException
   {
      if (null == format)
         throw new NullPointerException("format");

      // Surrounding spaces are ignored, so " PNG " gives PNG.
      final String formatTrim = format.trim();
      for (final EIMTypePicture type : EIMTypePicture.values())
      {
         if (type == EIMTypePicture.UNKNOWN)
            continue;
         if (type.getFormat().equalsIgnoreCase(formatTrim))
            return type;
      }
      throw new IllegalArgumentException("Unknown format: '" + formatTrim + '\'');
   }

   /**
    * Return constant by it's file name extension.
    * @param file file for determine format.
    * @return EIMTypePicture for specified file or NULL if unknown extension.
    * @throws NullPointerException when <code>file</code> is <code>null</code>.
    */
   public static final EIMTypePicture fromExtension(final File file) throws NullPointerException
   {
      if (null == file)
         throw new NullPointerException("file");

      for (final EIMTypePicture type : EIMTypePicture.values())
      {
         if (type == UNKNOWN)
            continue;

         if (type.isSupportedName(file))
            return type;
      }

      // returns null, not UNKNOWN
      return null;
   }

   /* (non-Javadoc)
    * @see java.lang.Enum#toString()
    */
   @Override
   public String toString()
   {
      // Prints the description, for example "Animated GIF", so this text is not the constant name
      // and will not work with valueOf.
      return this.description;
   }
}
