package com.zalrelix.media.effects;

import com.sun.media.codec.video.colorspace.JavaRGBConverter;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Control;
import javax.media.Effect;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

/**
 * Effect superclass.  This implementation does all of the frame processing 
 * leaving subclasses to do the actual drawing.  To use, create a subclass
 * of {@link EffectDraw} that implements the draw function.
 *
 */
public abstract class EffectDraw implements Effect {

    /** Default point at which drawing takes place. */
    public static final Point DEFAULT_POINT = new Point(10, 20);

    private Format inputFormat;
    private Format outputFormat;

    private final Format[] supportedInputFormats;
    private final Format[] supportedOutputFormats;

    private Buffer converterBuffer;
    private Codec converterInCodec;
    private Codec converterOutCodec;

    /** Generated BufferedImage object */
    protected BufferedImage bufferedImage;
    /** Graphics object referencing BufferedImage object */
    protected Graphics bufferedImageGraphics;

    /*
     * specific drawn point
     */
    protected Point drawPoint = DEFAULT_POINT;

    /**
     * Sets up the supported 24 bit RGB input and output formats.
     */
    public EffectDraw() {

	// Both lists hold one 24-bit byte-array format: 3 bytes per pixel, blue in the first byte and
	// red in the third. Each -1 leaves size, length, rate or stride open.
	supportedInputFormats = new Format[] {
	    new RGBFormat(null, -1, byte[].class, -1, 24, 3, 2, 1, 3, -1, 1, -1)
	};
	supportedOutputFormats = new Format[] {
	    new RGBFormat(null, -1, byte[].class, -1, 24, 3, 2, 1, 3, -1, 1, -1)
	};

    } //-- EffectDraw()

    /**
     * Set the point at which to draw.
     *
     * @param drawPoint the place at which to draw.
     */
    public void setDrawPoint(Point drawPoint) {
	if (null == drawPoint) {
	    throw new NullPointerException("drawPoint");
	}
	// The Point is kept by reference, so later changes to it move the drawing. Until this is
	// called, every instance shares the static DEFAULT_POINT.
	this.drawPoint = drawPoint;
    } //-- setDrawPoint(Point)

    /**
     * Get the point at which WE draw. Subclasses may use to find out
     * where to draw.
     */
    public Point getDrawPoint() {
	return(drawPoint);
    } //-- getDrawPoint()


    //-----------------------------------------------------------
    // Implementation of Effect interface
    //-----------------------------------------------------------

    public Object getControl(String controlType) {
	// There are no controls by default; a subclass overrides both methods together.
	return null;
    } //-- getControl(String)

    public Object[] getControls() {
	return new Control[0];
    } //-- getControls()

    public String getName() {
	// This is the runtime class name, so each subclass reports its own name.
	return getClass().getName();
    } //-- getName()

    public void open() {
    } //-- open()

    public void close() {
    } //-- close()

    public void reset() {
    } //-- reset()

    //-----------------------------------------------------------
    // Implementation of Codec interface
    //-----------------------------------------------------------

    public Format[] getSupportedInputFormats() {
	return supportedInputFormats;
    } //-- getSupportedInputFormats()

    /**
     * A null input lists every supported output. An input matching a supported format gets that
     * output narrowed to the input's fields. Anything else gets an empty array.
     */
    public Format[] getSupportedOutputFormats(Format input) {
	if (input == null) {
	    return supportedOutputFormats;
	}
	if (matches(input, supportedInputFormats) != null) {
	    return new Format[]{supportedOutputFormats[0].intersects(input)};
	} else {
	    return new Format[0];
	}
    } //-- getSupportedOutputFormats(Format)

    public Format setInputFormat(Format input) {
	// The format is accepted as given, without checking; process reads each buffer's own format
	// instead.
	inputFormat = input;
	return inputFormat;
    } //-- setInputFormat(Format)

