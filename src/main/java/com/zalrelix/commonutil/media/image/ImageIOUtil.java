package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.io.base.IOExceptionEx;
import com.zalrelix.commonutil.io.stream.StreamUtil;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Static helpers for reading and writing images with ImageIO.
 */
public final class ImageIOUtil
{
	private static final String CODE_IMAGE = "Image";

	private static final ILogger logger = com.zalrelix.commonutil.dev.Logging.getLogger();
	/**
	 * Read once when the class loads. Later changes to the logger's level do not affect these
	 * checks.
	 */
	private static final boolean infoEnabled = logger.canLogInfo(CODE_IMAGE);

	private static final boolean ALLOW_SUBSAMPLING = true;

	/** Background used when an image has to be flattened for the output format */
	private static final Color BACKGROUND = Color.WHITE;

	private ImageIOUtil() {}//empty

	//reading formats
	private static final Set<ImageFormat> getFormats(final boolean isWrite)
	{
		final String[] formatsRead = isWrite ? ImageIO.getWriterFormatNames() : ImageIO.getReaderFormatNames();
		// Several ImageIO names ("jpg", "JPEG", "jpeg") map to one constant. The set removes those
		// duplicates and keeps first-seen order.
		final Set<ImageFormat> formatsOut = new LinkedHashSet<>();
		for (int i = 0; i < formatsRead.length; i++)
		{
			final String format = formatsRead[i];
			if ("wbmp".equalsIgnoreCase(format))
				continue;

			if (ImageFormat.isSupportedFormat(format))
				formatsOut.add(ImageFormat.fromFormat(format));

			else if (infoEnabled)
				logger.traceWarn(CODE_IMAGE, "Skip " + (isWrite ? "writer" : "reader") + " format " + format);
		}

		return formatsOut;
	}//getFormats()

	/**
	 * @return supported input image formats {@link ImageFormat#isSupportedFormat(String)}
	 */
	public static final Set<ImageFormat> getListFormatRead() { return getFormats(false); }

	/**
	 * @return supported output image formats {@link ImageFormat#isSupportedFormat(String)}
	 */
	public static final Set<ImageFormat> getListFormatWrite() { return getFormats(true); }

	/**
	 * Calculate subsampling for reading image with ImageIO
	 * @param inSize - input image size (width or height)
	 * @param prefSize - desired preferred image size (width or height)
	 * @return subsampling value (max is {@code inSize})
	 */
	public static final int calcSubsampling(final int inSize, final int prefSize)
	{
		final int subsamp;
		// The result keeps the sampled size at or above prefSize: ceil(inSize / subsamp) >=
		// prefSize. For example, 1000 to 100 gives 999/99 = 10, i.e. 100 pixels, and 1000 to 101
		// gives 9, i.e. 112 pixels.
		if (prefSize > inSize)
			subsamp = 1;
		else if (prefSize == 1)
			subsamp = inSize;
		else
			subsamp = (inSize - 1) / (prefSize - 1);
		// A prefSize of zero or less, or an inSize of zero, yields a value below 1. The result is
		// clamped, so subsampling is never less than 1.
		return subsamp < 1 ? 1 : subsamp;
	}//calcSubsampling()

	private static final String describe(final Object input)
	{
		final String infoIn;

		if (input instanceof File)
			infoIn = "File: " + input;
		else if (input instanceof byte[])
			infoIn = "Data: " + ((byte[])input).length;
		else
			infoIn = "Unknown: " + String.valueOf(input);

		return infoIn;
	}//describe()

