/*
 * Converts messages for the ICQ protocol between plain text, RTF and HTML. Plain and RTF output
 * come from the inherited converters. HTML output is rebuilt: encodeIcqHtml parses the text into
 * an IcqHtmlDocument, whose HtmlReader splits each text run into tokens and wraps every
 * whole-token smiley alias in a FONT element carrying an "sml" attribute. The result is then
 * written back through writeHtmlDocument. The SmileyParser inside each reader is cleared and
 * refilled for every text chunk, so spans never carry over between chunks.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.TextMessageConverter;
import com.zalrelix.eim.model.exception.EIMExceptionGeneric;
import com.zalrelix.eim.util.text.FilteredHtmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

class IcqHtmlMessage extends TextMessageConverter {
	private static final boolean debug = false;

	/**
	 * Used with matches(), so the whole text must run from an opening html tag to a closing one.
	 * DOTALL lets the body span lines, and the case flags also accept "<HTML>"; a leading or
	 * trailing space makes the text plain.
	 */
	private static final String htmlRegex = "<html>.*</html>";

	private static final Pattern htmlPattern = Pattern.compile(htmlRegex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE |
																			Pattern.UNICODE_CASE);

	public IcqHtmlMessage(IEIMCaps caps) {
		super(caps);
	}

	@Override
	protected void writeHtmlDocument(Writer writer, HTMLDocument doc) throws IOException, BadLocationException {
		// The filtered writer's output is always enclosed in fixed uppercase HTML and BODY tags.
		writer.write("<HTML><BODY>");
		new FilteredHtmlWriter(writer, doc, 26).write();
		writer.write("</BODY></HTML>");
	}

	@Override
	protected boolean isTooLong(Message message) {
		// Any message whose format string is exactly "html" counts as too long, whatever its size;
		// other formats fall back to the inherited check.
		return super.isTooLong(message) || message.getFormat().equals("html");
	}

	String detectFormat(String text) {
		// "<html>hi</html>" gives "html", while "hi <html>x</html>" gives "plain" because the
		// match must cover the whole string.
		if (htmlPattern.matcher(text).matches()) {
			return "html";
		}
		return "plain";
	}

	String encodeText(Message message) throws EIMExceptionGeneric {
		return convertHtmlToPlain(message).getText();
	}

	String encodeHtml(Message message) throws EIMExceptionGeneric {
		return convertHtmlToRtf(message).getText();
	}

	/**
	 * Throws IllegalArgumentException for a non-html message. If parsing or writing throws
	 * anything, a warning is logged and the input text is returned unchanged.
	 */
	String encodeIcqHtml(Message msg) throws EIMExceptionGeneric {
		if (!msg.getFormat().equals("html")) {
			throw new IllegalArgumentException("Expected HTML format - got: " + msg.getFormat());
		}

		// fall back to the original message if re-encoding fails
		Message outMessage = msg;
		try {
			IcqHtmlDocument doc = new IcqHtmlDocument();
			doc.insert(msg.getText());

			StringWriter writer = new StringWriter();
			writeHtmlDocument(writer, doc);
			final String newText = writer.getBuffer().toString();

			outMessage = new Message(newText, msg.getLanguage(), msg.getTimestamp(), "html");
		}
		catch (Exception e) {
			OscarUtil.logWarn("Error while encoding ICQ HTML message" + e.getMessage());
		}
		return outMessage.getText();
	}

	/**
	 * Every built-in smiley uses the default set, so the attribute value is a single space.
	 */
	private static MutableAttributeSet smlAttributes(String setUid) {
		MutableAttributeSet attributes = new SimpleAttributeSet();
		attributes.addAttribute("sml", setUid);
		return attributes;
	}

	private static class FontSpan extends Span {
		public FontSpan(String text, MutableAttributeSet attributes, int startIdx, int endIdx) {
			super(HTML.Tag.FONT, text, attributes, startIdx, endIdx);
		}
	}

	/**
	 * Replacement for the character range from start up to, but not including, end of one text
	 * chunk; text is what goes inside tag and need not equal the replaced characters.
	 */
	private static abstract class Span {
		final HTML.Tag tag;
		final String text;
		final MutableAttributeSet attributes;
		final int start;
		final int end;

		public Span(HTML.Tag tag, String text, MutableAttributeSet attributes, int startIdx, int endIdx) {
			this.tag = tag;
			this.attributes = attributes;
			this.text = text;
			start = startIdx;
			end = endIdx;
		}
	}

	/**
	 * Records a FontSpan for each whitespace-separated token that is, as a whole, a smiley alias.
	 * Matches accumulate until clear() is called.
	 */
	private static class SmileyParser {
		private static final boolean debug = false;
		/**
		 * Group 1 is a run of non-space characters followed by whitespace or the end, so "hi :-)
		 * there" yields "hi" at 0, ":-)" at 3 and "there" at 7, and spans come out in ascending
		 * order.
		 */
		private static final Pattern tokenPattern = Pattern.compile("(\\S+)(\\s+|$)");
		private static final int tokenGroup = 1;

		private final List matches = new ArrayList();

		public void clear() {
			matches.clear();
		}

		public List getMatches() {
			return matches;
		}

		/**
		 * startIdx shifts every recorded offset; handleText passes 0, so offsets are relative to
		 * the chunk.
		 */
		public void parse(int startIdx, String text) {
			final Matcher matcher = tokenPattern.matcher(text);
			while (matcher.find()) {
				addMatch(matcher.group(tokenGroup), startIdx + matcher.start(tokenGroup));
			}
		}

		/**
		 * The span covers the typed token but holds the primary tag: ":-)" at 3 gives a span over
		 * 3 to 6 containing ":)". Attached punctuation, as in ":-)!", prevents a match.
		 */
		private boolean addMatch(String token, int startIdx) {
			final Smiley smiley = findSmiley(token);
			if (null != smiley) {
				// create a smiley match
				MutableAttributeSet attributes = smlAttributes(smiley.getSetId());
				FontSpan newSpan = new FontSpan(smiley.getPrimaryTag(), attributes, startIdx,
												startIdx + token.length());
				matches.add(newSpan);
				return true;
			}
			return false;
		}

		/**
		 * Returns the first smiley in declaration order with an alias equal to the token, ignoring
		 * case, or null.
		 */
		private Smiley findSmiley(String token) {
			for (final Smiley smiley : Smiley.allSmileys()) {
				if (smiley.matches(token)) {
					return smiley;
				}
			}
			return null;
		}
	}

	private static class IcqHtmlDocument extends HTMLDocument {
		private final HTMLEditorKit kit = new HTMLEditorKit();

		public IcqHtmlDocument() {
			super(new StyleSheet());

			// The token threshold is how many parsed tokens are buffered before they are added to
			// the element structure.
			setAsynchronousLoadPriority(4);
			setTokenThreshold(100);
		}

		public void insert(String htmlText) throws EIMExceptionGeneric {
			try {
				// insert at offset zero
				kit.insertHTML(this, 0, htmlText, 0, 0, null);
			}
			catch (BadLocationException e) {
				throw new EIMExceptionGeneric(e);
			}
			catch (IOException e) {
				throw new EIMExceptionGeneric(e);
			}
		}

		@Override
		public String toString() {
			return "EIMIcqHtmlDoc" + DbgEx.toString(this);
		}

		@Override
		public HTMLEditorKit.ParserCallback getReader(int pos, int popDepth, int pushDepth, HTML.Tag insertTag) {
			return new HtmlReader(pos, popDepth, pushDepth, insertTag);
		}

		@Override
		public HTMLEditorKit.ParserCallback getReader(int pos) {
			return getReader(pos, 0, 0, null);
		}

		private class HtmlReader extends HTMLReader {
			private final SmileyParser parser = new SmileyParser();

			public HtmlReader(int offset, int popDepth, int pushDepth, HTML.Tag insertTag) {
				super(offset, popDepth, pushDepth, insertTag);
			}

			/**
			 * Method handleText() - called when text is parsed.
			 * Checks the text for smiley usage, marks smiley texts with the 'sml' attribute
			 * and passes the rest of the text on unchanged.
			 * @param data - text read from source html
			 * @param pos - offset of data in html document
			 */
			@Override
			public void handleText(char[] data, int pos) {
				final String text = new String(data);
				if (text == null || text.length() <= 0) {
					return;
				}

				// The parser is reused for every chunk, so spans from the previous chunk must be
				// dropped first.
				parser.clear();
				parser.parse(0, text);
				final List matchList = parser.getMatches();
				if (null == matchList || matchList.size() == 0) {
					emitText(text, pos);
					return;
				}

				// textIdx marks the first character not yet emitted. For "hi :-) there" the loop
				// emits "hi ", then a FONT element holding ":)", and sets textIdx to 6; the tail "
				// there" goes out after the loop. Each emitted piece gets the next pos value.
				int textIdx = 0;
				for (final java.util.Iterator it = matchList.iterator(); it.hasNext();) {
					final Span span = (Span) it.next();
					if (textIdx < span.start) {
						emitText(text.substring(textIdx, span.start), pos);
						++pos;
					}
					emitSpan(span, pos);
					++pos;
					textIdx = span.end;
				}

				// emit the remaining text after the last match
				if (textIdx < data.length) {
					emitText(text.substring(textIdx), pos);
				}
			}

			private void emitSpan(Span span, int pos) {
				// Other Span kinds are silently skipped; start tag, text and end tag share one
				// position.
				if (span instanceof FontSpan) {
					// emit as a 'font' tag carrying the smiley attributes
					handleStartTag(span.tag, span.attributes, pos);
					emitText(span.text, pos);
					handleEndTag(span.tag, pos);
				}
			}

			private void emitText(String text, int pos) {
				// Goes straight to HTMLReader.handleText, because the overridden handleText would
				// rescan the emitted ":)" and recurse without end.
				super.handleText(text.toCharArray(), pos);
			}
		}
	}
}
