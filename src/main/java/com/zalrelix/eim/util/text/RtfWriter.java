package com.zalrelix.eim.util.text;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

import javax.swing.text.AbstractWriter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Walks the elements of a styled document and writes its rich text through hooks: subclasses
 * write markup for the attributes of each element (pushAttributes/popAttributes), the text of
 * each leaf (writeText) and line breaks (onLineBreak). The attributes of all open elements are
 * merged in getAccumulatedAttributes. This class writes the text alone.
 */
public class RtfWriter extends AbstractWriter
{
	/** Style sheet of an HTML document, else an empty one */
	protected final StyleSheet styleSheet;

	private final Stack attributesStack = new Stack();

	public RtfWriter(Writer out, StyledDocument doc)
	{
		super(out, doc);
		styleSheet = doc instanceof HTMLDocument ? ((HTMLDocument) doc).getStyleSheet() : new StyleSheet();
		setCanWrapLines(false);
	}

	@Override
	public void write() throws IOException, BadLocationException
	{
		attributesStack.clear();
		writeElement(getDocument().getDefaultRootElement());
	}

	private void writeElement(Element elem) throws IOException, BadLocationException
	{
		// the head of an HTML document is no text
		if (false == inRange(elem) || HTML.Tag.HEAD == elem.getAttributes().getAttribute(StyleConstants.NameAttribute))
		{
			return;
		}
		boolean written = shouldWriteElement(elem);
		if (written)
		{
			pushAttributes(elem);
		}
		if (elem.isLeaf())
		{
			writeContent(elem);
			if (isLineBreak(elem))
			{
				onLineBreak();
			}
		}
		else
		{
			for (int i = 0; i < elem.getElementCount(); i++)
			{
				writeElement(elem.getElement(i));
			}
		}
		if (written)
		{
			popAttributes(elem);
		}
	}

	/**
	 * @return <code>false</code> if the attributes of elem are not pushed (its children are still
	 *         written)
	 */
	protected boolean shouldWriteElement(Element elem)
	{
		return true;
	}

	protected void pushAttributes(Element elem) throws IOException
	{
		SimpleAttributeSet merged = new SimpleAttributeSet(getAccumulatedAttributes());
		merged.addAttributes(elem.getAttributes());
		attributesStack.push(merged);
	}

	protected void popAttributes(Element elem) throws IOException
	{
		attributesStack.pop();
	}

	/**
	 * @return attributes of all pushed elements, the inner ones overriding the outer ones
	 */
	protected AttributeSet getAccumulatedAttributes()
	{
		return attributesStack.empty() ? SimpleAttributeSet.EMPTY : (AttributeSet) attributesStack.peek();
	}

	/**
	 * Writes the text of a leaf within the range, without the newline that ends a line.
	 */
	protected void writeContent(Element elem) throws IOException, BadLocationException
	{
		int start = Math.max(elem.getStartOffset(), getStartOffset());
		int end = Math.min(elem.getEndOffset(), getEndOffset());
		String text = getDocument().getText(start, Math.max(0, end - start));
		if (text.endsWith("\n"))
		{
			text = text.substring(0, text.length() - 1);
		}
		if (text.length() > 0)
		{
			writeText(text.toCharArray(), 0, text.length(), false);
		}
	}

	protected void writeText(char[] seq, int offset, int length, boolean replaceTabsWithSpaces) throws IOException
	{
		write(seq, offset, length);
	}

	/**
	 * @return <code>true</code> if the text of the leaf ends a line
	 */
	protected boolean isLineBreak(Element elem)
	{
		try
		{
			int end = elem.getEndOffset();
			return elem.isLeaf() && end > elem.getStartOffset() && "\n".equals(getDocument().getText(end - 1, 1));
		}
		catch (BadLocationException e)
		{
			return false;
		}
	}

	protected void onLineBreak() throws IOException
	{
		writeLineSeparator();
	}
}
