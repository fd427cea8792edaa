package com.zalrelix.media.effects;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.Control;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Effect that draws text. Will set the drawText
 * upon construction if non-null;  if initial
 * <code>drawFont</code> or <code>drawColor</code>
 * are provided, these will  set them as well, 
 * otherwise the defaults are used.
 */
public class EffectDrawText extends EffectDraw {

    /** The default font */
    public static final Font DEFAULT_FONT =
	new Font("Ariel", Font.PLAIN, 15);

    /** The default color */
    public static final Color DEFAULT_COLOR = Color.CYAN;

    /** The Text we'll be drawing */
    private String drawText;
    /** The Font we'll be drawing our text with */
    private Font drawFont = DEFAULT_FONT;
    /** The Color we'll be drawing our text with */
    private Color drawColor = DEFAULT_COLOR;

    /** Our controls; will create just one constant instance */
    private Control[] controls;
    /** Our drawTextControl instance*/
    private Control drawTextControl;

    /**
     * Construct an instance of ourself
     */
    public EffectDrawText() {
    } //-- EffectDrawText()

    /**
     * Constructor to set drawText
     *
     * @param drawText the Text we'll be drawing
     */
    public EffectDrawText(String drawText) {
	setDrawText(drawText);
    } //-- EffectDrawText(String)

    /**
     * Constructor to set drawText, drawFont and drawColor
     *
     * @param drawText the Text we'll be drawing
     * @param drawFont the Font we'll be drawing
     * @param drawColor the Color we'll be drawing
     */
    public EffectDrawText(String drawText, Font drawFont, Color drawColor) {
	// A null font or color throws here; the defaults apply only through the shorter constructors.
	this(drawText);
	setDrawFont(drawFont);
	setDrawColor(drawColor);
    } //-- EffectDrawText(String, Font, Color)

    /**
     * Constructor to set drawText, drawFont, drawColor and drawPoint
     * 
     * @param drawText the Text we'll be drawing
     * @param drawFont the Font we'll be drawing
     * @param drawColor the Color we'll be drawing
     * @param drawPoint the point we'll be drawing at
     */
    public EffectDrawText(String drawText, Font drawFont, Color drawColor, Point drawPoint) {
	this(drawText, drawFont, drawColor);
	setDrawPoint(drawPoint);
    } //-- EffectDrawText(String, Font, Color, Point)

    /**
     * Set text to draw.
     *
     * @param drawText the String of text we'll be drawing
     */
    public void setDrawText(String drawText) {
	this.drawText = drawText;
    } //-- setDrawText(String)

    /**
     * Set the Font.
     *
     * @param drawFont the Font we'll be drawing
     */
    public void setDrawFont(Font drawFont) {
	if (null == drawFont) {
	    throw new NullPointerException("drawFont");
	}
	this.drawFont = drawFont;
	// The new font also applies to the current frame's Graphics. Each frame gets a new Graphics,
	// and initBufferedImage reapplies the stored value there.
	if (null != bufferedImageGraphics) {
	    bufferedImageGraphics.setFont(drawFont);
	}
    } //-- setDrawFont(Font)

    /**
     * Set the Color.
     *
     * @param drawColor the Color we'll be drawing our text
     */
    public void setDrawColor(Color drawColor) {
	if (null == drawColor) {
	    throw new NullPointerException("drawColor");
	}
	this.drawColor = drawColor;
	if (null != bufferedImageGraphics) {
	    bufferedImageGraphics.setColor(drawColor);
	}
    } //-- setDrawColor(Color)

    /**
     * Get the text we'll be drawing on your frame.
     *
     * @return String of text we'll draw
     */
    public String getDrawText() {
	return(drawText);
    } //-- getDrawText()

    /**
     * Return the Font
     */
    public Font getDrawFont() {
	return(drawFont);
    } //-- getDrawFont() 

    /**
     * Return the Color
     */
    public Color getDrawColor() {
	return(drawColor);
    } //-- getDrawColor()

    //-----------------------------------------------------------
    // Implementation of Effect interface 
    //-----------------------------------------------------------

