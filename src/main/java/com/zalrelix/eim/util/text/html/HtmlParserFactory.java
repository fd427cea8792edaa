package com.zalrelix.eim.util.text.html;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Access to the html parser of the JDK's Swing text kit.
 */
public final class HtmlParserFactory
{
	private HtmlParserFactory()
	{
	}

	/**
	 * @return new parser, used as <code>parse(Reader, ParserCallback, true)</code>
	 */
	public static HTMLEditorKit.Parser getParser()
	{
		return new ParserDelegator();
	}
}
