/*
 * Holds an immutable output-size range with interpolation, alpha and background settings for image
 * scaling. The constructors check the range once, so every instance has positive minimums and
 * maximums no smaller than them. The rest of the class measures sizes against that range: ratio
 * math (the static calcScaleCoef is also used by ImageIOUtil when it reads with subsampling),
 * inclusive range checks and clamping. Instances have a total order, and equals and hashCode are
 * built on the same fields as that order.
 */
package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.lang.math.MathUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.RenderingHints;

/**
 * Holder for image scaling parameters: output size range, interpolation,
 * alpha preservation and background color.
 */
public class ImageParamScale implements Comparable<ImageParamScale>
{
	public static enum Interpolation
	{
		NearestNeighbor, Bilinear, Bicubic
	}

	public final int widthOutMin, heightOutMin;
	public final int widthOutMax, heightOutMax;
	public final Interpolation interpolation;
	public final boolean isPreserveAlpha;
	public final Color colorBack;

	/** Result size within range [min;max] */
	public ImageParamScale(final int widthOutMin, final int heightOutMin, final int widthOutMax, final int heightOutMax, final
	Interpolation interpolation, final boolean isPreserveAlpha, final Color colorBack) throws IllegalArgumentException
	{
		// Only the minimums must be positive, and each maximum may equal its minimum. For example,
		// min 100x50 with max 80x60 throws because 80 < 100.
		if (widthOutMin <= 0 || heightOutMin <= 0)
			throw new IllegalArgumentException("Invalid min size " + widthOutMin + 'x' + heightOutMin);
		if (widthOutMax < widthOutMin || heightOutMax < heightOutMin)
			throw new IllegalArgumentException("Max size smaller than min: " + widthOutMax + 'x' + heightOutMax + '<' + widthOutMin + 'x' + heightOutMin);

		this.widthOutMin = widthOutMin;
		this.heightOutMin = heightOutMin;
		this.widthOutMax = widthOutMax;
		this.heightOutMax = heightOutMax;

		this.interpolation = interpolation;
		this.isPreserveAlpha = isPreserveAlpha;
		this.colorBack = colorBack;
	}//ImageParamScale()

	public ImageParamScale(final Dimension minSize, final Dimension maxSize, final Interpolation interpolation, final boolean isPreserveAlpha, final Color colorBack)
		throws IllegalArgumentException, NullPointerException
	{
		// A null Dimension throws NullPointerException here, when its fields are read.
		this(minSize.width, minSize.height, maxSize.width, maxSize.height, interpolation, isPreserveAlpha, colorBack);
	}

	/** Fixed result size: max=min */
	public ImageParamScale(final int width, final int height, final Interpolation interpolation, final boolean isPreserveAlpha, final Color colorBack)
	{
		this(width, height, width, height, interpolation, isPreserveAlpha, colorBack);
	}

	/** Fixed result size: max=min, without interpolation and background */
	public ImageParamScale(final int width, final int height) {
		// Interpolation and background are left null and alpha is kept, so getInterpKey returns
		// null for this instance.
		this(width, height, width, height, null, true, null);
	}

	/**
	 * Maps the enum to the matching Java2D RenderingHints interpolation value, or returns null
	 * when no interpolation is set.
	 */
	final Object getInterpKey()
	{
		Object interpKey = null;
		if (null != interpolation)
			switch (interpolation)
			{
				case Bicubic:
					interpKey = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
					break;
				case Bilinear:
					interpKey = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
					break;
				case NearestNeighbor:
					interpKey = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
					break;
			}
		return interpKey;
	}

	public boolean isInRange(final int width, final int height)
	{
		// Both bounds are inclusive on each axis, so a size equal to min or max counts as in
		// range.
		return width <= widthOutMax && width >= widthOutMin
			&& height <= heightOutMax && height >= heightOutMin;
	}//isInRange()

	public boolean isRangeSingle() { return widthOutMin == widthOutMax && heightOutMin == heightOutMax; }

	/**
	 * True only for a fixed-size instance whose single size equals the given one.
	 */
	public boolean isSame(final int width, final int height) { return isRangeSingle() && isInRange(width, height); }