    public Format setOutputFormat(Format output) {

	// Returning null rejects the output format.
	if (output == null || matches(output, supportedOutputFormats) == null) {
	    return null;
	}
	RGBFormat outputRGB = (RGBFormat)output;
	int maxDataLength;
	Dimension size;
	int lineStride;
	float frameRate;
	int flipped;
	
	size = outputRGB.getSize();
	maxDataLength = outputRGB.getMaxDataLength();
	lineStride = outputRGB.getLineStride();
	frameRate = outputRGB.getFrameRate();
	flipped = outputRGB.getFlipped();
	outputRGB.getEndian();
	// Without a size no lengths can be derived, so the format is rejected.
	if (null == size) {
	    return null;
	}
	// Length and stride are raised to at least the packed 3-byte size; larger values are kept. For
	// example, 320x240 needs 230400 bytes and a 960-byte line stride.
	if (maxDataLength < (size.width * size.height * 3)) {
	    maxDataLength = (size.width * size.height * 3);
	}
	if (lineStride < (size.width * 3)) {
	    lineStride = size.width * 3;
	}
	if (flipped != RGBFormat.FALSE) {
	    flipped = RGBFormat.FALSE;
	}
	// Fields left open in the supported format are filled from these values. The result is also
	// what process stamps on every output buffer.
	outputFormat = supportedOutputFormats[0].intersects(
	    new RGBFormat(size, maxDataLength, null, frameRate, 
	      RGBFormat.NOT_SPECIFIED, RGBFormat.NOT_SPECIFIED, 
	      RGBFormat.NOT_SPECIFIED, RGBFormat.NOT_SPECIFIED, 
	      RGBFormat.NOT_SPECIFIED, lineStride, 
	      RGBFormat.NOT_SPECIFIED, RGBFormat.NOT_SPECIFIED)
	   );
	return outputFormat;
    } //-- setOutputFormat(Format)

    //-----------------------------------------------------------
    // Abstract Codec interface
    //-----------------------------------------------------------

    /**
     * Copies the frame into the output buffer and lets the
     * subclass draw on it.
     */
    public int process(Buffer in, Buffer out) {

	byte[] tempBuf;

	tempBuf = (byte[])in.getData();
	// Discarded frames and frames without data fail. Data of a type other than byte[] throws at
	// the cast above rather than failing.
	if (in.isDiscard() || (null == tempBuf)) {
	    return(BUFFER_PROCESSED_FAILED);
	} 
	if (out.getData() == null) {
	    // This needs a prior successful setOutputFormat. An existing output array is reused as is.
	    out.setData(new byte[((RGBFormat)outputFormat).getMaxDataLength()]);
	}
	// Metadata is copied before the size check, so a failed frame still carries it.
	out.setLength(in.getLength());
	out.setFormat(outputFormat);
	out.setFlags(in.getFlags());
	out.setTimeStamp(in.getTimeStamp());
	out.setSequenceNumber(in.getSequenceNumber());

	// The output format is the negotiated one just set, so this compares the frame's size with the
	// negotiated size.
	Dimension sizeIn = ((VideoFormat)in.getFormat()).getSize();
	Dimension sizeOut = ((VideoFormat)out.getFormat()).getSize();
	if (sizeIn.width != sizeOut.width || sizeIn.height != sizeOut.height) {
	    return(BUFFER_PROCESSED_FAILED);
	}

	boolean result = overlay(in, out, sizeIn.width, sizeIn.height);

	return((result) ?(BUFFER_PROCESSED_OK) :(BUFFER_PROCESSED_FAILED));

    } //-- process(Buffer, Buffer)

    
    /**
     * The converters are built once from the first frame's format and reused; later calls return
     * at once.
     */
    private void createConverters(VideoFormat capFormat, int srcWidth, int srcHeight) {

	if (converterInCodec != null && converterOutCodec != null) {
	    return;
	}
	// 32-bit int pixels with masks matching TYPE_INT_RGB, so setRGB and getRGB copy them without
	// repacking. The length counts ints: 320x240 gives 76800.
	RGBFormat imgFormat = new RGBFormat(
	    capFormat.getSize(), srcWidth * srcHeight,
	    Format.intArray,
	    Format.NOT_SPECIFIED,
	    32, 0xFF0000, 0xFF00, 0xFF
	);

	//intialize converter from capFormat to imgFormat
	converterInCodec = new JavaRGBConverter();
	converterInCodec.setInputFormat(capFormat);
	converterInCodec.setOutputFormat(imgFormat);

	try {
	    converterInCodec.open();
	} catch (Exception e) {
	}

	//intialize converter from imgFormat to capFormat
	converterOutCodec = new JavaRGBConverter();
	converterOutCodec.setInputFormat(imgFormat);
	converterOutCodec.setOutputFormat(capFormat);

	try {
	    converterOutCodec.open();
	} catch (Exception e) {
	}

	// One buffer carries the int pixels between the two converters and is reused for every frame.
	converterBuffer = new Buffer();
    }

