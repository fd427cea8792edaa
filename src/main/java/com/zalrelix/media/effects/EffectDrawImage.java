package com.zalrelix.media.effects;

import java.awt.Image;
import java.awt.Point;

/**
 * Effect that allows drawing of an image. Set
 * the drawImage via the constructor or directly
 * with setDrawImage.
 */
public class EffectDrawImage extends EffectDraw {

    /** The Image we'll be drawing */
    private Image drawImage;

    /**
     * Construct an instance of ourselves
     */
    public EffectDrawImage() {
    } //-- EffectDrawImage()

    /**
     * Constructor that sets Image
     *
     * @param drawImage the Image we'll be drawing
     */
    public EffectDrawImage(Image drawImage) {
	// A null image is allowed; nothing is drawn until one is set.
	setDrawImage(drawImage);
    } //-- EffectDrawImage(Image)

    /**
     * Constructor that sets Image and drawPoint
     *
     * @param drawImage the Image we'll be drawing
     * @param drawPoint the point at which to draw
     */
    public EffectDrawImage(Image drawImage, Point drawPoint) {
	this(drawImage);
	// A null point throws NullPointerException here, after the image has already been set.
	setDrawPoint(drawPoint);
    } //-- EffectDrawImage(Image, Point)

    /**
     * Set Image.
     *
     * @param drawImage the Image we'll be drawing
     */
    public void setDrawImage(Image drawImage) {
	this.drawImage = drawImage;
    } //-- setDrawImage

    /**
     * Get Image.
     *
     * @return Image we'll be drawing
     */
    public Image getDrawImage() {
	return(drawImage);
    } //-- getDrawImage()

    //-----------------------------------------------------------
    // Overridden methods of EffectDraw
    //-----------------------------------------------------------

    /**
     * Draw the Image
     */
    protected void draw() {
	// Repeats the checkDraw test, so draw alone never dereferences a null image.
	if (null != drawImage) {
	    // With no observer, an image that is not fully loaded may draw partly or not at all in
	    // this frame.
	    bufferedImageGraphics.drawImage(
		drawImage,
		(int)drawPoint.getX(),
		(int)drawPoint.getY(),
		null
	    );
	}
    } //-- draw()

    /**
     * See if we can draw
     *
     * @return <code>true</code> if we can draw, else
     *         <code>false</code>.
     */
    protected boolean checkDraw() {

	return(super.checkDraw() && (drawImage != null));

    } //-- checkDraw()

} //-- EffectDrawImage
