package com.zalrelix.eim.util.text;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Writes a styled document (e.g. read from RTF) as simple HTML: each text run in a span with its
 * style as CSS, line breaks as br.
 */
public class SimpleHtmlWriter extends RtfWriter
{
	public SimpleHtmlWriter(Writer out, StyledDocument doc)
	{
		super(out, doc);
	}

	@Override
	protected void writeText(char[] seq, int offset, int length, boolean replaceTabsWithSpaces) throws IOException
	{
		// the style attributes of the text as CSS; unset ones stay out
		AttributeSet attr = getAccumulatedAttributes();
		Object size = attr.getAttribute(StyleConstants.FontSize);
		AttributeSet css = EIMHtmlUtil.createAttributeCSS((Color) attr.getAttribute(StyleConstants.Foreground),
			(Color) attr.getAttribute(StyleConstants.Background), (String) attr.getAttribute(StyleConstants.FontFamily),
			null != size ? ((Integer) size).intValue() : 0, StyleConstants.isBold(attr), StyleConstants.isItalic(attr),
			StyleConstants.isUnderline(attr));
		write(EIMHtmlUtil.formatCSS(new String(seq, offset, length), css));
	}

	/**
	 * The paragraph end that closes the text is no line break.
	 */
	@Override
	protected boolean isLineBreak(Element elem)
	{
		return super.isLineBreak(elem) && elem.getEndOffset() < getEndOffset();
	}

	@Override
	protected void onLineBreak() throws IOException
	{
		write("<br>");
	}
}
