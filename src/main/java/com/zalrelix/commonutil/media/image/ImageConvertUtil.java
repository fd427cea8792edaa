package com.zalrelix.commonutil.media.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import javax.swing.ImageIcon;

/**
 * Image conversion helpers of ImageIOUtil and ImageScaleCropUtil.
 */
final class ImageConvertUtil {

  /** true: a translucent image that is not indexed is flattened on the background before it is written as GIF */
  static boolean flattenTranslucentGif = true;

  private ImageConvertUtil() {
  }

  /**
   * Draws the image scaled to w x h into a new image of the given type.
   *
   * @param background fills transparent pixels; null keeps the alpha
   */
  static BufferedImage drawScaled(final BufferedImage src, final int w, final int h, final int imageType,
      final Color background) {
    final BufferedImage out = new BufferedImage(w, h, imageType);
    final Graphics2D g2d = out.createGraphics();
    try {
      if (null != background) {
        g2d.drawImage(src, 0, 0, w, h, background, null);
      } else {
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(src, 0, 0, w, h, null);
      }
    } finally {
      g2d.dispose();
    }
    return out;
  }

  /** @return a blank image with the palette */
  static BufferedImage createIndexed(final int w, final int h, final IndexColorModel cm) {
    return new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), false, null);
  }

  /**
   * @param background fills transparent pixels unless the alpha is preserved; may be null
   * @return the image itself if it is a BufferedImage, else a drawn copy (ARGB if the alpha is preserved, else RGB)
   * @throws IllegalArgumentException if the image cannot be loaded
   */
  static BufferedImage toBufferedImage(final Image image, final Color background, final boolean preserveAlpha) {
    if (image instanceof BufferedImage) {
      return (BufferedImage) image;
    }
    // ImageIcon waits until the image is loaded
    final ImageIcon icon = new ImageIcon(image);
    final int w = icon.getIconWidth();
    final int h = icon.getIconHeight();
    if (w <= 0 || h <= 0) {
      throw new IllegalArgumentException("Image not loaded: " + image);
    }
    final BufferedImage out = new BufferedImage(w, h,
        preserveAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    final Graphics2D g2d = out.createGraphics();
    try {
      if (false == preserveAlpha && null != background) {
        g2d.drawImage(icon.getImage(), 0, 0, background, null);
      } else {
        g2d.drawImage(icon.getImage(), 0, 0, null);
      }
    } finally {
      g2d.dispose();
    }
    return out;
  }

  /**
   * Whether the alpha of the color model is lost when an image is drawn or written in it as is:
   * a palette with partial transparency, or premultiplied alpha.
   */
  static boolean losesAlpha(final ColorModel cm) {
    if (false == ImageUtil.hasAlpha(cm)) {
      return false;
    }
    if (cm instanceof IndexColorModel) {
      return Transparency.TRANSLUCENT == cm.getTransparency();
    }
    return cm.isAlphaPremultiplied();
  }

  /** @return short description of the color model */
  static String describe(final ColorModel cm) {
    return cm.getClass().getSimpleName() + " bits=" + cm.getPixelSize() + " components="
        + cm.getNumComponents() + " alpha=" + cm.hasAlpha() + " premultiplied="
        + cm.isAlphaPremultiplied() + " transparency=" + cm.getTransparency();
  }
}