	/**
	 * Reads an image from a file or byte array, trying every available reader,
	 * and subsamples it down towards the preferred size.
	 * @param preferredWidth - desired result width after image scaling
	 * @param preferredHeight - desired result height after image scaling
	 * @return subsampled image
	 */
	private static final BufferedImage readScaled(final Object input, final int imageIndex, final int preferredWidth, final int preferredHeight, final boolean preserveAspect)
		throws IOException, IllegalArgumentException
	{
		if (preferredWidth <= 0 || preferredHeight <= 0)
			throw new IllegalArgumentException("Invalid preferred output size " + preferredWidth + 'x' + preferredHeight);

		final ImageInputStream iis;
		if (input instanceof File)
			iis = ImageIO.createImageInputStream((File)input);
		else if (input instanceof byte[])
			iis = ImageIO.createImageInputStream(new ByteArrayInputStream((byte[])input));
		else
			throw new IllegalStateException();

		// ImageIO returns null when no stream provider accepts the input.
		if (null == iis)
			throw new IOException("Cannot create image stream from " + describe(input));
		try
		{
			final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			while (readers.hasNext())//try all readers
			{
				final ImageReader reader = readers.next();
				try
				{
					if ("wbmp".equals(reader.getFormatName()))
						continue;

					try
					{
						// The stream is rewound for each reader, with metadata ignored. Both
						// public callers read image index 0.
						iis.seek(0);
						reader.setInput(iis, false, true);
						final int wIn = reader.getWidth(imageIndex), hIn = reader.getHeight(imageIndex);
						final int widthOut, heightOut;
						{
							if (false == preserveAspect)
							{
								widthOut = preferredWidth;
								heightOut = preferredHeight;
							}
							else
							{
								// preserveAspect picks the smaller ratio, so the shorter side
								// lands on its preferred size. Example: 2000x1000 into 100x100
								// gives a coef of 10, so the target is 200x100.
								final double coef = ImageParamScale.calcScaleCoef(wIn, hIn, preferredWidth, preferredHeight, true);
								if (coef > 1)
								{
									widthOut = (int)(wIn / coef);
									heightOut = (int)(hIn / coef);
								}
								else
								{
									widthOut = preferredWidth;
									heightOut = preferredHeight;
								}
							}
						}
						final ImageReadParam param = reader.getDefaultReadParam();

						// Subsampling only ever reduces the size. An input already within the
						// target is read at full size.
						if (wIn > widthOut || hIn > heightOut)
						{//downscale
							final int xsub = calcSubsampling(wIn, widthOut);
							final int ysub = calcSubsampling(hIn, heightOut);

							final int xsubOut, ysubOut;
							// One factor for both axes keeps the aspect ratio. The smaller factor
							// keeps either side from dropping below its target. Example: 50x200
							// into 100x100 gives factors 1 and 2, so the image is read unscaled.
							if (preserveAspect)
								xsubOut = ysubOut = Math.min(xsub, ysub);
							else
							{
								xsubOut = xsub;
								ysubOut = ysub;
							}

							param.setSourceSubsampling(xsubOut, ysubOut, 0, 0);
						}

						/* Read the image with subsamples */
						final BufferedImage image = reader.read(imageIndex, param);
						if (infoEnabled)
							logger.traceInfo(CODE_IMAGE, "Loaded from '" + describe(input) + "'\n\tParams: sizeIn="
								+ wIn + 'x' + hIn + ", sizePref=" + widthOut + 'x' + heightOut
								+ " subsampling=" + param.getSourceXSubsampling() + 'x' + param.getSourceYSubsampling()
								+ "\n\tReal: " + image.getWidth() + 'x' + image.getHeight() + " type=" + image.getType()
								+ " CM=" + image.getColorModel());

						return image;
					}
					finally
					{
						// Runs on the success path too, once the image has been read.
						reader.dispose();
					}
				}
				catch (RuntimeException e)
				{
					// Only the last reader's failure propagates, with a runtime exception wrapped
					// in IOExceptionEx. Earlier failures are logged and the next reader is tried.
					if (false == readers.hasNext())
						throw new IOExceptionEx(e);

					logger.traceWarn(CODE_IMAGE, "Image load failed with " + reader + " from " + describe(input), e);
				}
				catch (IOException e)
				{
					if (false == readers.hasNext())
						throw e;

					logger.traceWarn(CODE_IMAGE, "Image load failed with " + reader + " from " + describe(input), e);
				}
			}//try all readers
			// Reached when there are no readers, or when the last reader was skipped as wbmp.
			throw new IOException("No image loader for " + describe(input));
		}
		finally
		{
			StreamUtil.close(iis);
		}
	}//readScaled()

	/**
	 * Read a first image from source to {@link BufferedImage} without composition; just sub-sample.
	 * @param file - source singular-image
	 * @param preferredWidth - desired result width after image scaling
	 * @param preferredHeight - desired result height after image scaling
	 * @return subsampled image
	 */
	public static final BufferedImage readScaledSingle(final File file, final int preferredWidth, final int preferredHeight, final boolean preserveAspect) throws IOException, IllegalArgumentException
	{
		return readScaled(file, 0, preferredWidth, preferredHeight, preserveAspect);
	}//readScaledSingle()

	/**
	 * Read a first image from source to {@link BufferedImage} without composition; just sub-sample.
	 * @param array - source singular-image data
	 * @param preferredWidth - desired result width after image scaling
	 * @param preferredHeight - desired result height after image scaling
	 * @return subsampled image
	 */
	public static final BufferedImage readScaledSingle(final byte[] array, final int preferredWidth, final int preferredHeight, final boolean preserveAspect) throws IOException, IllegalArgumentException
	{
		if (null == array)
			throw new NullPointerException("data");
		return readScaled(array, 0, preferredWidth, preferredHeight, preserveAspect);
	}

