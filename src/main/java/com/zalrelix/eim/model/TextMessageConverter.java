/*
 * Converts message text between the plain, html and rtf formats, choosing the direction from the
 * message's format string, the service caps and a text-mode flag. Decoding turns incoming html or
 * rtf into plain text in text mode or into rewritten html otherwise, and turns plain text into
 * html when text mode is off. Encoding fits outgoing html to the caps as full html, styled plain
 * text or plain text, and cuts plain text to the maximum length. A conversion failure is logged
 * and the input message returned unchanged, while an unknown format throws
 * IllegalArgumentException to the caller. The text-mode flag is the only mutable state and is read
 * and written under the instance lock.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.model.exception.EIMExceptionGeneric;
import com.zalrelix.eim.util.text.EIMHtmlUtil;
import com.zalrelix.eim.util.text.FilteredHtmlWriter;
import com.zalrelix.eim.util.text.HtmlDocument;
import com.zalrelix.eim.util.text.RtfUtil;
import com.zalrelix.eim.util.text.SimpleHtmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Subclasses can override the protected conversion steps, while decode, encode and the text-mode
 * accessors are final so the logging and locking around them stay fixed.
 */
public class TextMessageConverter implements MessageCodec {
	//--- Constants -----------------------------------------------------------------------------
	protected	static final boolean	logInfoEnabled	= EIMLogger.getLogger().canLogInfo(Loc.RTF);
	/**
	 * Both logging flags are static finals evaluated once when the class initializes;
	 * logRtfDetails gates the per-conversion traces and logInfoEnabled the summary trace in
	 * decode, encode and the system variants.
	 */
	protected static final boolean    logRtfDetails     = EIMLogger.getLogger().getTag("LogRtfDetails", false);
    
    /**
     * Only the plain format has a constant; html and rtf are compared as literals throughout.
     */
    private static final String FORMAT_PLAIN = "plain";
    
    //--- Data Members --------------------------------------------------------------------------
    private final IEIMCaps caps;
    /**
     * False means html is the presentation form; only setTextMode changes it.
     */
    private boolean textMode = false;
    
    //--- Constructor ---------------------------------------------------------------------------
    public TextMessageConverter(final IEIMCaps caps) {
        if (null == caps) {
            throw new NullPointerException("caps");
        }
        this.caps = caps;
        // verify caps
        if (true == caps.isSupported(Cap.RtfFull) && false == caps.isSupported(Cap.RtfGeneral)) {
            // Full support implies general support, which encodeMessage relies on by testing
            // RtfFull only inside its RtfGeneral branch.
            throw new IllegalArgumentException("Cannot support Full RTF without General");
        }
    }
    
    //--- Parsing -------------------------------------------------------------------------------
    protected HtmlDocument parseHtml(final String htmlText) throws EIMExceptionGeneric {
        // Each parse builds a fresh document with its own style sheet and the caps' maximum text
        // length, so no parse state carries over between messages.
        final HtmlDocument doc = new HtmlDocument(new StyleSheet(), null, caps.getLengthTextMax());
    	doc.loadHtml(htmlText);
    	
    	return doc;
    }
    
