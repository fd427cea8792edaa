package com.zalrelix.eim.util.text;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

/**
 * HTMLWriter that leaves out parts of the document selected by filter flags and by tag, e.g. to
 * embed the body content of a message in the markup of a protocol.
 */
public class FilteredHtmlWriter extends HTMLWriter
{
	/** No html, head and body tags and no head content: only the body content is written */
	public static final int FILTER_DOCUMENT = 2;

	/** No comments */
	public static final int FILTER_COMMENTS = 8;

	/** No indentation */
	public static final int FILTER_INDENT = 16;

	private final int filter;

	private final Set tagsSkipped;

	/**
	 * Writes the whole document.
	 * 
	 * @param filter FILTER_xxx flags
	 */
	public FilteredHtmlWriter(Writer w, HTMLDocument doc, int filter)
	{
		this(w, doc, 0, doc.getLength(), filter, null);
	}

	/**
	 * @param pos start of the range to write
	 * @param len length of the range to write
	 * @param filter FILTER_xxx flags
	 * @param tagsSkipped HTML.Tag values whose tags are not written (their content is), or
	 *            <code>null</code>
	 */
	public FilteredHtmlWriter(Writer w, HTMLDocument doc, int pos, int len, int filter, Set tagsSkipped)
	{
		super(w, doc, pos, len);
		this.filter = filter;
		this.tagsSkipped = tagsSkipped;
	}

	private boolean isSet(int flag)
	{
		return 0 != (filter & flag);
	}

	private boolean isSkipped(Element elem)
	{
		Object name = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
		if (null != tagsSkipped && tagsSkipped.contains(name))
		{
			return true;
		}
		if (isSet(FILTER_DOCUMENT))
		{
			if (HTML.Tag.HTML == name || HTML.Tag.BODY == name)
			{
				return true;
			}
			for (Element e = elem; null != e; e = e.getParentElement())
			{
				if (HTML.Tag.HEAD == e.getAttributes().getAttribute(StyleConstants.NameAttribute))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void startTag(Element elem) throws IOException, BadLocationException
	{
		if (false == isSkipped(elem))
		{
			super.startTag(elem);
		}
	}

	@Override
	protected void endTag(Element elem) throws IOException
	{
		if (false == isSkipped(elem))
		{
			super.endTag(elem);
		}
	}

	@Override
	protected void emptyTag(Element elem) throws BadLocationException, IOException
	{
		if (false == isSkipped(elem))
		{
			super.emptyTag(elem);
		}
	}

	@Override
	protected void comment(Element elem) throws BadLocationException, IOException
	{
		if (false == isSet(FILTER_COMMENTS))
		{
			super.comment(elem);
		}
	}

	@Override
	protected void indent() throws IOException
	{
		if (false == isSet(FILTER_INDENT))
		{
			super.indent();
		}
	}
}
