/*
 * Renders a message as an XHTML body for XMPP: the HTML document is written through
 * FilteredHtmlWriter inside a body element in the XHTML namespace. Messages in html format are
 * always reported too long to the base converter. They are also the only messages converted to
 * plain text; all others are returned as the same object.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.TextMessageConverter;
import com.zalrelix.eim.model.exception.EIMExceptionGeneric;
import com.zalrelix.eim.util.text.FilteredHtmlWriter;

import java.io.IOException;
import java.io.Writer;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

public class XhtmlBodyWriter extends TextMessageConverter
{
    public XhtmlBodyWriter(final IEIMCaps caps)
    {
        super(caps);
    }

    @Override
    protected void writeHtmlDocument(final Writer writer,
        HTMLDocument document) throws IOException, BadLocationException
    {
        // The opening and closing tags wrap the filtered output, so the writer produces one
        // complete body element.
        writer.write("<body xmlns=\"http://www.w3.org/1999/xhtml\">");

        new FilteredHtmlWriter(
            writer,
            document,
            26
        ).write();

        writer.write("</body>");
    }

    @Override
    protected boolean isTooLong(final Message message)
    {
        return super.isTooLong(message) ||
            message.getFormat().equals("html");
    }

    @Override
    public Message convertHtmlToPlain(final Message message)
        throws EIMExceptionGeneric
    {
        if (message.getFormat().equals("html"))
        {
            return super.convertHtmlToPlain(message);
        }
        return message;
    }
}
