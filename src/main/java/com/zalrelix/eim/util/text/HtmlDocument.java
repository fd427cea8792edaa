package com.zalrelix.eim.util.text;

import com.zalrelix.eim.model.exception.EIMExceptionGeneric;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * HTML document of a message: loads html text, gives its plain text and the style of its text.
 */
public class HtmlDocument extends HTMLDocument
{
	/** Maximal length of body text, 0 or less for no limit */
	private final int lengthMax;

	public HtmlDocument()
	{
		this(new StyleSheet(), null, 0);
	}

	/**
	 * @param styles style sheet of the document
	 * @param base base of relative links or <code>null</code>
	 * @param lengthMax body text longer than this is cut when loaded; 0 or less for no limit
	 */
	public HtmlDocument(StyleSheet styles, URL base, int lengthMax)
	{
		super(styles);
		if (null != base)
		{
			setBase(base);
		}
		this.lengthMax = lengthMax;
		putProperty("IgnoreCharsetDirective", Boolean.TRUE);
	}

	/**
	 * Replaces the content by the parsed html text (a fragment without html and body tags is
	 * accepted). Body text beyond the maximal length is cut.
	 */
	public void loadHtml(String html) throws EIMExceptionGeneric
	{
		try
		{
			if (getLength() > 0)
			{
				remove(0, getLength());
			}
			new HTMLEditorKit().read(new StringReader(html), this, 0);
			Element body = getBody();
			if (lengthMax > 0 && null != body)
			{
				int start = body.getStartOffset() + lengthMax;
				// the final newline of the body stays
				int end = body.getEndOffset() - 1;
				if (start < end)
				{
					remove(start, end - start);
				}
			}
		}
		catch (IOException e)
		{
			throw new EIMExceptionGeneric(e);
		}
		catch (BadLocationException e)
		{
			throw new EIMExceptionGeneric(e);
		}
	}

	/**
	 * @return text of the body; line breaks and paragraphs become '\n', trailing line ends are
	 *         dropped
	 */
	public String getPlainText() throws EIMExceptionGeneric
	{
		StringBuilder text = new StringBuilder(getLength());
		Element body = getBody();
		if (null != body)
		{
			appendText(body, text);
		}
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == '\n')
		{
			end--;
		}
		text.setLength(end);
		return text.toString();
	}

	/**
	 * Style of the text, read from its first character, as StyleConstants attributes (family,
	 * size, bold, italic, underline, foreground; background if set).
	 */
	public AttributeSet getTextAttributes()
	{
		Element leaf = findFirstText(getBody());
		if (null == leaf)
		{
			return SimpleAttributeSet.EMPTY;
		}
		AttributeSet attr = leaf.getAttributes();
		StyleSheet styles = getStyleSheet();
		Font font = styles.getFont(attr);
		Object decoration = attr.getAttribute(CSS.Attribute.TEXT_DECORATION);
		boolean underline = null != decoration && decoration.toString().indexOf("underline") >= 0;
		Color background = null != attr.getAttribute(CSS.Attribute.BACKGROUND_COLOR) ? styles.getBackground(attr) : null;
		// the family as written, the font of the style sheet may be a fallback of it
		Object family = attr.getAttribute(CSS.Attribute.FONT_FAMILY);
		return EIMHtmlUtil.createAttributeStyled(styles.getForeground(attr), background,
			null != family ? family.toString() : font.getFamily(), font.getSize(),
			font.isBold(), font.isItalic(), underline);
	}

	/**
	 * @return body element or <code>null</code>
	 */
	Element getBody()
	{
		Element root = getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++)
		{
			Element e = root.getElement(i);
			if (HTML.Tag.BODY == e.getAttributes().getAttribute(StyleConstants.NameAttribute))
			{
				return e;
			}
		}
		return null;
	}

	private void appendText(Element e, StringBuilder text) throws EIMExceptionGeneric
	{
		Object name = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
		if (HTML.Tag.BR == name)
		{
			text.append('\n');
		}
		else if (HTML.Tag.CONTENT == name)
		{
			try
			{
				text.append(getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()));
			}
			catch (BadLocationException ex)
			{
				throw new EIMExceptionGeneric(ex);
			}
		}
		for (int i = 0; i < e.getElementCount(); i++)
		{
			appendText(e.getElement(i), text);
		}
	}

	private Element findFirstText(Element e)
	{
		if (null == e)
		{
			return null;
		}
		if (e.isLeaf())
		{
			boolean content = HTML.Tag.CONTENT == e.getAttributes().getAttribute(StyleConstants.NameAttribute);
			try
			{
				// a paragraph end alone carries no text
				return content && getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()).trim().length() > 0 ? e : null;
			}
			catch (BadLocationException ex)
			{
				return null;
			}
		}
		for (int i = 0; i < e.getElementCount(); i++)
		{
			Element found = findFirstText(e.getElement(i));
			if (null != found)
			{
				return found;
			}
		}
		return null;
	}
}