    public Object getControl(String controlType) {
	//a single control; the requested type is not checked
	return(getDrawTextControl());
    } //-- getControl(String)

    public Object[] getControls() {

	// The array is built once and the same one is returned on every call, so all callers share it.
	if (controls == null) {
	    controls = new Control[1];
	    controls[0] = getDrawTextControl();
	}
	return(controls);
    } //-- getControls()

    //-----------------------------------------------------------
    // Helpers for getControl and getControls to accomplish goal
    //-----------------------------------------------------------

    /** Lazily creates the text control, backed by our drawText */
    private Control getDrawTextControl() {
	if (null == drawTextControl) {
	    // The listener reads and writes this effect's drawText, so the control and the effect
	    // always see the same text.
	    drawTextControl = new DrawControl(new DrawTextControlListener() {
		public String getText() {
		    return(drawText);
		} //-- getText()
		public void setText(String drawText) {
		    setDrawText(drawText);
		} //-- setText(String)
	    });
	}
	return(drawTextControl);
    } //-- getDrawTextControl()

    //-----------------------------------------------------------
    // Overridden methods of EffectDraw
    //-----------------------------------------------------------

    /**
     * Init our bufferedImage.
     */
    protected void initBufferedImage() {
	// Runs for every frame's fresh Graphics; without it, text would draw in that Graphics' default
	// font and color.
	bufferedImageGraphics.setFont(drawFont);
	bufferedImageGraphics.setColor(drawColor);
    } //-- initBufferedImage()

    /**
     * Paint the drawText.
     */
    protected void draw() {
	// Repeats checkDraw's test, so a direct call never passes null to drawString.
	if (null != drawText) {
	    bufferedImageGraphics.drawString(
		drawText,
		(int)drawPoint.getX(),
		(int)drawPoint.getY()
	    );
	}
    } //-- draw()

    /**
     * See if it's okay to draw. 
     *
     * @return <code>true</code>if it's okay, else
     *         <code>false</code>.
     */
    protected boolean checkDraw() {

	// An empty string still passes this test and draws nothing visible.
	return(super.checkDraw() && (drawText != null));

    } //-- checkDraw()

    //-----------------------------------------------------------
    // Internal interface and class that control tweaking
    //-----------------------------------------------------------

    /**
     * An interface used internally for tiny control.
     */
    private interface DrawTextControlListener {
	/**
	 * Lets the static DrawControl reach the effect's text without a reference to the effect
	 * itself.
	 */
	public String getText();
	public void setText(String drawText);
    } //-- DrawTextControlListener

    /**
     * The actual tiny control.
     */
    private static class DrawControl implements Control {

	private final DrawTextControlListener drawTextControlListener;

	/**
	 * Constructor taking a listener. DrawControl will use the
	 * listener to do the actual manipulation of any control'd
	 * object.
	 */
	public DrawControl(DrawTextControlListener drawTextControlListener) {
	    this.drawTextControlListener = drawTextControlListener;
	} //-- DrawControl(DrawTextControlListener)

	public Component getControlComponent() {

	    final JTextField textFieldSetText;
	    final JButton buttonReset;

	    // The listener is always non-null when the control is built by getDrawTextControl; a null
	    // listener yields no component.
	    if (null != drawTextControlListener) {
		// A new panel is built on each call, seeded with the text at that moment.
		textFieldSetText = new JTextField(
		    drawTextControlListener.getText(), 25
		);
		buttonReset = new JButton("Reset");
		buttonReset.setActionCommand("ResetAction");

		buttonReset.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent ae) {
			// The trimmed field text becomes the drawn text; an empty field gives an empty,
			// non-null string.
			if (ae.getActionCommand().equals("ResetAction")) {
			    drawTextControlListener.setText(
				textFieldSetText.getText().trim()
			    );
			}
		    }
		});

		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		panel.add(textFieldSetText);
		panel.add(buttonReset);

		return(panel);

	    }
	    return(null);

	} //-- getControlComponent()

    } //-- Class DrawControl

} //-- EffectDrawText
