package com.zalrelix.media.renderer.video;

import com.sun.media.renderer.video.BasicVideoRenderer;
import com.sun.media.renderer.video.Blitter;
import com.zalrelix.commonutil.system.SystemInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Renders video to a Swing Component
 */
public class SwingRenderer extends BasicVideoRenderer {

	private static final String MyName = "Swing Renderer";

	//	Cached input data and the blitter images belonging to it
	//
	private transient Vector<Object> cacheInputData = null;

	/**
	 * The three caches are parallel: one index refers to the same input buffer in each of them.
	 */
	private transient Vector<Object> cacheInputImage = null;

	private transient Vector<Image> cacheOutputImage = null;

	protected transient Image lastImage = null;

	private Blitter blitter = null;

	// Mac OS X 10.5 with Java 1.5.0_16 needs the image to be scaled separately
	private boolean isStrangeMac = SystemInfo.getInfo().isMac()
			&& System.getProperty("os.version").startsWith("10.5")
			&& System.getProperty("java.version").equals("1.5.0_16");

	/**
	 * Constructor.
	 */
	public SwingRenderer() {
		this(MyName);
	}

	/**
	 * Constructor.
	 */
	public SwingRenderer(String name) {
		super(name);

		// Accepts int-packed RGB only, the one kind the Java2DRenderer blitter draws (it fails on
		// byte data); JMF converts byte RGB to it. Each -1 field matches any value.
		supportedFormats = new VideoFormat[1];
		supportedFormats[0] = new RGBFormat(null, -1, Format.intArray, -1, -1,
				-1, -1, -1, -1, -1, -1, -1);

		// Loaded by name, so if loading fails the blitter stays null. ThreadDeath is rethrown so
		// that stopping the thread still works.
		try {
			Class java2DRendererClass = Class
					.forName("com.sun.media.renderer.video.Java2DRenderer");

			blitter = (Blitter) java2DRendererClass.newInstance();
		} catch (Throwable t) {
			if (t instanceof ThreadDeath) {
				throw (ThreadDeath) t;
			}
		}
	}

	/**
	 * Starts with empty caches; blitter images are rebuilt on demand.
	 */
	public void open() throws ResourceUnavailableException {

		cacheInputData = new Vector<Object>();
		cacheInputImage = new Vector<Object>();
		cacheOutputImage = new Vector<Image>();

	}

	/**
	 * Reset the processor to its initial state.
	 */
	synchronized public void reset() {

		cacheInputData = new Vector<Object>();
		cacheInputImage = new Vector<Object>();
		cacheOutputImage = new Vector<Image>();

	}

	/**
	 * Resets the caches whenever the input format changes.
	 */
	public Format setInputFormat(Format format) {
		// Clears the caches only when the superclass accepts the format, so entries for an old
		// format are dropped.
		if (super.setInputFormat(format) != null) {
			this.reset();
			return format;
		} else {
			// Input Format must be a supported format
			return null;
		}
	}

	protected synchronized int doProcess(Buffer inBuffer) {

		// Until getComponent() is called, buffers are consumed without being drawn.
		if (component == null)
			return BUFFER_PROCESSED_OK;

		// As in setInputFormat, a format change in mid-stream clears the caches.
		if (!inBuffer.getFormat().equals(inputFormat)) {
			Format in = inBuffer.getFormat();
			if (matches(in, supportedFormats) == null)
				return BUFFER_PROCESSED_FAILED;
			else {
				inputFormat = (RGBFormat)in;
				this.reset();
			}
		}

		// Search for the input data among the already known data
		Object sampleData = inBuffer.getData();
		// if it is known where it needs to
		// be drawn. If not, initialise the Blitter for the input format
		final int cacheSize = cacheInputData.size();
		int sampleDesc = 0;
		boolean foundData = false;
		// Matches by identity: an entry is reused only when the same data array object arrives
		// again, not one with equal contents.
		for (; sampleDesc < cacheSize; sampleDesc++) {
			Object bufKnown = cacheInputData.elementAt(sampleDesc);
			if (bufKnown == sampleData) {
				foundData = true;
				break;
			}
		}
		// newData adds an entry to the caches and returns its index; a negative index means it
		// failed.
		if (!foundData)
			sampleDesc = blitter.newData(inBuffer, cacheInputImage,
					cacheOutputImage, cacheInputData);

		if (sampleDesc < 0)
			return BUFFER_PROCESSED_FAILED;

		//	Perform the blitting
		//
		final RGBFormat vf = (RGBFormat)inBuffer.getFormat();
		Dimension size = vf.getSize();
		inWidth = size.width;
		inHeight = size.height;

		// -1 means no resize has happened yet, so the output takes the input size.
		if (outWidth == -1)
			outWidth = size.width;
		if (outHeight == -1)
			outHeight = size.height;

		lastImage = blitter.process(inBuffer, cacheInputImage
				.elementAt(sampleDesc), cacheOutputImage.elementAt(sampleDesc),
				size);

		// Repaint is queued on the event thread, where paintComponent reads lastImage.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				component.repaint();
			}
		});

		return BUFFER_PROCESSED_OK;
	}

	protected void repaint() {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				component.repaint();
			}
		});
	}

	public Component getComponent() {
		if (component == null) {
			component = new SwingComponent();
			((SwingComponent) component).setOpaque(true);
			component.setSize(inWidth, inHeight);
			
			// The listener is created once and reused.
			if (compListener == null){
				compListener = new CompListener();
			}
	
			component.addComponentListener(compListener);				
			
		}
		return component;
	}

	private class SwingComponent extends JComponent{
		
		public void paintComponent(Graphics g) {

			if(lastImage == null){
				return;
			}
			
			int outY1 = getY();
			int outY2 = outY1 + outHeight;

			// Swapping the destination y bounds makes drawImage flip the frame vertically.
			if(((RGBFormat)inputFormat).getFlipped() == RGBFormat.TRUE ){
				outY1 = outY2;
				outY2 = getY();
			}
			
			boolean needScale = inHeight != outHeight || 
				inWidth != outWidth;
			
			// On this Mac setup the frame is prescaled with SCALE_REPLICATE and drawn at the
			// origin.
			if(isStrangeMac && needScale){
				// scale the image beforehand instead of letting drawImage scale it
				Image image = lastImage.getScaledInstance(outWidth, outY2-outY1, Image.SCALE_REPLICATE);
				g.drawImage(image, 0, 0, null);
			}else{
				// Maps the whole input frame onto the output size; drawImage does the scaling.
				g.drawImage(lastImage, getX(), outY1, 
					getX()+outWidth,  outY2, 0, 0, inWidth, inHeight, null);
			}                       
		}
		/**
		 * Reports the input frame size, not the output size.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(inWidth, inHeight);
		}
	}

	public class CompListener extends ComponentAdapter {

		public void componentResized(ComponentEvent ce) {
			Component c = ce.getComponent();
			// Only resizes of this renderer's own component count. A zero dimension is ignored, so
			// the previous output size stays.
			if (c != null && c == component) {
				Dimension d = component.getSize();
				if (d.getWidth() > 0)
					outWidth = d.width;
				if (d.getHeight() > 0)
					outHeight = d.height;

				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						c.repaint();						
					}
				});
			}
		}
	}
}
