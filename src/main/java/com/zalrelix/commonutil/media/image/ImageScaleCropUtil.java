/*
 * Scales an image down and centre-crops it to the output size chosen by an ImageParamScale, with
 * optional background padding and alpha handling. The public entry point first turns any Image
 * into a BufferedImage, then hands it to the private scaling routine. That routine returns the
 * input unchanged if it already fits. Otherwise it computes a centred source rectangle and a
 * centred target rectangle, and picks an output colour model from the alpha settings. It pads or
 * clears the output, then draws the source rectangle into the target rectangle in one drawImage
 * call.
 */
package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.dev.ILogger;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

/**
 * 图片裁剪工具类
 */
public final class ImageScaleCropUtil {

  private static final ILogger LOGGER = com.zalrelix.commonutil.dev.Logging.getLogger();
  /**
   * Read once when the class loads, so later changes to the "Image" log level are not seen; it
   * stops the long trace strings from being built when they are not needed.
   */
  private static final boolean LOG_INFO = LOGGER.canLogInfo("Image");

  private ImageScaleCropUtil() {// 禁止创建实例
  }

  /**
   * Returns the margin on one side when a length of scale is centred inside base, or 0 if scale
   * does not fit: base 800 and scale 600 give 100, while base 300 and scale 400 give 0.
   */
  private static final int centerOffset(final int base, final int scale) {
    return (base > scale ? base - scale : 0) / 2;
  }

