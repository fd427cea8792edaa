package com.zalrelix.commonutil.media.image;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supported image formats with their format name aliases and file extensions.
 */
public enum ImageFormat
{
	/**
	 * The two indices select from the names list: JPEG reports "jpeg" from getFormat and prefers
	 * the extension "jpg", so addExtensionPrefer("a.jpeg") gives "a.jpg".
	 */
	JPEG("JPEG", 0, 1, "jpeg", "jpg"),
	PNG("PNG", 0, 0, "png"),
	GIF("GIF", 0, 0, "gif"),
	BMP("BMP", 0, 0, "bmp"),
	/**
	 * With no names, the constructor leaves names and namePattern null and both indices at -1.
	 * Every method that reads them must check for UNKNOWN first.
	 */
	UNKNOWN("Unknown", -1, -1);

	private static final int DEFAULT_VALUE = 1;

	private final String displayName;
	private final String[] names;
	private final Pattern namePattern;
	private final int formatIndex;
	private final int extensionIndex;

	ImageFormat(final String displayName, final int formatIndex, final int extensionIndex, final String ... names)
	{
		if (null == names || names.length <= 0)
		{
			this.names = null;
			namePattern = null;
			this.formatIndex = -1;
			this.extensionIndex = -1;
		}
		else
		{
			this.names = names;

			// Each index must point into names, or the constant cannot be constructed.
			if (formatIndex >= names.length || extensionIndex >= names.length)
				throw new IllegalArgumentException();

			final StringBuilder tmp = new StringBuilder(16); // optimistic
			// For JPEG this builds "(.*)\.(jpeg|jpg)$". Names are inserted without escaping, so
			// they must not contain regex metacharacters.
			tmp.append("(.*)\\.(");
			for (int i = 0; i < names.length; i++)
			{
				tmp.append(names[i]);
				if (i < names.length - 1)
					tmp.append('|');
			}
			tmp.append(")$");
			// Case-insensitive, so "PHOTO.JPG" is a supported JPEG name.
			namePattern = Pattern.compile(tmp.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

			this.formatIndex = formatIndex;
			this.extensionIndex = extensionIndex;
		}

		if (null == displayName)
			throw new NullPointerException();
		this.displayName = displayName;
	}//ImageFormat()

	/** @return the format name alias used for ImageIO or {@code null} if no formats */
	public String getFormat()
	{
		return null != names ? names[formatIndex] : null;
	}

	/** @return true if specified format equals to any supported format alias (case-insensitive) */
	public boolean isFormat(final String format)
	{
		// This guard keeps the loop below from running over the null names of UNKNOWN.
		if (this == UNKNOWN)
			return false;

		for (final String name : names)
			if (name.equalsIgnoreCase(format))
				return true;

		return false;
	}//isFormat()

	/**
	 * Preferable extension for the format.
	 * @return preferred extension
	 * @throws IllegalStateException if this format is Unknown
	 */
	public String getExtensionPrefer() throws IllegalStateException
	{
		if (this == UNKNOWN)
			throw new IllegalStateException("Extension is undefined for format " + this);
		return names[extensionIndex];
	}//getExtensionPrefer()

	/**
	 * Replaces an extension of this format (if any) with the preferred extension for the format
	 * @param file - file name
	 * @return new name
	 * @throws IllegalStateException if this format is Unknown
	 */
	public String addExtensionPrefer(String file) throws IllegalStateException
	{
		if (this == UNKNOWN)
			throw new IllegalStateException("Cannot add extension to type " + this);

		// matches() needs the whole name and (.*) is greedy, so only the last extension is
		// replaced: "x.jpeg.jpeg" becomes "x.jpeg.jpg". A name with a different extension keeps
		// it: "a.png" becomes "a.png.jpg".
		final Matcher matcher = namePattern.matcher(file);
		if (matcher.matches())
			file = matcher.group(1);

		return file + '.' + names[extensionIndex];
	}//addExtensionPrefer()

	/**
	 * Replaces an extension of this format (if any) with the preferred extension for the format
	 * @param fileIn
	 * @return new file in the same directory
	 * @throws NullPointerException if input file is {@code null}
	 * @throws IllegalStateException if this format is Unknown
	 */
	public File addExtensionPrefer(final File fileIn) throws NullPointerException, IllegalStateException
	{
		if (null == fileIn)
			throw new NullPointerException("file");

		// getParent() is null for a bare name, and File(null, child) then resolves the child on
		// its own.
		return new File(fileIn.getParent(), addExtensionPrefer(fileIn.getName()));
	}//addExtensionPrefer()

	/** @return true if the {@code file} has supported format extension */
	public boolean isSupportedName(final File file)
	{
		if (null == file)
			return false;
		return isSupportedName(file.getName());
	}//isSupportedName()

	/** @return true if the {@code name} has supported format extension */
	public boolean isSupportedName(final String name)
	{
		if (null == name)
			return false;
		return this != UNKNOWN && namePattern.matcher(name).matches();
	}//isSupportedName()

	/**
	 * Checks if specified format string matches any supported
	 * @return true if {@code format} is an alias of one of the formats
	 */
	public static final boolean isSupportedFormat(final String format)
	{
		if (null == format)
			return false;

		for (final ImageFormat f : values())
			if (f.isFormat(format))
				return true;
		return false;
	}//isSupportedFormat()

	/**
	 * @param format - format name (trimmed) to search {@link ImageFormat}
	 * @return matching {@link ImageFormat}
	 * @throws IllegalArgumentException if not matching
	 * @throws NullPointerException if input format is {@code null}
	 */
	public static final ImageFormat fromFormat(final String format) throws IllegalArgumentException
	{
		if (null == format)
			throw new NullPointerException("format");

		// Only this lookup trims, so " png " resolves to PNG here while isSupportedFormat(" png ")
		// is false.
		final String trimFormat = format.trim();
		// The first constant in declaration order wins. UNKNOWN never matches, so an unmatched
		// name always reaches the exception.
		for (ImageFormat imageFormat : ImageFormat.values())
			if (imageFormat.isFormat(trimFormat))
				return imageFormat;
		throw new IllegalArgumentException("Unknown format: '" + trimFormat + '\'');
	}

	/**
	 * @param format - format name (trimmed) to search {@link ImageFormat}
	 * @return matching {@link ImageFormat} or {@linkplain #UNKNOWN} if not matching
	 */
	public static final ImageFormat fromFormatOpt(final String format)
	{
		if (null == format)
			return UNKNOWN;

		final String trimFormat = format.trim();
		for (ImageFormat imageFormat : ImageFormat.values())
			if (imageFormat.isFormat(trimFormat))
				return imageFormat;

		return UNKNOWN;
	}

	/**
	 * @param file - file whose name extension is used to search {@link ImageFormat}
	 * @return matching {@link ImageFormat} or {@linkplain #UNKNOWN} if not matching
	 * @throws NullPointerException if input file is {@code null}
	 */
	public static final ImageFormat fromExtension(final File file) throws NullPointerException
	{
		if (null == file)
			throw new NullPointerException("file");
		for (ImageFormat imageFormat : ImageFormat.values())
			if (imageFormat != UNKNOWN && imageFormat.isSupportedName(file))
				return imageFormat;
		return UNKNOWN;
	}//fromExtension()

	@Override
	public String toString() { return displayName; }
}
