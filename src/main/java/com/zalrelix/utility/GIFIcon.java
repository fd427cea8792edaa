package com.zalrelix.utility;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;

/**
 * Icon of a GIF picture that keeps the source bytes and all of its frames: an animated GIF
 * is painted animated, and its first frame is available as an image.
 */
public class GIFIcon implements Icon
{
   private final byte[] data;
   private final BufferedImage firstFrame;
   private final boolean animated;
   /** Image painted by the icon; the toolkit animates it through the painting component. */
   private final Image image;

   /**
    * Decodes the GIF data.
    * @param data GIF encoded picture
    * @param width preferred width of the caller; the icon keeps the size of the GIF, so its
    * size always matches {@link #getData()}
    * @param height preferred height of the caller
    * @throws IOException if the data is no readable GIF
    */
   public GIFIcon(final byte[] data, final int width, final int height)
      throws IOException
   {
      if (null == data)
         throw new NullPointerException("data");

      final ImageInputStream iis =
         ImageIO.createImageInputStream(new ByteArrayInputStream(data));
      final Iterator readers = ImageIO.getImageReadersByFormatName("gif");
      if (!readers.hasNext())
      {
         iis.close();
         throw new IOException("No GIF reader");
      }
      final ImageReader reader = (ImageReader)readers.next();
      try
      {
         reader.setInput(iis);
         firstFrame = reader.read(0);
         animated = reader.getNumImages(true) > 1;
      }
      finally
      {
         reader.dispose();
         iis.close();
      }
      this.data = data;
      image = Toolkit.getDefaultToolkit().createImage(data);
   }

   /**
    * @return the first frame of the picture
    */
   public Image getFirstFrame()
   {
      return firstFrame;
   }

   /**
    * @return <code>true</code> if the GIF has more than one frame
    */
   public boolean isAnimated()
   {
      return animated;
   }

   /**
    * @return the GIF data the icon was created from (not a copy)
    */
   public byte[] getData()
   {
      return data;
   }

   public int getIconWidth()
   {
      return firstFrame.getWidth();
   }

   public int getIconHeight()
   {
      return firstFrame.getHeight();
   }

   public void paintIcon(final Component c, final Graphics g, final int x, final int y)
   {
      g.drawImage(animated ? image : firstFrame, x, y, c);
   }

   @Override
   public String toString()
   {
      return "GIF " + getIconWidth() + 'x' + getIconHeight() + ", animated=" + animated
         + ", data=" + data.length;
   }
}