  /**
   * 缩放裁剪算法
   */
  private static final BufferedImage scaleAndCrop(final BufferedImage imageIn,
      final ImageParamScale param) {

    if (null == imageIn) {
      throw new NullPointerException("imageIn");
    }
    if (null == param) {
      throw new NullPointerException("Scale params");
    }

    // 输入图片的大小
    final int widthIn = imageIn.getWidth();
    final int heightIn = imageIn.getHeight();

    // 已在输出范围内的图片就直接返回了
    if (param.isInRange(widthIn, heightIn)) {
      // The caller gets the very same instance back, not a copy, so changes to the result also
      // change the input.
      return imageIn;
    }

    // ==== 1. 计算坐标 ====

    // 缩放和裁剪的坐标选择
    // 缩放比例，不小于1
    final double scaleMax = Math.max(param.calcScaleCoefMax(widthIn, heightIn, true), 1);

    // 输出图片的大小
    final int widthOut = param.putWidthInRange(widthIn);
    final int heightOut = param.putHeightInRange(heightIn);

    // 输入图片中被使用区域的尺寸，居中截取
    final int scaledWidth = Math.min((int) (widthOut * scaleMax), widthIn);
    final int scaledHeight = Math.min((int) (heightOut * scaleMax), heightIn);
    final int scaledXIn = centerOffset(widthIn, scaledWidth);// 被使用区域的第一个像素的坐标
    final int scaledYIn = centerOffset(heightIn, scaledHeight);

    // 输出图片中绘制区域的尺寸和居中偏移
    final int widthClip = Math.min(widthIn, widthOut);
    final int heightClip = Math.min(heightIn, heightOut);
    final int clippedXOut = centerOffset(widthOut, widthClip);// 输出图片中绘制区域的起点坐标
    final int clippedYOut = centerOffset(heightOut, heightClip);

    // 是否需要补边（绘制区域小于输出图片）
    final boolean clip = (widthClip < widthOut || heightClip < heightOut) ? true : false;

    // ==== 2. 创建输出图 ====

    BufferedImage imgOut;

    // 原始颜色模型
    ColorModel cmIn = imageIn.getColorModel();

    final boolean hasAlphaIn = ImageUtil.hasAlpha(cmIn);

    // 输出的颜色模型根据配置决定

    // 需要补边、输入没有Alpha并且要求保留Alpha时，
    // 如果输入有颜色表，沿用此颜色表，否则输出ARGB
    if (param.isPreserveAlpha && clip && false == hasAlphaIn) {
      if (cmIn instanceof IndexColorModel) {
        imgOut = ImageConvertUtil.createIndexed(widthOut, heightOut, (IndexColorModel) cmIn);
      } else {
        // 输出一个通用的RGB加Alpha通道
        imgOut = new BufferedImage(widthOut, heightOut, BufferedImage.TYPE_INT_ARGB);
      }

    } else if (param.isPreserveAlpha && false == clip && ImageConvertUtil.losesAlpha(cmIn)) {
      // 不需补边但颜色模型需要Alpha补丁时，直接输出ARGB
      imgOut = new BufferedImage(widthOut, heightOut, BufferedImage.TYPE_INT_ARGB);
      if (LOG_INFO) {
        LOGGER.traceInfo("Image", "Apply alpha patch for " + ImageConvertUtil.describe(cmIn));
      }
    } else {
      // 没有任何特殊情况，可以使用输入图片完全一样的输出设置
      WritableRaster rasterOut = cmIn.createCompatibleWritableRaster(widthOut, heightOut);
      imgOut = new BufferedImage(cmIn, rasterOut, cmIn.isAlphaPremultiplied(), null);
    }

    // ==== 3. 绘制图片 ====

    if (LOG_INFO) {
      LOGGER.traceInfo("Image", "Scale&Crop: SizeIn=" + widthIn + 'x' + heightIn + ", SizeOut="
          + widthOut + 'x' + heightOut + ", RectIn=" + scaledXIn + 'x' + scaledYIn + ','
          + scaledWidth + 'x' + scaledHeight + ", RectOut=" + clippedXOut + 'x' + clippedYOut + ','
          + widthClip + 'x' + heightClip + ", TypeIn=" + imageIn.getType() + ", TypeOut="
          + imgOut.getType() + ", Param:" + param);
    }

    // 内定预先计算好的矩形右下坐标
    final int scaledXInPlus = scaledXIn + scaledWidth;
    final int scaledYInPlus = scaledYIn + scaledHeight;
    final int clippedXOutPlus = clippedXOut + widthClip;
    final int clippedYOutPlus = clippedYOut + heightClip;

    // 输出图片的颜色模型
    ColorModel cmOut = imgOut.getColorModel();
    final boolean hasAlphaOut = ImageUtil.hasAlpha(cmOut);

    // Disposed in finally so the graphics context is released even if drawing throws.
    final Graphics2D g2d = (Graphics2D) imgOut.getGraphics();
    try {
      if (false == hasAlphaOut) {// 输出无Alpha
        // An opaque output cannot show its margins as transparent, so they are filled with
        // colorBack; without colorBack they stay in the raster's initial colour.
        if (clip && null != param.colorBack) {// 输出上下左右要补边
          g2d.setColor(param.colorBack);
          g2d.fillRect(0, 0, clippedXOut, heightOut);// L
          g2d.fillRect(clippedXOutPlus, clippedYOut, widthOut - clippedXOutPlus, heightOut);// R
          g2d.fillRect(clippedXOut, 0, widthOut, clippedYOut);// T
          g2d.fillRect(clippedXOut, clippedYOutPlus, widthOut, heightOut - clippedYOutPlus);// B
        }
      } else {

        // 输出有Alpha
        if (cmOut instanceof IndexColorModel) {// 有透明色时用它清除整张输出图
          IndexColorModel colorModel = (IndexColorModel) cmOut;
          int transparentPixel = colorModel.getTransparentPixel();
          if (-1 != transparentPixel) {
            final int colorBack = colorModel.getRGB(transparentPixel);
            g2d.setBackground(new Color(colorBack, true));// 总是支持含Alpha色彩
            g2d.clearRect(0, 0, widthOut, heightOut);
          }
        }

        // Src copies source pixels, alpha included, instead of blending them onto what is already
        // there.
        g2d.setComposite(AlphaComposite.Src);// 保留Alpha
      }

      // 插值模式
      final Object keyInterp = param.getInterpKey();
      if (null != keyInterp) {
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, keyInterp);
      }

      // 不保留Alpha时，透明像素用背景色绘制
      if (null != param.colorBack && false == param.isPreserveAlpha) {
        g2d.drawImage(imageIn, clippedXOut, clippedYOut, // 输出区域左上坐标
            clippedXOutPlus, clippedYOutPlus, // 输出区域右下坐标
            scaledXIn, scaledYIn, // 输入图片中使用区域的坐标
            scaledXInPlus, scaledYInPlus, param.colorBack, null);
      } else {
        g2d.drawImage(imageIn, clippedXOut, clippedYOut, // 输出区域左上坐标
            clippedXOutPlus, clippedYOutPlus, // 输出区域右下坐标
            scaledXIn, scaledYIn, // 输入图片中使用区域的坐标
            scaledXInPlus, scaledYInPlus, null);
      }
    } finally {
      g2d.dispose();
    }

    return imgOut;
  }

  /**
   * 处理单个图片
   * 
   * @param imageIn 输入图像
   * @param param 处理参数
   * @return 处理后的图像
   */
  public static final BufferedImage scaleCropSingle(final Image imageIn,
      final ImageParamScale param) {

    if (null == param) {
      throw new NullPointerException("Scale params");
    }

    // param is checked first because its colorBack and isPreserveAlpha are read here; if the
    // conversion yields null, scaleAndCrop throws NullPointerException.
    return scaleAndCrop(ImageConvertUtil.toBufferedImage(imageIn, param.colorBack, param.isPreserveAlpha), param);
  }
}
