package com.zalrelix.commonutil.media.image;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * 图片处理通用工具类
 */
public final class ImageUtil {

  private ImageUtil() {
    // 禁止实例化
  }

  /**
   * 检查图片是否有Alpha通道
   * 
   * @param buffered 原始缓存图片，也包含色彩模式
   * @return 是否有Alpha通道
   */
  public static final boolean hasAlpha(final BufferedImage buffered) {
    return ImageUtil.hasAlpha(buffered.getColorModel());
  }

  /**
   * 检查颜色模式决定是否有Alpha通道，一般来源于图片的Raster衍生出来的ColorModel
   * 
   * @param colorModel 色彩模式
   * @return 是否有Alpha通道
   * @throws NullPointerException 当colorModel == null时抛出
   */
  public static final boolean hasAlpha(final ColorModel colorModel) throws NullPointerException {
    if (null == colorModel) {
      throw new NullPointerException("colorModel");
    }
    return colorModel.hasAlpha() || Transparency.OPAQUE != colorModel.getTransparency();
  }
}
