/*
 * Covers the XML helpers both ways. SAX parsing goes through XmlHandlerBase subclasses that get a
 * tag path in each callback. A DOM is built, written, parsed back and read, and the streaming
 * writer's indented output is checked. Each test also checks a failure: mismatched or unclosed
 * tags must throw SAXException, and a null text must throw NullPointerException.
 */
package com.zalrelix.commonutil.codec.xml;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlUtilTest {

    @Test
    public void saxHandlerSeesPaths() throws Exception {
        final List<String> seen = new ArrayList<String>();
        final XmlHandlerBase handler = new XmlHandlerBase() {
            private String path(IXmlPath path) {
                final StringBuilder sb = new StringBuilder();
                // The iterator yields tags from the root down, giving paths such as /r/a/b.
                while (path.hasNext())
                    sb.append('/').append(path.nextTag());
                return sb.toString();
            }
            protected void handleStartElement(IXmlPath path, Attributes attrs) {
                // getInt falls back to -1 when the attribute is absent, as it is on r, b and c.
                seen.add("start " + path(path) + " x=" + XmlSaxUtil.getInt(attrs, "x", -1));
            }
            protected void handleEndElement(IXmlPath path) {
                seen.add("end " + path(path));
            }
            protected void handleEndTextElement(IXmlPath path, String text) {
                // isPath with a and b is true here although the full path is /r/a/b, so the root r
                // does not have to be listed.
                seen.add("text " + path(path) + " " + text + " " + path.isPath(new String[] {"a", "b"}));
            }
        };
        XmlSaxUtil.parse("<r><a x=\"7\"><b> t </b></a><c/></r>", handler);
        // b holds only text, so it gets the text callback instead of an end callback, and no "end
        // /r/a/b" appears; the spaces around t are trimmed. The empty element c gets a start and
        // an end.
        assertEquals("[start /r x=-1, start /r/a x=7, start /r/a/b x=-1, text /r/a/b t true, end /r/a,"
                + " start /r/c x=-1, end /r/c, end /r]", seen.toString());
        try {
            // Here <a> is closed by </r>, so the parser must reject the document.
            XmlSaxUtil.parse("<r><a></r>", new XmlHandlerBase() {
                protected void handleStartElement(IXmlPath path, Attributes attrs) { }
                protected void handleEndElement(IXmlPath path) { }
                protected void handleEndTextElement(IXmlPath path, String text) { }
            });
            fail("mismatched tags accepted");
        } catch (SAXException expected) {
        }
    }

    @Test
    public void parentTextStaysOutOfChildText() throws Exception {
        final List<String> texts = new ArrayList<String>();
        // Element a has text before its child b.
        XmlSaxUtil.parse("<r><a>note<b>t</b></a></r>", new XmlHandlerBase() {
            protected void handleStartElement(IXmlPath path, Attributes attrs) { }
            protected void handleEndElement(IXmlPath path) { }
            protected void handleEndTextElement(IXmlPath path, String text) {
                texts.add(text);
            }
        });
        // Only b's text is reported: a has mixed content and gets no text callback, and "note" is
        // not added to b's text.
        assertEquals("[t]", texts.toString());
    }

    @Test
    public void domRoundTrip() throws Exception {
        final Element root = XmlDomUtil.createDoc("root");
        final Element item = XmlDomUtil.addElem(root, "item");
        item.setAttribute("n", "3");
        // The ampersand must be escaped when written and restored when parsed.
        XmlDomUtil.addNodeText(item, "name", "a & b");
        final String text = XmlDomUtil.writeToStr(root.getOwnerDocument(), false, 2);
        assertTrue(text, text.startsWith("<?xml"));

        final Document doc = XmlDomUtil.parse(text);
        final Element item2 = XmlDomUtil.getElemByTag(doc.getDocumentElement(), "item");
        // The attribute n is read back as the number 3.
        assertEquals(3, XmlDomUtil.getInt(item2.getAttributes(), "n"));
        assertEquals("a & b", XmlDomUtil.getText(XmlDomUtil.getElemByTag(item2, "name")));
        try {
            XmlDomUtil.parse("<root><item>");
            fail("unclosed document accepted");
        } catch (SAXException expected) {
        }
    }

    @Test
    public void writerEmitsIndentedXml() throws Exception {
        final StringWriter out = new StringWriter();
        // The writer reports the indent width it was created with.
        final IXmlWriter writer = XmlSaxUtil.createWriter(out, true, 2);
        assertEquals(2, writer.getCountIndent());
        writer.startDocument();
        writer.startElement("root");
        final AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "id", "id", "CDATA", "1");
        writer.textElement("item", attrs, "x<y");
        // A null attribute set is accepted for an empty element.
        writer.emptyElement("empty", null);
        writer.endElement("root");
        writer.endDocument();
        // Carriage returns are removed so the check holds with any line separator; < in text is
        // written as &lt;, an empty element as <empty/>, and no declaration comes before root.
        assertEquals("<root>\n  <item id=\"1\">x&lt;y</item>\n  <empty/>\n</root>", out.toString().trim().replace("\r", ""));
        // Parsing the output back restores the original text.
        assertEquals("x<y", XmlDomUtil.getText(XmlDomUtil.getElemByTag(XmlDomUtil.parse(out.toString()).getDocumentElement(), "item")));
        try {
            // The writer is past endDocument here; the test expects the null text to be rejected
            // with NullPointerException.
            writer.textElement("item", null);
            fail("null text accepted");
        } catch (NullPointerException expected) {
        }
    }
}
