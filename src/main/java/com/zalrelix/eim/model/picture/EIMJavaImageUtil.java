package com.zalrelix.eim.model.picture;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.BinaryIo;
import com.zalrelix.utility.GIFIcon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Image utility functions.
 */
public final class EIMJavaImageUtil
{
   /*
    * Constants
    */

   /**
    * If true messages at INFO level will be written.
    */
   private static final boolean debugLogging =
         EIMLogger.getLogger().canLogInfo(EIMLogger.Loc.PICT);

   /**
    * If true created image will be wrapped with informations
    * about original format.
    * If true this require some memory for each icon stored in cache.
    * If false this may require CPU and temporary memory
    * for converting to other formats.
    */
   private static final boolean wrapIconData =
      EIMLogger.getLogger().getTag("PictWrapIconData", true);

   /**
    * Number of steps the size range is divided into when compressing the image.
    */
   private static final int maxCompressIterations =
      EIMLogger.getLogger().getTag("PictIterCompressMax", 5);

   /**
    * One (number one).
    */
   private static final int ONE = 1;

   /**
    * If true compressed image will be dumped to disk.
    */
   private static final boolean dumpCompressed =
      EIMLogger.getLogger().getTag("PictDumpCompress", false);

   /**
    * Transparent image will be converted to semi-transparent with this background color
    * before translation to JPEG format.
    */
   public static final Color BACKGROUND_DEF = Color.WHITE;

   private EIMJavaImageUtil()
   {
   }

   /*
    * Static methods
    */

   /**
    * Smart decompresion of image file that will find simplest format of returned Icon.
    * @param file input file to read.
    * @param sizePref preferred size of animated image (may be ignored for some).
    * @return simplest format icon that can represent this image.
    * @throws IOException on i/o error.
    */
   public static Icon decompress(final File file, final Dimension sizePref)
      throws IOException
   {
      // The whole file is read into memory before any format is tried.
      final byte[] data = BinaryIo.readFileBytes(file);
      String format = null;
      final String fileName = file.getName();
      // The text after the last dot is used as the ImageIO format name, for example "a.jpg" gives
      // "jpg". A name without a dot gives null, and readers are then found by probing the data.
      final int ixDot = fileName.lastIndexOf('.');
      if (-1 != ixDot)
         format = fileName.substring(ixDot + 1);

      return decompress(data, format, sizePref);
   }