	public static final double calcScaleCoef(final int wIn, final int hIn, final int wOut, final int hOut, final boolean preserveAspect)
	{
		// Each ratio is input over output, so a value above 1 means the input is larger on that
		// axis. A zero output size gives an infinite ratio, not an exception, because the division
		// is done in double.
		final double widthRatio = wIn / (double)wOut;
		final double heightRatio = hIn / (double)hOut;
		final double coef;
		// preserveAspect picks the smaller ratio, otherwise the larger one
		if (widthRatio > heightRatio)
			coef = preserveAspect ? heightRatio : widthRatio;
		else
			coef = preserveAspect ? widthRatio : heightRatio;

		return coef;
	}//calcScaleCoef()

	/**
	 * Calculate the ratio of the full image size to target `max` size in this instance
	 * @param wIn - width of input
	 * @param hIn - height of input
	 * @param preserveAspect - pick the smaller of the width and height ratios
	 * @return coefficient of compression for size [wIn;hIn] to [widthMax;heightMax]
	 */
	public double calcScaleCoefMax(final int wIn, final int hIn, final boolean preserveAspect)
	{
		return calcScaleCoef(wIn, hIn, widthOutMax, heightOutMax, preserveAspect);
	}

	public int putWidthInRange(final int size) {
		return MathUtil.limitInRange(size, widthOutMin, widthOutMax);
	}

	public int putHeightInRange(final int size) {
		return MathUtil.limitInRange(size, heightOutMin, heightOutMax);
	}

	@Override
	public String toString()
	{
		return "min=" + widthOutMin + 'x' + heightOutMin
			+ ", max=" + widthOutMax + 'x' + heightOutMax
			+ ", Interpolation=" + interpolation
			+ ", PreserveAlpha=" + isPreserveAlpha
			+ ", Background=" + colorBack;
	}//toString()

	@Override
	public int compareTo(final ImageParamScale param)
	{
		// Keys are compared in order: max width, max height, min width, min height, interpolation,
		// alpha flag, then background. Sorting therefore groups instances by maximum size first.
		int comp = MathUtil.compare(widthOutMax, param.widthOutMax);
		if (0 == comp)
		{
			comp = MathUtil.compare(heightOutMax, param.heightOutMax);
			if (0 == comp)
			{
				comp = MathUtil.compare(widthOutMin, param.widthOutMin);
				if (0 == comp)
				{
					comp = MathUtil.compare(heightOutMin, param.heightOutMin);
					if (0 == comp)
					{
						comp = MathUtil.compare(interpolation, param.interpolation);
						if (0 == comp)
						{
							// An instance that does not preserve alpha sorts before one that does.
							comp = isPreserveAlpha == param.isPreserveAlpha ? 0 : isPreserveAlpha ? +1 : -1;
							if (0 == comp)
							{
								// A null background sorts before any colour, and two nulls compare
								// equal. Non-null colours are compared by their packed ARGB ints.
								if (null == colorBack || null == param.colorBack)
									comp = colorBack == param.colorBack ? 0 : null == colorBack ? -1 : +1;
								else
									comp = MathUtil.compare(colorBack.getRGB(), param.colorBack.getRGB());
							}
						}
					}
				}
			}
		}
		return comp;
	}//compareTo()

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final ImageParamScale that = (ImageParamScale)o;
		// Equality means compareTo returns zero, which keeps equals consistent with the ordering.
		return 0 == compareTo(that);
	}

	@Override
	public int hashCode()
	{
		// Combines, with the usual multiplier of 31, the same fields that compareTo compares.
		int result = widthOutMin;
		result = 31 * result + heightOutMin;
		result = 31 * result + widthOutMax;
		result = 31 * result + heightOutMax;
		result = 31 * result + (interpolation != null ? interpolation.hashCode() : 0);
		result = 31 * result + (isPreserveAlpha ? 1 : 0);
		result = 31 * result + (colorBack != null ? colorBack.hashCode() : 0);
		return result;
	}//hashCode()
}
