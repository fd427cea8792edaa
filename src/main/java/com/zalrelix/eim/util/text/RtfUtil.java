package com.zalrelix.eim.util.text;

import com.zalrelix.eim.model.exception.EIMExceptionGeneric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Conversion between RTF text and styled documents, on the JDK's RTF kit.
 */
public final class RtfUtil
{
	private RtfUtil()
	{
	}

	/**
	 * @return RTF text of the body of doc
	 */
	public static String toRtfString(HtmlDocument doc) throws EIMExceptionGeneric
	{
		Element body = doc.getBody();
		int start = null != body ? body.getStartOffset() : 0;
		int end = null != body ? Math.min(body.getEndOffset(), doc.getLength()) : doc.getLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			new RTFEditorKit().write(out, doc, start, end - start);
		}
		catch (IOException e)
		{
			throw new EIMExceptionGeneric(e);
		}
		catch (BadLocationException e)
		{
			throw new EIMExceptionGeneric(e);
		}
		// RTF is 7-bit text, other characters are escaped
		return new String(out.toByteArray(), StandardCharsets.US_ASCII);
	}

	/**
	 * @return styled document read from RTF text
	 */
	public static StyledDocument fromRtfString(String rtf) throws EIMExceptionGeneric
	{
		StyledDocument doc = new DefaultStyledDocument();
		try
		{
			new RTFEditorKit().read(new StringReader(rtf), doc, 0);
		}
		catch (IOException e)
		{
			throw new EIMExceptionGeneric(e);
		}
		catch (BadLocationException e)
		{
			throw new EIMExceptionGeneric(e);
		}
		return doc;
	}
}