   /**
    * Smart decompresion of image file that will find simplest format of returned Icon.
    * @param data input image data to decompress.
    * @param format format (<code>png</code>, <code>jpeg</code>) of image or <code>null</code>
    * to auto-detect format.
    * @param sizePref preferred size of animated image (may be ignored for some).
    * @return simplest format icon that can represent this image.
    * @throws IOException on i/o error.
    */
   public static Icon decompress(final byte[] data, final String format, final Dimension sizePref)
      throws IOException
   {
      if (null == data)
         throw new NullPointerException("data");

      // A single stream is shared by every candidate reader below.
      final ImageInputStream iis =
         ImageIO.createImageInputStream(new ByteArrayInputStream(data));
      try
      {

      final Iterator readers;
      // With a format name, readers are chosen by name without looking at the data. With null,
      // they are chosen by what the stream content matches.
      if (null != format)
         readers = ImageIO.getImageReadersByFormatName(format);
      else
         readers = ImageIO.getImageReaders(iis);

      IOException errRead = null;
      while (readers.hasNext())
      {
         final ImageReader reader = (ImageReader)readers.next();
         try
         {
            final String formatName = reader.getFormatName();
            // The continue still runs the finally block, so a skipped reader is disposed. If only
            // such readers match, the method ends in the "No readers" exception.
            if ("wbmp".equals(formatName))
            {
               // WBMP readers are skipped
               continue;
            }
            else if ("gif".equals(formatName))
            {
               // GIF data bypasses ImageIO and goes to GIFIcon as the full byte array, so every
               // frame is kept. 255x255 is passed when no preferred size is given.
               final GIFIcon animation =
                  new GIFIcon(data, (null != sizePref ? sizePref.width : 255),
                                    (null != sizePref ? sizePref.height : 255));
               return animation;
            }

            final BufferedImage image = readImage(reader, iis);
            Icon result = new ImageIcon(image);

            // Wrapping costs one retained copy of the source bytes per icon, but later lets
            // compress reuse them without re-encoding.
            if (wrapIconData)
            {
               // fromFormat throws IllegalArgumentException for a reader format outside
               // EIMTypePicture. That failure is only logged, and the plain ImageIcon is returned.
               try
               {
                  final EIMTypePicture typePicture = EIMTypePicture.fromFormat(formatName);
                  result = new EIMIconData((ImageIcon)result, data, typePicture);
               }
               catch (final Throwable ex)
               {
                  EIMLogger.getLogger().traceErr(EIMLogger.Loc.PICT, ex);
               }
            }

            return result;
         }
         catch (final IOException ex)
         {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.PICT, ex);
            errRead = ex;
         }
         finally
         {
            reader.dispose();
         }
      }

      // When every reader failed, the last read error wins. When no reader was tried, the message
      // carries a dump of the data only if INFO logging is on, and the length otherwise.
      if (null != errRead)
         throw errRead;
      else if (EIMLogger.getLogger().canLogInfo(EIMLogger.Loc.PICT))
         throw new IOException("No readers for image in format: " + format +
                               DbgEx.toString(" data: ", data, 0, 128, 0, true));
      throw new IOException("No readers for image in format: " + format +
                            " from data with length " + data.length);
      }
      finally
      {
         iis.close();
      }
   }

   /**
    * Decompress image from data.
    * @param data image data (for example JPEG or PNG file).
    * @param format format (<code>png</code>, <code>jpeg</code>) of image or <code>null</code>
    * to auto-detect format.
    * @return decompressed image in some default format.
    * @throws IOException on i/o error.
    */
   public static BufferedImage decompressImage(final byte[] data, final String format)
      throws IOException
   {
      // There is no null check here: null data fails inside ByteArrayInputStream with a
      // NullPointerException.
      final ImageInputStream iis =
         ImageIO.createImageInputStream(new ByteArrayInputStream(data));
      try
      {

      final Iterator readers;
      if (null != format)
         readers = ImageIO.getImageReadersByFormatName(format);
      else
         readers = ImageIO.getImageReaders(iis);

      IOException errRead = null;
      while (readers.hasNext())
      {
         final ImageReader reader = (ImageReader)readers.next();
         try
         {
            // Unlike decompress, GIF has no special case here, so ImageIO reads only the first
            // frame.
            if ("wbmp".equals(reader.getFormatName()))
            {
               // WBMP readers are skipped
               continue;
            }

            final BufferedImage result = readImage(reader, iis);
            return result;
         }
         catch (final IOException ex)
         {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.PICT, ex);
            errRead = ex;
         }
         finally
         {
            reader.dispose();
         }
      }

      if (null != errRead)
         throw errRead;
      else
         throw new IOException("No readers for image data in format: " + format);
      }
      finally
      {
         iis.close();
      }
   }

   /**
    * Read image.
    * @param reader reader to read image.
    * @param iis input stream with image data.
    * @return image object.
    * @throws IOException on I/O error.
    */
   private static BufferedImage readImage(final ImageReader reader,
                                          final ImageInputStream iis)
      throws IOException
   {
      // Binds the shared stream to this reader. Only image index 0 is read, so later frames of a
      // multi-image file are ignored.
      iis.seek(0);
      reader.setInput(iis);
      return reader.read(0, reader.getDefaultReadParam());
   }

   /**
    * Serialize buffered image to bytes as JPEG, PNG or other.
    * @param image input image.
    * @param format desired image format: gif, png, jpeg (or jpg), wbmp, BMP.
    * @return serialized form.
    * @throws IOException on I/O error.
    */
   public static byte[] compress(BufferedImage image, final String format)
      throws IOException
   {
      // JPEG cannot store transparency: convert to an opaque image type first
      final ColorModel colorModel = image.getColorModel();
      // JPEG cannot store alpha, so such images are redrawn opaque first. The match is
      // case-sensitive against EIMTypePicture.JPEG.getFormat(), so only that exact name triggers
      // the conversion.
      if (format.equals(EIMTypePicture.JPEG.getFormat()) &&
          (colorModel.hasAlpha() || ColorModel.OPAQUE != colorModel.getTransparency()))
      {
         EIMLogger.getLogger().traceWarn(EIMLogger.Loc.PICT,
                                         "Cannot save jpeg in color model: " + colorModel);

         final int desiredType;
         // An indexed source not already of the indexed type becomes indexed; any other image
         // becomes 3-byte BGR. convertImage paints transparent pixels in BACKGROUND_DEF.
         if (colorModel instanceof IndexColorModel &&
             BufferedImage.TYPE_BYTE_INDEXED != image.getType())
         {
            desiredType = BufferedImage.TYPE_BYTE_INDEXED;
         }
         else
         {
            desiredType = BufferedImage.TYPE_3BYTE_BGR;
         }
         image = convertImage(image, image.getWidth(), image.getHeight(), desiredType);
      }

      // save image to buffer
      final Iterator writers = ImageIO.getImageWritersByFormatName(format);
      IOException errWrite = null;
      while (writers.hasNext())
      {
         try
         {
            // Each attempt writes into a fresh buffer, so output from a writer that failed midway
            // is never returned.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            ImageWriter writer = null;
            ImageOutputStream ios = null;

            writer = (ImageWriter)writers.next();
            try
            {
               ios = ImageIO.createImageOutputStream(baos);
               writer.setOutput(ios);

               writer.write(image);

               // flush and close
               ios.flush();
            }
            finally
            {
               writer.dispose();
               if (null != ios)
                  ios.close();
            }

            return baos.toByteArray();
         }
         catch (final IOException ex)
         {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.PICT, ex);
            errWrite = ex;
         }
      }

      // The last writer error is rethrown. The generic message is used only when no writer exists
      // for the format.
      if (null != errWrite)
         throw errWrite;
      throw new IOException("No writers for format: " + format);
   }

   /**
    * Convert image to specified size and/or type.
    * @param image input image.
    * @param width desired width of output image.
    * @param height desired height of output image.
    * @param type desired type of BufferedImage like {@link BufferedImage#TYPE_INT_ARGB}.
    * @return image converted to desired size and type.
    * @throws IllegalArgumentException when type is {@link BufferedImage#TYPE_CUSTOM}.
    */
   public static final BufferedImage convertImage(final BufferedImage image,
                                                  final int width, final int height,
                                                  final int type)
   {
      // TYPE_CUSTOM cannot be passed to the BufferedImage(width, height, type) constructor, so it
      // is rejected here before anything is drawn.
      if (BufferedImage.TYPE_CUSTOM == type)
         throw new IllegalArgumentException("Invalid type: " + type);

      final int width0 = image.getWidth();
      final int height0 = image.getHeight();
      // With the same type and size, the input object itself is returned, not a copy.
      if (image.getType() == type &&
          width0 == width &&
          height0 == height)
      {
         return image;
      }

      // does not preserve transparency (colorModel with alpha)
      // see: image.getColorModel()
      final BufferedImage imageNew = new BufferedImage(width, height, type);
      final Graphics g = imageNew.createGraphics();
      // The whole source is scaled onto the whole target. Transparent source pixels are drawn in
      // BACKGROUND_DEF (white).
      g.drawImage(image, 0, 0, width, height, 0, 0, width0, height0, BACKGROUND_DEF, null);
      g.dispose();
      return imageNew;
   }

   /**
    * Scale the image to the given size. The type of the input image is kept; a custom
    * type is replaced by one with alpha when the input has alpha.
    * @param image original image read from file or web-service response.
    * @param size output size of the image.
    * @return resized image (may be the original image if size equals).
    */
   public static BufferedImage rescaleImage(final BufferedImage image,
                                            final Dimension size)
   {
      // A custom type is replaced by a constructible one so convertImage will not throw. Alpha is
      // checked first, so an indexed model with alpha becomes 4-byte ABGR.
      int type = image.getType();
      if (BufferedImage.TYPE_CUSTOM == type)
      {
         final ColorModel colorModel = image.getColorModel();
         if (colorModel.hasAlpha())
         {
            type = BufferedImage.TYPE_4BYTE_ABGR;
         }
         else if (colorModel instanceof IndexColorModel)
         {
            type = BufferedImage.TYPE_BYTE_INDEXED;
         }
         else
         {
            type = BufferedImage.TYPE_3BYTE_BGR;
         }
      }

      return convertImage(image, size.width, size.height, type);
   }

   /**
    * Convert icon to BufferedImage.
    * <b>Note:</b> If <code>image</code> is instance of {@link GIFIcon}, then first frame is returned.
    * @param icon image to be converted.
    * @param type BufferedImage type like {@link BufferedImage#TYPE_INT_ARGB} that used when for
    * icon conversion.
    * @return converted image.
    */
   public static final BufferedImage toBufferedImage(final Icon icon, final int type)
   {
      final BufferedImage image;
      // When the icon already holds a BufferedImage, that image itself is returned and type is
      // ignored.
      if (icon instanceof ImageIcon &&
          ((ImageIcon)icon).getImage() instanceof BufferedImage)
      {
         image = (BufferedImage)((ImageIcon)icon).getImage();
      }
      else if (icon instanceof GIFIcon &&
               ((GIFIcon)icon).getFirstFrame() instanceof BufferedImage)
      {
         image = (BufferedImage)((GIFIcon)icon).getFirstFrame();
      }
      else
      {
         // Otherwise the icon is painted over a white fill into a new image of the requested type.
         // An icon with zero width or height makes the BufferedImage constructor throw
         // IllegalArgumentException.
         final int width = icon.getIconWidth();
         final int height = icon.getIconHeight();
         image = new BufferedImage(width, height, type);
         final Graphics g = image.getGraphics();

         // paint the background
         g.setColor(BACKGROUND_DEF);
         g.fillRect(0, 0, width, height);

         icon.paintIcon(null, g, 0, 0);
         g.dispose();
      }

      return image;
   }

   /**
    * Serialize 'icon' as JPEG, PNG, GIF or BMP.
    * @param icon input icon to convert.
    * @param typeDefault default EIMTypePicture for compress: <code>JPEG</code>, <code>PNG</code>,
    * <code>GIF</code> or <code>BMP</code>.
    * @return serialized form of icon.
    * @throws IOException on I/O error (unsupported format or problems with IO subsystem).
    */
   private static final byte[] compressIcon(final Icon icon, final EIMTypePicture typeDefault)
      throws IOException
   {
      // JPEG gets an opaque BGR image, so compress needs no further conversion. Other formats get
      // ABGR so alpha can reach the writer.
      final BufferedImage image = toBufferedImage(icon,
                                                  typeDefault.equals(EIMTypePicture.JPEG)
                                                  ? BufferedImage.TYPE_3BYTE_BGR
                                                  : BufferedImage.TYPE_4BYTE_ABGR);
      return compress(image, typeDefault.getFormat());
   }

   /**
    * Serialize 'icon' as JPEG, PNG, GIF or BMP.
    * @param icon input icon to convert.
    * @param typeDefaultPref default EIMTypePicture for compress.
    * May be ignored depending on <code>useSourceFormat</code>.
    * @param useSourceFormat if true then source array will be scanned and used as output for compress.
    * @return serialized form of icon.
    * @throws IOException on I/O error (unsupported format or problems with IO subsystem).
    */
   public static final byte[] compress(final Icon icon, final EIMTypePicture typeDefaultPref,
                                       final boolean useSourceFormat)
      throws IOException
   {
      EIMTypePicture typeDefault = typeDefaultPref;
      byte[] data = null;

      // With source data available, the stored bytes are returned unchanged and typeDefaultPref is
      // ignored. The result may be the icon's own array.
      if (useSourceFormat)
      {
         if (icon instanceof IIconData)
         {
            final IIconData iconData = (IIconData)icon;
            typeDefault = iconData.getTypePicture();
            data = iconData.getData();
         }
         else if (icon instanceof GIFIcon)
         {
            // GIFIcon is accepted as IIconData.
            final GIFIcon gifIcon = (GIFIcon)icon;
            typeDefault = (gifIcon.isAnimated()
                     ? EIMTypePicture.GIF_ANIMATED
                     : EIMTypePicture.GIF);
            data = gifIcon.getData();
         }
      }

      // This also fails when useSourceFormat is false and typeDefaultPref is null or UNKNOWN.
      if (null == typeDefault || EIMTypePicture.UNKNOWN == typeDefault)
         throw new IOException("Unknown desired compress type: " + icon);

      // Re-encoding happens only when no source bytes were taken above.
      if (null == data)
         data = compressIcon(icon, typeDefault);

      return data;
   }

   /**
    * Serialize 'icon' to 'file' as JPEG, PNG, GIF or BMP.
    * Format of stored icon is determined by extension obtained from 'file'.
    * @param icon input icon to convert.
    * @param fileDstPref destination file with predefined extension.
    * @param useSourceFormat if true then source array will be scanned and used as output for compress.
    * @throws IOException when unsupported format or problems with IO subsystem.
    */
   public static final void compressToFile(final Icon icon,
                                           final File fileDstPref,
                                           final boolean useSourceFormat)
      throws IOException
   {
      EIMTypePicture typeDefault = null;
      byte[] data = null;

      if (useSourceFormat)
      {
         if (icon instanceof IIconData)
         {
            final IIconData iconData = (IIconData)icon;
            typeDefault = iconData.getTypePicture();
            data = iconData.getData();
         }
         else if (icon instanceof GIFIcon)
         {
            // GIFIcon is accepted as IIconData.
            final GIFIcon gifIcon = (GIFIcon)icon;
            typeDefault = (gifIcon.isAnimated()
                     ? EIMTypePicture.GIF_ANIMATED
                     : EIMTypePicture.GIF);
            data = gifIcon.getData();
         }
      }
      // The file extension decides the format only when the icon carries no known source type.
      if (null == typeDefault || EIMTypePicture.UNKNOWN == typeDefault)
         typeDefault = EIMTypePicture.fromExtension(fileDstPref);

      if (null == typeDefault || EIMTypePicture.UNKNOWN == typeDefault)
         throw new IOException("Desired compress type is unknown for " + fileDstPref);

      if (null == data)
      {
         data = compressIcon(icon, typeDefault);
      }
      // The saved name gets the extension of the chosen type. A PNG source written to "a.jpg" with
      // useSourceFormat becomes "a.jpg.png", because only the type's own extension is replaced.
      // Writing "a.PNG" as PNG gives "a.png".
      BinaryIo.writeFileBytes(data, typeDefault.addExtensionPrefer(fileDstPref));
   }

   /**
    * Try serialize image in any format.
    * @param bufImg input image.
    * @param formats unmodifiable set of supported formats.
    * @param settings connection settings or <code>null</code>.
    * @return compressed image.
    * @throws IOException on I/O error.
    */
   private static PictureData compressToAnyFormat(final BufferedImage bufImg,
                                                  final Set formats,
                                                  final IEIMCaps settings)
      throws IOException
   {
      byte[] data = null;
      IOException errCompress = null;
      EIMTypePicture type = null;

      // The iteration order of the set is the preference order, and the first format that encodes
      // successfully wins.
      for (final Iterator itFormat = formats.iterator();  itFormat.hasNext(); )
      {
         // Assigned before the attempt, so after the break type names the format that actually
         // produced data.
         type = (EIMTypePicture)itFormat.next();
         try
         {
            data = compress(bufImg, type.getFormat());
            // found supported format
            break;
         }
         catch (final IOException ex)
         {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.PICT, ex);
            errCompress = ex;
         }
      } // end for(all candidates)

      // The last encoder error is rethrown; the generic message is used only when the set was
      // empty.
      if (null == data)
      {
         if (null != errCompress)
            throw errCompress;
         throw new IOException("Cannot compress image in any of supported formats");
      }

      /*
       * Decompression is not required.
       * Source image is the same as compressed.
       */
      return new PictureData(type, data, new ImageIcon(bufImg), null, settings);
   }

   /**
    * Return <code>valueNew</code>, but guaranteed be range <code>valueMin</code>,
    * <code>valueMax</code>.
    * @param valueNew new value to limit.
    * @param valueMin min allowed value.
    * @param valueMax max allowed value.
    * @return limited value.
    */
   private static final int clampInt(final int valueNew, final int valueMin, final int valueMax)
   {
      // Example: clampInt(800, 48, 96) gives 96, and clampInt(30, 48, 96) gives 48. valueMin is
      // tested first.
      final int result;
      if (valueNew < valueMin)
         result = valueMin;
      else if (valueNew > valueMax)
         result = valueMax;
      else
         result = valueNew;
      return result;
   }

   /**
    * Return half from excess.
    * @param outerSize first argument.
    * @param innerSize second argument.
    * @return half from excess between first and second argument
    * or zero when first argument less than second.
    */
   private static final int halfExcess(final int outerSize, final int innerSize)
   {
      final int pad;
      // Integer division rounds down, for example (100, 61) gives 19. Callers use this as the
      // offset that centers the smaller span.
      if (outerSize > innerSize)
         pad = (outerSize - innerSize) / 2;
      else
         pad = 0;
      return pad;
   }

   /**
    * Resize and crop image to given sizes.
    * @param imageIn origial image.
    * @param sizeMin min picture size.
    * @param sizeMax max picture size.
    * @param type type of output image.
    * @return resized image.
    */
   static final BufferedImage scaleCrop(final BufferedImage imageIn,
                                        final Dimension sizeMin, final Dimension sizeMax,
                                        final int type)
   {
      if (null == imageIn)
         throw new NullPointerException("imageIn");
      if (null == sizeMin)
         throw new NullPointerException("sizeMin");
      // Positive minimum sizes guarantee the output BufferedImage is never zero-sized.
      if (0 >= sizeMin.width || 0 >= sizeMin.height)
         throw new IllegalArgumentException("Invalid min size " + sizeMin);
      if (null == sizeMax)
         throw new NullPointerException("sizeMax");
      if (sizeMax.width < sizeMin.width || sizeMax.height < sizeMin.height)
         throw new IllegalArgumentException("Max size smaller than min: " +
                                            sizeMax.width + 'x' + sizeMax.height + '<' +
                                            sizeMin.width + 'x' + sizeMin.height);

      final int widthIn = imageIn.getWidth();
      final int heightIn = imageIn.getHeight();
      // An image already inside the range is returned as the same object.
      if (widthIn <= sizeMax.width && widthIn >= sizeMin.width &&
          heightIn <= sizeMax.height && heightIn >= sizeMin.height)
      {
         return imageIn;
      }

      /*
       * Map a centered crop rectangle of the input image onto the output image.
       * The input is scaled down by aspectIn (never scaled up).
       */
      final double aspectIn = Math.max(Math.min((widthIn  / (double)sizeMax.width),
                                                (heightIn / (double)sizeMax.height)), 1);
      //
      // maximum size as width x height that not greather than sizeMax
      final int widthOut = clampInt(widthIn, sizeMin.width, sizeMax.width);
      // The output size is the input size clamped to the range, not a scaled size. For example,
      // 400x300 with min 48x48 and max 96x96 gives a 96x96 output. The scale factor is the smaller
      // of 400/96 and 300/96, which is 3.125, and never below 1, so the image is never enlarged.
      final int heightOut = clampInt(heightIn, sizeMin.height, sizeMax.height);

      //
      // crop rectangle in image
      final int widthInCrop = Math.min((int)(widthOut * aspectIn), widthIn);
      // For the 400x300 example the crop is 300x300 (96 * 3.125). The xIn0 offset is (400 - 300) /
      // 2 = 50, so the centered square is kept and the sides are cut.
      final int heightInCrop = Math.min((int)(heightOut * aspectIn), heightIn);
      final int xIn0 = halfExcess(widthIn, widthInCrop);
      final int yIn0 = halfExcess(heightIn, heightInCrop);

      //
      // draw crop rectangle to output
      final int widthOutDraw = Math.min(widthIn, widthOut);
      // For a 30x200 input in the same range, the output is 48x96 and the drawn strip is 30 wide.
      // The xOut0 offset is (48 - 30) / 2 = 9, leaving 9-pixel margins on both sides.
      final int heightOutDraw = Math.min(heightIn, heightOut);
      final int xOut0 = halfExcess(widthOut, widthOutDraw);
      final int yOut0 = halfExcess(heightOut, heightOutDraw);

      final BufferedImage imageOut = new BufferedImage(widthOut, heightOut, type);
      if (debugLogging)
      {
         EIMLogger.getLogger()
            .traceInfo(EIMLogger.Loc.PICT,
                       "Scale&Crop: " +
                       "SizeIn=" + widthIn + 'x' + heightIn +
                       ", SizeOut=" + widthOut + 'x' + heightOut +
                       ", Min=" + sizeMin.width + 'x' + sizeMin.height +
                       ", Max=" + sizeMax.width + 'x' + sizeMax.height +
                       ", RectIn=" + xIn0 + 'x' + yIn0 + ',' + widthInCrop + 'x' + heightInCrop +
                       ", RectOut=" + xOut0 + 'x' + yOut0 + ',' + widthOutDraw + 'x' + heightOutDraw);
      }

      final int xOut1 = xOut0 + widthOutDraw;
      final int yOut1 = yOut0 + heightOutDraw;
      final Graphics2D g = (Graphics2D)imageOut.getGraphics();
      try
      {
         // A new opaque BufferedImage starts black, so the margins are filled with BACKGROUND_DEF.
         // The fill is skipped when that color is black anyway. In an alpha image the untouched
         // margins stay fully transparent.
         if (!imageOut.getColorModel().hasAlpha())
         {
            if (!BACKGROUND_DEF.equals(Color.BLACK))
            {
               // fill the background
               final Color color = g.getColor();
               g.setColor(BACKGROUND_DEF);

               // left
               g.fillRect(0, 0, xOut0, heightOut);
               // right
               g.fillRect(xOut1, yOut0, widthOut - xOut1, heightOut);
               // top
               g.fillRect(xOut0, 0, widthOut, yOut0);
               // bottom
               g.fillRect(xOut0, yOut1, widthOut, heightOut - yOut1);

               g.setColor(color);
            }
         }
         else
         {
            // Src replaces destination pixels rather than blending onto them.
            g.setComposite(AlphaComposite.Src);
         }

         // draw the source image on the destination image
         g.drawImage(imageIn,
                     // dest-argb
                     xOut0, yOut0, xOut1, yOut1,
                     // src-argb
                     xIn0, yIn0, xIn0 + widthInCrop, yIn0 + heightInCrop,
                     BACKGROUND_DEF, null /* ImageObserver */);
      }
      finally
      {
         // uninitialize the graphics handle
         g.dispose();
      }

      return imageOut;
   }

   /**
    * Implementation of scale, crop and encode on Per-object basis.
    * @param icon input icon.
    * @param pictureMaxDataSize maximum size in bytes of image data for compress.
    * @param sizeMin min picture size.
    * @param sizeMax max picture size.
    * @param listSupportFormat unmodifiable set of {@link EIMTypePicture} that contains
    * supported formats of images.
    * @param settings current settings or <code>null</code> (for tests).
    * @return scaled, cropped and encoded image.
    * @throws IOException on I/O error.
    * @throws IllegalArgumentException when <code>listSupportFormat.size() == 0</code>.
    * @throws NullPointerException when <code>icon == null</code>, <code>listSupportFormat == null</code>
    * or one or more item in <code>listSupportFormat</code> has null value.
    */
   private static final PictureData compressScaledCrop(final Icon icon,
                                                       final int pictureMaxDataSize,
                                                       final Dimension sizeMin,
                                                       final Dimension sizeMax,
                                                       final Set listSupportFormat,
                                                       final IEIMCaps settings)
      throws IOException
   {
      if (null == icon)
         throw new NullPointerException("icon");
      if (null == listSupportFormat)
         throw new NullPointerException("listSupportFormat");
      // An empty set is rejected because its first element picks the pixel type, and
      // compressToAnyFormat needs at least one candidate.
      if (0 >= listSupportFormat.size())
         throw new IllegalArgumentException("Set with supported formats is empty");

      byte[] sourceData = null;
      EIMTypePicture typeFormat = null;

      if (icon instanceof GIFIcon)
      {
         final GIFIcon gifIcon = (GIFIcon)icon;
         sourceData = gifIcon.getData();
         typeFormat = (gifIcon.isAnimated()
                  ? EIMTypePicture.GIF_ANIMATED
                  : EIMTypePicture.GIF);
      }
      else if (icon instanceof IIconData)
      {
         final IIconData iconWrapper = (IIconData)icon;
         sourceData = iconWrapper.getData();
         typeFormat = iconWrapper.getTypePicture();
      }

      /*
       * Source image satisfy requirements?
       */
      final int sourceWidth = icon.getIconWidth();  // actual width of current icon
      final int sourceHeight = icon.getIconHeight();

      // Source bytes are reused unchanged only when all of these hold: the bytes are known, their
      // exact type is in the set, they fit the byte limit (0 or less means no limit), and the icon
      // size is in range. For example, GIF_ANIMATED must itself be listed, because GIF alone does
      // not match it.
      final boolean isOk =
         (null != sourceData && // source format is known
          // source format is one of the supported formats
          false != listSupportFormat.contains(typeFormat) &&
          // "icon" may be used as returned result
          (0 >= pictureMaxDataSize || sourceData.length <= pictureMaxDataSize) &&
          // size is stisfy requirement
          sourceWidth <= sizeMax.width &&
          sourceWidth >= sizeMin.width &&
          sourceHeight <= sizeMax.height &&
          sourceHeight >= sizeMin.height);

      if (!isOk)
      {
         final int type;
         // Depends on the set's iteration order: a JPEG first choice gives an opaque BGR source,
         // anything else gives ABGR.
         if (((EIMTypePicture)listSupportFormat.iterator().next())
               .equals(EIMTypePicture.JPEG))
         {
            type = BufferedImage.TYPE_3BYTE_BGR;
         }
         else
         {
            type = BufferedImage.TYPE_4BYTE_ABGR;
         }

         final BufferedImage bufImg_0 = toBufferedImage(icon, type);
         PictureData result = null;

         /*
          * bufImg_0 - current source, read only.
          */
         int dataLen_cprev = Integer.MAX_VALUE;
         // Example: max 96x96 and min 48x48 with 5 iterations give a step of 48 / 5 = 9.
         int stepMax = Math.max(sizeMax.width - sizeMin.width,
                                sizeMax.height - sizeMin.height) /
                      maxCompressIterations;
         // A step of at least 1 guarantees every retry shrinks the limits, so the loop reaches the
         // minimum size.
         if (stepMax < ONE)
            stepMax = ONE;

         final Dimension sizeMaxCur = new Dimension(sizeMax);
         final Dimension sizeCur = new Dimension();
         // Each pass rescales the previous pass's output, not bufImg_0.
         BufferedImage bufImg_cur = bufImg_0;

         do
         {
            // scale and crop the current picture into the current size limits
            bufImg_cur = scaleCrop(bufImg_cur, sizeMin, sizeMaxCur, type);
            sizeCur.setSize(bufImg_cur.getWidth(), bufImg_cur.getHeight());

            // compress the image in the first supported format
            final PictureData pictCount_0;
            pictCount_0 = compressToAnyFormat(bufImg_cur, listSupportFormat, settings);

            // check the data size
            final int dataLen_cur = pictCount_0.getData().length;
            if (debugLogging)
               logInfo("Compress picture " + bufImg_cur.getWidth() + 'x' + bufImg_cur.getHeight() +
                       " to " + dataLen_cur + " bytes");

            // With no byte limit, the first encoding is accepted.
            if (0 >= pictureMaxDataSize || dataLen_cur <= pictureMaxDataSize)
            {
               result = pictCount_0;
               /*
                * From here bufImg_cur are same as result.image.
                */
            }
            else if (sizeCur.width <= sizeMin.width && sizeCur.height <= sizeMin.height)
            {
               // compress failed for current source image, throw exception
               throw new IOException("Cannot fit image into minimum size=" +
                                     sizeMin.width + 'x' + sizeMin.height +
                                     " sizeCur=" + sizeCur.width + 'x' + sizeCur.height +
                                     " dataMax=" + pictureMaxDataSize +
                                     " dataCur=" + dataLen_cur);
            }

            /*
             * Data still too large: shrink the size limits for the next step.
             * When compression did not improve, the step is doubled.
             */
            if (null == result)
            {
               // dataLen_cprev starts at Integer.MAX_VALUE, so the first retry never doubles.
               // Later, a pass that did not shrink the data doubles the step, for example 9
               // becomes 18.
               if (dataLen_cur >= dataLen_cprev) // increase?
               {
                  if (debugLogging)
                     EIMLogger.getLogger()
                        .traceWarn(EIMLogger.Loc.PICT,
                                   "2 subsequent iterations not increase compression: " +
                                   dataLen_cur + ">=" + dataLen_cprev + " sizeCur=" +
                                   sizeCur.width + 'x' + sizeCur.height +
                                   " dataMax=" + pictureMaxDataSize + " step=" + stepMax);
                  stepMax *= 2;
               }
               // The next limits are the current size minus the step, never below the minimum. For
               // example, 96x96 with step 9 gives 87x87.
               sizeMaxCur.width = Math.max(sizeCur.width - stepMax, sizeMin.width);
               sizeMaxCur.height = Math.max(sizeCur.height - stepMax, sizeMin.height);

               dataLen_cprev = dataLen_cur;
            }
         }
         while (null == result);

         if (dumpCompressed)
         {
            try
            {
               // Example name: PictureCompress_00087x00087_ followed by the current milliseconds.
               // The file goes under dev/log relative to the working directory, and any failure is
               // only logged.
               final String fileNameBase =
                  String.format("PictureCompress_%1$05dx%2$05d_%3$d",
                                bufImg_cur.getWidth(), bufImg_cur.getHeight(),
                                System.currentTimeMillis());
               final String fileName = result.getType().addExtensionPrefer(fileNameBase);
               final File fileCompress = new File("dev/log", fileName);
               BinaryIo.writeFileBytes(result.getData(), fileCompress);
            }
            catch (final Throwable ex)
            {
               EIMLogger.getLogger().traceErr(EIMLogger.Loc.PICT, "Cannot dump image: " + ex);
            }
         }
         return result;
      } // if (might reencode)

      if (null == typeFormat)
         typeFormat = EIMTypePicture.UNKNOWN;

      if (debugLogging)
         logInfo("No reencode of picture: " + icon);

      /*
       * Decompression is not required.
       * Source image is the same as compressed.
       */
      return new PictureData(typeFormat, sourceData, icon, null, settings);
   }

   /**
    * Minify picture for send to server.
    * @param icon input icon with picture.
    * @param settings connection settings.
    * @return smaller compressed picture.
    * @throws IOException from inner details.
    */
   static PictureData scaleCropCompress(final Icon icon, final IEIMCaps settings)
      throws IOException
   {
      // The settings must not be null here, because they are read directly. Only the overload
      // below passes null on.
      final int pictureMaxDataSize = settings.getMaxPictureDataSize();
      final Dimension sizeMax = settings.getPictureSize(3);
      final Dimension sizeMin = settings.getPictureSize(1);

      return compressScaledCrop(icon, pictureMaxDataSize,
                                sizeMin, sizeMax,
                                settings.getSupportedPictureFormat(),
                                settings);
   }

   /**
    * Minify picture.
    * @param icon input icon with picture.
    * @param pictureMaxDataSize maximum size in bytes of image data for compress.
    * @param sizeMin min picture size.
    * @param sizeMax max picture size.
    * @param listSupportFormat unmodifyable set of EIMTypePicture that contains
    * supported formats of images.
    * @return smaller compressed picture.
    * @throws IOException on I/O error.
    * @throws IllegalArgumentException when one or more in arguments has illegal value.
    * For example when 'listSupportFormat' is empty.
    * @throws NullPointerException when one or more from arguments has null value.
    */
   public static final IEIMPictureData scaleCropCompress(final Icon icon,
                                                         final int pictureMaxDataSize,
                                                         final Dimension sizeMin,
                                                         final Dimension sizeMax,
                                                         final Set listSupportFormat)
      throws IOException, NullPointerException, IllegalArgumentException
   {
      return compressScaledCrop(icon,
                                pictureMaxDataSize,
                                sizeMin, sizeMax,
                                listSupportFormat,
                                null /* no connection settings */);
   }

   private static void logInfo(final String text)
   {
      if (debugLogging)
         EIMLogger.getLogger().traceInfo(EIMLogger.Loc.PICT, text);
   }
}