    /**
     * This is called for every frame, so the image and its Graphics are new each time.
     * initBufferedImage must therefore reapply any Graphics settings a subclass needs.
     */
    private void createBufferedImage(int srcWidth, int srcHeight) {
	bufferedImage = new BufferedImage(
	    srcWidth, srcHeight, BufferedImage.TYPE_INT_RGB
	   );
	//get a Graphics on this BufferedImage for Java painting
	bufferedImageGraphics = bufferedImage.getGraphics();
	initBufferedImage();
    }

    /**
     * Converts the input frame to an int RGB image, draws on it and
     * converts it back into the output buffer.
     */
    private boolean overlay(Buffer in, Buffer out, int srcWidth, int srcHeight) {

	// Any exception, such as a converter returning data that is not int[], makes the frame fail
	// instead of propagating.
	try {

	    createConverters((VideoFormat)in.getFormat(), srcWidth, srcHeight);
	    createBufferedImage(srcWidth, srcHeight);
	    
	    if (converterInCodec.process(in, converterBuffer) != BUFFER_PROCESSED_OK) {
		return(false);
	    }

	    //update BufferedImage With data of input Buffer
	    bufferedImage.setRGB(0, 0, srcWidth, srcHeight, 
		  (int[])converterBuffer.getData(), 0, srcWidth);

	    boolean toDraw = checkDraw();
	    
	    // The pixels below are copied back whether or not this runs, so every frame makes the full
	    // round trip through both converters.
	    if (toDraw) {
		draw();
	    }

	    //copy the drawn image back into the converter buffer
	    bufferedImage.getRGB(0, 0, srcWidth, srcHeight, 
		  (int[])converterBuffer.getData(), 0, srcWidth);

	    //convert back to the input format in the output buffer
	    if (converterOutCodec.process(converterBuffer, out) != BUFFER_PROCESSED_OK) {
		return(false);
	    }

	    return(true);

	} catch (Exception e) {
	    return(false);
	}

    } //-- overlay(Buffer, Buffer, int, int)

    //-----------------------------------------------------------
    // Overridable Methods (but not Abstract)
    //-----------------------------------------------------------

    /**
     * Override this in subclasses if you need to initialize
     * the bufferedImage.
     */
    protected void initBufferedImage() {
    }

    /**
     * Check if we should draw on this frame; Override this
     * in subclasses to check any further up the ladder and
     * approve before draw is called (though they probably
     * should call super); We simply approve if drawPoint
     * is not <code>null</code>.
     *
     * @return <code>true</code>if we can draw, else
     *         <code>false</code>.
     */
    protected boolean checkDraw() {

	// setDrawPoint rejects null, so this is false only if a subclass assigns null to drawPoint
	// directly.
	return(drawPoint != null);

    } //-- checkDraw()

    //-----------------------------------------------------------
    // Abstract Methods
    //-----------------------------------------------------------

    /**
     * Written by subclasses; the meat of the work
     */
    protected abstract void draw();

    //-----------------------------------------------------------
    // Helpers
    //-----------------------------------------------------------

    protected static Format matches(Format in, Format[] outs) {
	// Returns the first entry the input matches, in array order, or null if none; in must be
	// non-null.
	for (Format out : outs) {
	    if (in.matches(out)) {
		return(out);
	    }
	}
	return(null);
    } //-- matches(Format, Format[])

} //-- EffectDraw