    //--- From HTML ----------------------------------------------------------------------------
    protected Message convertHtmlToPlain(final Message message) throws EIMExceptionGeneric {
    	final HtmlDocument htmlDoc = parseHtml(message.getText());
    	// Language and timestamp are carried over; only text and format change.
    	final Message converted = new Message(htmlDoc.getPlainText(),
                message.getLanguage(), message.getTimestamp(),
                FORMAT_PLAIN);

        if (logRtfDetails) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Convert HTML -> Plain \n\t" + message + "\n->\n\t" + converted);
        }
        return converted;
    }

	protected Message convertFullToGeneral(final Message message) throws EIMExceptionGeneric {
    	final HtmlDocument htmlDoc = parseHtml(message.getText());
		// The parsed document yields a single attribute set, which the StyledMessage carries
		// beside the plain text for services with general but not full rich text.
		final AttributeSet as = htmlDoc.getTextAttributes();
        final Message converted = new StyledMessage(
                htmlDoc.getPlainText(), message.getLanguage(), message.getTimestamp(), as);

        if (logRtfDetails) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Convert Full -> General \n\t" + message + "\n->\n\t" + converted);
        }
        return converted;
	}

    //--- Length check and HTML/plain formatting ------------------------------------------------
    protected boolean isTooLong(final Message message) {
        // A maximum of zero or less means no limit; with a maximum of 100, a 150-character text is
        // too long and a 100-character one is not.
        return	caps.getLengthTextMax() > 0
                && (message.getText().length() > caps.getLengthTextMax());
    }

    // Rewrites the HTML through the document model
    protected Message convertHtmlToHtml40(final Message message) throws EIMExceptionGeneric {
        final String htmlIn = message.getText();
    	final HtmlDocument htmlDoc = parseHtml(htmlIn);
        final Message converted = new Message(
                documentToString(htmlDoc), message.getLanguage(), message.getTimestamp(), "html");
        // Traced only when rewriting actually changed the text, to keep the log quiet for html
        // that is already in the written form.
        if (logRtfDetails && false == htmlIn.equals(converted.getText())) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Convert HTML -> HTML40 \n\t" + message + "\n->\n\t" + converted);
        }
        return converted;
    }
    
    protected Message formatHtmlFromGeneral(final StyledMessage message) {
    	// HTML text with simple style in attributes (but no classes)
    	final String text = EIMHtmlUtil.formatCSS(message.getText(), message.getAttributes());
        // The css-formatted text is labelled html so the caller treats it as markup.
        return new Message(text, message.getLanguage(), message.getTimestamp(), "html");
    }

    protected Message truncatePlain(final Message message) {
        final String text = message.getText();
        Message converted = message;
        // With a limit of 10 and 25 characters of text, the first 10 are kept and an error is
        // traced; with no limit or a short text the same instance is returned.
        if ((caps.getLengthTextMax() > 0 && text.length() > caps.getLengthTextMax())) {
            EIMLogger.getLogger().traceErr(Loc.RTF,
                    "Text is too long " + text.length() + ". Will be cut to " + caps.getLengthTextMax());
            final String trimmed = text.substring(0, caps.getLengthTextMax());
            converted = new Message(trimmed, message.getLanguage(), message.getTimestamp(), FORMAT_PLAIN);
        }
        return converted;
    }

    private Message escapeToHtml(final Message message) {
        // Escaping keeps plain characters that html treats as markup from being read as tags once
        // the result is labelled html.
        final String escapedText = EIMHtmlUtil.escapeHtmlString(message.getText());
        
        return new Message(escapedText, message.getLanguage(),
                message.getTimestamp(), "html");
    }
    
    //--- From Rich Text ------------------------------------------------------------------------
    protected Message convertRtfToPlain(final Message message) throws EIMExceptionGeneric {
    	// Output format is plain text
        final StyledDocument styledDoc = RtfUtil.fromRtfString(message.getText());
    	final String textRep;	// plain text of the RTF document
    	try {
			// The whole document range is read, and BadLocationException is wrapped so callers
			// handle one exception type.
			textRep = styledDoc.getText(0, styledDoc.getLength());
		} catch (BadLocationException ex) {
			throw new EIMExceptionGeneric(ex);
		}
        final Message converted = new Message(textRep, message.getLanguage(),
                message.getTimestamp(), FORMAT_PLAIN);
        if (logRtfDetails) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Convert RTF -> Plain \n\t" + message + "\n->\n\t" + converted);
        }
        return converted;
    }

    protected Message convertRtfToHtml(final Message message) throws EIMExceptionGeneric {
        final StyledDocument styledDoc = RtfUtil.fromRtfString(message.getText());
        // The rtf document is rendered through documentToString, which writes html text.
        final Message converted = new Message(documentToString(styledDoc),
                message.getLanguage(), message.getTimestamp(), "html");
        if (logRtfDetails) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Convert Rtf -> Html\n\t" + message + "\n->\n\t" + converted);
        }
        return converted;
    }

    //--- To/From Rich Text ---------------------------------------------------------------------
    protected Message convertHtmlToRtf(final Message message) throws EIMExceptionGeneric {
    	final HtmlDocument htmlDoc = parseHtml(message.getText());
    	// The parsed html document is serialized to rtf by RtfUtil.
    	final String rtfText = RtfUtil.toRtfString(htmlDoc);
    	final Message converted = new Message(rtfText,
                message.getLanguage(), message.getTimestamp(),
                "rtf");
        if (logRtfDetails) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Convert Html -> Rtf\n\t" + message + "\n->\n\t" + converted);
        }
        return converted;
    }

    //--- Delegate Utilities --------------------------------------------------------------------
    protected void writeHtmlDocument(final Writer writer, final HTMLDocument document)
    throws IOException,
    BadLocationException {
    	// The writer covers the whole document, from offset 0 to its length.
    	new FilteredHtmlWriter(writer, document, 0, document.getLength(), 0, null).write();
    }
    
	protected void writeRtfDocument(final Writer writer, final StyledDocument document)
    throws IOException,
    BadLocationException {
		// Despite the method name, output goes through SimpleHtmlWriter, so documentToString
		// produces html for whatever styled document it is given.
		new SimpleHtmlWriter(writer, document).write();
	}
	
	protected String documentToString(final StyledDocument doc) throws EIMExceptionGeneric {
		if (logRtfDetails) {
			EIMLogger.getLogger().traceInfo(Loc.RTF,
					DbgEx.toString("Incoming Doc to convert: ", doc, true, 0));
		}
    	final String text;
    	try {
    		final StringWriter writer = new StringWriter();
    		// IO and location failures are both wrapped in EIMExceptionGeneric.
    		writeRtfDocument(writer, doc);
    		text = writer.getBuffer().toString();
		} catch (IOException ex) {
			throw new EIMExceptionGeneric(ex);
		} catch (BadLocationException ex) {
			throw new EIMExceptionGeneric(ex);
		}
    	return text;
	}
	
    protected Message convertHtmlToHtml(final Message message) throws EIMExceptionGeneric {
        Message converted = message;
        // Html within the length limit passes through as the same instance; only over-long html is
        // reparsed, with the caps' maximum passed to the document, and rewritten through
        // FilteredHtmlWriter.
        if (true == isTooLong(message)) {
        	final HtmlDocument htmlDoc = parseHtml(message.getText());
            final String text;
        	try {
	    		final StringWriter writer = new StringWriter();
	    		writeHtmlDocument(writer, htmlDoc);
	    		text = writer.getBuffer().toString();
	    		if (logRtfDetails) {
	    			EIMLogger.getLogger().traceInfo(Loc.RTF,
	    					"Get html text: '"+text+'\'');
	    		}
	    		converted = new Message(text, message.getLanguage(), message.getTimestamp(), "html");
	            if (logRtfDetails && false == message.getText().equals(converted.getText())) {
	                EIMLogger.getLogger().traceInfo(Loc.RTF,
	                        "Convert HTML -> HTML \n\t" + message + "\n->\n\t" + converted);
	            }
			} catch (IOException ex) {
				throw new EIMExceptionGeneric(ex);
			} catch (BadLocationException ex) {
				throw new EIMExceptionGeneric(ex);
			}
        }
        return converted;
    }
    
    //--- Decoding Methods: This converts message conents in obligatory representation to conent meant for presentation
    @Override
    public final Message decode(final Message message) {
        // The work is done in decodeMessage, the intended point for subclasses to override.
        final Message decoded = decodeMessage(message);
        if (logInfoEnabled) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Decode message\n\t" + message + "\n->\n\t" + decoded);
        }
        return decoded;
    }

    protected Message decodeMessage(final Message input) {
		// Output starts as the input, so an unsupported format or a caught conversion failure
		// hands back the original message.
		Message output = input;
        try {          
            final String formatIn = input.getFormat();

            if (formatIn.equals("html")) {
                // Without full rich text support, incoming html is left untouched with only a
                // warning.
                if (false == caps.isSupported(Cap.RtfFull)) {
                    EIMLogger.getLogger().traceWarn(Loc.RTF,
                            "Message type unsupported by service: " + input);
                } else if (true == isTextMode()) {
                	output = convertHtmlToPlain(input);
                } else {
                	output = convertHtmlToHtml40(input);
                }
            	
            } else if (formatIn.equals("rtf")) {
                if (false == caps.isSupported(Cap.RtfFull)) {
                    EIMLogger.getLogger().traceWarn(Loc.RTF,
                            "Message type unsupported by service: " + input);
                } else if (true == isTextMode()) {
                	output = convertRtfToPlain(input);
                } else {
                	output = convertRtfToHtml(input);
                }
            	
            } else if (formatIn.equals(FORMAT_PLAIN)) {
            	// In text mode plain input is returned unchanged.
            	if (false == isTextMode()) {
            		// Styled plain text keeps its attributes as inline css; unstyled text is only
            		// escaped.
            		if (input instanceof StyledMessage) {              // StyledMessage
            			output = formatHtmlFromGeneral((StyledMessage)input);
            		} else {                                                   // Message
            			output = escapeToHtml(input);
            		}
            	}
            	
            } else {
            	// This exception is not caught below, so it reaches the caller of decode.
            	throw new IllegalArgumentException("Invalid message format: " + formatIn);
            }
        } catch (EIMExceptionGeneric ex) {
            EIMLogger.getLogger().traceWarn(Loc.RTF, ex);
        }
        return output;
    }

	//--- Encoding/Sending Methods --------------------------------------------------------------
    @Override
    public final Message encode(final Message message) {
        final Message encoded = encodeMessage(message);
        if (logInfoEnabled) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Encode message\n\t" + message + "\n->\n\t" + encoded);
        }
        return encoded;
    }

    protected Message encodeMessage(final Message input) {
    	Message output = input;
        try {
            final String formatIn = input.getFormat();
            if (formatIn.equals("html")) {
            	// Not in text mode with general support: no full support gives styled plain text,
            	// full support gives length-checked html; text mode or no general support gives
            	// plain text.
            	if (true != isTextMode()                                       // Not in text mode, and rich text is supported
            		&& false != caps.isSupported(Cap.RtfGeneral)) {
            		if (false == caps.isSupported(Cap.RtfFull)) {                 // HTML Styled format
            			output = convertFullToGeneral(input);
            		} else {                                                      // Full HTML
                    	output = convertHtmlToHtml(input);
            		}
            	} else {                                                       // otherwise in text mode, or no rich text supported
            		output = convertHtmlToPlain(input);
            	}
            	
            } else if (formatIn.equals(FORMAT_PLAIN)) {
            	// Outgoing plain text is only truncated, never escaped or wrapped in markup.
            	output = truncatePlain(input);
            	
            } else {
            	// Outgoing rtf also lands here and throws like any other unrecognised format.
            	throw new IllegalArgumentException("Invalid message format: " + formatIn);
            }
        } catch (EIMExceptionGeneric ex) {
            EIMLogger.getLogger().traceWarn(Loc.RTF, ex);
        }
        return output;
    }

    // Text Mode
    @Override
    public final synchronized boolean isTextMode() {
        return textMode;
    }

    @Override
    public final synchronized boolean setTextMode(final boolean textMode) {
        // Setting the current value again logs a warning, returns false and leaves the state as it
        // was.
        if (textMode == this.textMode) {
            EIMLogger.getLogger().traceWarn(Loc.RTF, "TextMode is not changed: " + this.textMode);
            return false;
        }

        this.textMode = textMode;
        
        return true;
    }
    
    @Override
    public Message decodeSystem(final int type, final Message message) {
        // A null message yields null; the type argument is not used by this class.
        if (null == message) {
            return null;
        }
        final Message decoded = decodeSystemBody(message);
        if (logInfoEnabled) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Decode system message\n\t" + message + "\n->\n\t" + decoded);
        }
        return decoded;
    }

    @Override
    public Message encodeSystem(final int type, final Message message) {
        if (null == message) {
            return null;
        }
        // Outgoing system messages are returned unchanged unless a subclass overrides
        // passThroughSystem.
        final Message encoded = passThroughSystem(message);
        if (logInfoEnabled) {
            EIMLogger.getLogger().traceInfo(Loc.RTF,
                    "Encode system message\n\t" + message + "\n->\n\t" + encoded);
        }
        return encoded;
    }

    protected Message passThroughSystem(final Message input) {
    	return input;
    }

    /**
     * Converts an incoming system message to plain text.
     */
    protected Message decodeSystemBody(final Message input) {
    	Message output = input;
        try {          
            final String formatIn = input.getFormat();
            // Plain system text returns at once, before any format check.
            if (FORMAT_PLAIN.equals(formatIn)) return input; // don't check for "unsupported caps" if PLAIN

            if (FORMAT_PLAIN.equals(FORMAT_PLAIN)) {
                if (!formatIn.equals(FORMAT_PLAIN)) {
                    // System messages become plain text whatever the text mode and caps, unlike
                    // ordinary decoding.
                    if (formatIn.equals("html")) {
                        output = convertHtmlToPlain(input);   
                    } else if (formatIn.equals("rtf")) {
                        output = convertRtfToPlain(input);
                    } else {
                        throw new IllegalArgumentException("Invalid message format: " + formatIn);
                    }
                }
            	
            } else {
            	throw new IllegalStateException("Not used for now");
            }
        } catch (EIMExceptionGeneric ex) {
            // A failed conversion is logged and the original message returned.
            EIMLogger.getLogger().traceWarn(Loc.RTF, ex);
        }
        return output;
    }
}