	//writing formats
	private static final void writeTo(final BufferedImage image, final ImageWriter writer, final Object outTyp) throws IOException
	{
		if (outTyp instanceof File)
			((File)outTyp).delete();
		final ImageOutputStream ios = ImageIO.createImageOutputStream(outTyp);
		if (null == ios)
			throw new IOException("Cannot create image stream from " + outTyp);

		try
		{
			writer.setOutput(ios);
			writer.write(image);
			// Flushes buffered bytes into the File or byte stream before the writer is released.
			ios.flush();
		}
		finally
		{
			writer.dispose();
			StreamUtil.close(ios);
		}
	}//writeTo()

	private static final BufferedImage convertForFormat(final BufferedImage imageIn, final ImageFormat format)
	{
		if (null == imageIn)
			throw new NullPointerException("image");
		if (null == format)
			throw new NullPointerException("format");
		if (format == ImageFormat.UNKNOWN)
			throw new IllegalArgumentException("Cannot use format for output: " + format);

		final ColorModel cm = imageIn.getColorModel();
		final BufferedImage im1;
		switch (format)
		{
			case JPEG:
				// An image whose color model has alpha is replaced. An indexed source keeps an
				// indexed type, other sources become 3-byte BGR, and BACKGROUND is passed along.
				if (ImageUtil.hasAlpha(cm))
				{//jpeg has no alpha
					if (infoEnabled)
						logger.traceWarn(CODE_IMAGE, "Cannot save JPEG in color model: " + cm);
					final int imageType = cm instanceof IndexColorModel ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_3BYTE_BGR;
					im1 = ImageConvertUtil.drawScaled(imageIn, imageIn.getWidth(), imageIn.getHeight(),
						imageType, BACKGROUND);
				}
				else
					im1 = imageIn;
				break;

			case PNG:
				if (ImageConvertUtil.losesAlpha(cm))
				{
					if (infoEnabled)
						logger.traceWarn(CODE_IMAGE, "Cannot save PNG in color model: " + cm);
					im1 = ImageConvertUtil.drawScaled(imageIn, imageIn.getWidth(), imageIn.getHeight(),
						BufferedImage.TYPE_INT_ARGB, null);
				}
				else
					im1 = imageIn;
				break;

			case GIF:
				if (ImageConvertUtil.flattenTranslucentGif && Transparency.TRANSLUCENT == cm.getTransparency() && !(cm instanceof IndexColorModel))
				{
					if (infoEnabled)
						logger.traceWarn(CODE_IMAGE, "Cannot save GIF in color model: " + cm);
					im1 = ImageConvertUtil.drawScaled(imageIn, imageIn.getWidth(), imageIn.getHeight(),
						BufferedImage.TYPE_BYTE_INDEXED, BACKGROUND);
				}
				else
					im1 = imageIn;
				break;

			default:
				im1 = imageIn;
		}
		return im1;
	}//convertForFormat()

	/**
	 * Save image to file, trying every available writer for the format.
	 * @param format - output format
	 * @param fileOut - output file
	 * @throws IOException - if all writers failed or there are no writers for the format
	 * @throws IllegalArgumentException - if the format is {@link ImageFormat#UNKNOWN}
	 */
	public static void write(final BufferedImage image, final File fileOut, final ImageFormat format) throws IOException, NullPointerException, IllegalArgumentException
	{
		if (null == fileOut)
			throw new NullPointerException("fileOut");

		final BufferedImage imageOut = convertForFormat(image, format);

		// UNKNOWN and null have already been rejected by convertForFormat, so getFormat() is
		// non-null here. For JPEG it is "jpeg".
		final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format.getFormat());
		IOException ex = null;
		// Writers are tried in order and the first success returns. Each failure is logged, and
		// only the last IOException is rethrown.
		while (writers.hasNext())//try all writers
		{
			try
			{
				writeTo(imageOut, writers.next(), fileOut);
				return;
			}
			catch (IOException e) {
				logger.traceErr(CODE_IMAGE, e);
				ex = e;
			}
		}//try all writers
		if (null != ex)
			throw ex;
		throw new IOException("No writers for format: " + format);
	}//write()

	/** Same as {@link #write(BufferedImage, File, ImageFormat)} but to array */
	public static byte[] write(final BufferedImage image, final ImageFormat format) throws IOException, NullPointerException, IllegalArgumentException
	{
		final BufferedImage imageOut = convertForFormat(image, format);

		final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format.getFormat());
		IOException ex = null;
		while (writers.hasNext()) // try all writers
		{
			try
			{
				// A fresh buffer for each attempt keeps bytes from a failed writer out of the
				// returned array.
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				writeTo(imageOut, writers.next(), out);
				return out.toByteArray();
			}
			catch (IOException e) {
				logger.traceErr(CODE_IMAGE, e);
				ex = e;
			}
		}

		if (null != ex)
			throw ex;

		throw new IOException("No writers for format: " + format);
	}
}
