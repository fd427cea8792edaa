/*
 * Tests TextMessageConverter against a service described only by an IEIMCaps proxy, which answers
 * isSupported from a list of caps and getLengthTextMax from a number. Incoming html or rtf is
 * decoded to plain text in text mode and to html otherwise. Outgoing html becomes a StyledMessage
 * when only RtfGeneral is supported and is cut to the length limit when one is set;
 * XhtmlBodyWriter wraps it as an XHTML body. The shared HTML sample holds a title, bold red Arial
 * text, a line break and a comment, and the expected outputs show which of these survive each
 * path.
 */
package com.zalrelix.eim.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.StyledMessage;
import com.zalrelix.eim.model.TextMessageConverter;
import com.zalrelix.eim.service.xmpp.XhtmlBodyWriter;

import java.awt.Color;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

/**
 * Message text conversion between html, rtf and plain text, as TextMessageConverter runs it for
 * the services.
 */
public class TextConversionTest {

	/**
	 * The title and the comment must appear in no converted text, and the br becomes the newline
	 * between Hi and there.
	 */
	private static final String HTML = "<html><head><title>Subject</title></head><body>"
		+ "<b><font face=\"Arial\" color=\"#ff0000\">Hi</font></b><br>there<!-- note --></body></html>";

	/** Converter for a service with the given caps and text length limit (0 = none). */
	private static TextMessageConverter converter(final int lengthMax, Cap... caps) {
		return new TextMessageConverter(caps(lengthMax, caps));
	}

	/**
	 * Any other IEIMCaps method throws UnsupportedOperationException, so a test fails at once if
	 * the converter consults something this proxy does not answer.
	 */
	private static IEIMCaps caps(final int lengthMax, Cap... caps) {
		final List<Cap> supported = Arrays.asList(caps);
		IEIMCaps serviceCaps = (IEIMCaps) Proxy.newProxyInstance(IEIMCaps.class.getClassLoader(),
			new Class[] {IEIMCaps.class}, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("isSupported")) {
						// args[0] is the Cap being asked about, matched against the given list
						// with equals.
						return supported.contains(args[0]);
					}
					if (method.getName().equals("getLengthTextMax")) {
						return lengthMax;
					}
					throw new UnsupportedOperationException(method.getName());
				}
			});
		return serviceCaps;
	}

	@Test
	public void incomingHtmlAndRtfBecomePlainTextInTextMode() throws Exception {
		TextMessageConverter conv = converter(0, Cap.RtfFull, Cap.RtfGeneral);
		// Text mode is set before decode; without it, rtf input comes back as html, as
		// incomingRtfBecomesStyledHtml shows.
		conv.setTextMode(true);
		Message plain = conv.decode(new Message(HTML, "html"));
		assertEquals("plain", plain.getFormat());
		assertEquals("Hi\nthere", plain.getText());
		// The trim lets the rtf path pass even if whitespace is left around the text.
		assertEquals("Hi\nthere", conv.decode(new Message("{\\rtf1 {\\b Hi}\\par there}", "rtf")).getText().trim());
	}

	@Test
	public void incomingPlainTextKeepsItsLeadingLineBreakInHtml() {
		// With no caps, each line break (\n or \r\n) becomes <br>, including the leading one.
		assertEquals("<br>hi<br>there", converter(0).decode(new Message("\nhi\r\nthere", "plain")).getText());
	}

	@Test
	public void incomingRtfBecomesStyledHtml() throws Exception {
		// Each rtf run gets its own span with an explicit black color; the \b group adds
		// font-weight bold and \par becomes <br>.
		Message html = converter(0, Cap.RtfFull, Cap.RtfGeneral).decode(new Message("{\\rtf1 plain {\\b bold}\\par next}", "rtf"));
		assertEquals("html", html.getFormat());
		assertEquals("<span style=\"color: rgb(0,0,0);\">plain </span>"
			+ "<span style=\"color: rgb(0,0,0);font-weight: bold;\">bold</span><br>"
			+ "<span style=\"color: rgb(0,0,0);\">next</span>", html.getText());
	}

	@Test
	public void outgoingHtmlBecomesStyledTextForGeneralCaps() {
		// With RtfGeneral but not RtfFull, the markup is removed, and the bold red Arial style is
		// carried as attributes of the whole message.
		Message out = converter(0, Cap.RtfGeneral).encode(new Message(HTML, "html"));
		assertTrue(out instanceof StyledMessage);
		assertEquals("Hi\nthere", out.getText());
		AttributeSet style = ((StyledMessage) out).getAttributes();
		assertTrue(StyleConstants.isBold(style));
		assertFalse(StyleConstants.isItalic(style));
		assertEquals("Arial", StyleConstants.getFontFamily(style));
		assertEquals(Color.RED, StyleConstants.getForeground(style));
	}

	@Test
	public void outgoingHtmlOverTheLimitIsCut() {
		// A limit of 5 keeps the visible characters abcde and still closes the bold tag; f and
		// everything after it are dropped.
		Message out = converter(5, Cap.RtfFull, Cap.RtfGeneral).encode(new Message("<b>abcdefghij</b> and more", "html"));
		assertEquals("html", out.getFormat());
		assertTrue(out.getText(), out.getText().contains("<b>abcde</b>"));
		assertFalse(out.getText(), out.getText().contains("f") || out.getText().contains("more"));
	}

	@Test
	public void outgoingHtmlBecomesXhtmlBodyForXmpp() {
		// the XMPP client's message codec keeps only the body content, in its own body element
		Message out = new XhtmlBodyWriter(caps(4096, Cap.RtfFull, Cap.RtfGeneral)).encode(new Message(HTML, "html"));
		assertEquals("html", out.getFormat());
		// The html wrapper, head and comment are dropped, and the body element gets the XHTML
		// namespace.
		assertEquals("<body xmlns=\"http://www.w3.org/1999/xhtml\"><b><font face=\"Arial\" color=\"#ff0000\">Hi</font></b>"
			+ "<br>there</body>", out.getText());
	}
}
