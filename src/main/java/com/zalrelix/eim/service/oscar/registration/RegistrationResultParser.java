package com.zalrelix.eim.service.oscar.registration;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.text.html.HtmlParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Reads the HTML returned after a registration POST and settles on either success or an error
 * message. Parser callbacks drive a small state machine: a start tag arms expectingText, and the
 * next text or comment chunk is then read either as the error span's message or as script text
 * holding an error_field assignment. A link to closeErrorPage() counts as success only while no
 * error has been seen. The static parse methods fill a fresh instance for the two getters.
 */
public class RegistrationResultParser
extends WordVerPageParser
{
	private static final String JS_MIME_TYPE = "text/javascript";
    private static final String ERROR_ID = "error";
    private static final String CLOSE_ERROR_HREF = "javascript:closeErrorPage()";
	/**
	 * Captures the quoted value in a statement like var error_field = 'password'; the lazy group
	 * ends at the first closing quote.
	 */
	private static final Pattern ERROR_FIELD_PATTERN = Pattern.compile("var\\s+error_field\\s*=\\s*'(.*?)'\\s*;");
	private static final int MATCH_GROUP = 1;
	
	private boolean registrationSuccess = false;
	/**
	 * null means no error has been seen; "" means an error span opened but its text has not yet
	 * arrived.
	 */
	private String errorMessage = null;
	private boolean inErrorSpan = false;
	/**
	 * Set by a start tag and cleared by the very next text or comment chunk, so only the first
	 * chunk after the tag is read.
	 */
	private boolean expectingText = false;

	@Override public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		super.handleStartTag(t, a, pos);
		if(HTML.Tag.SCRIPT.equals(t)) {
			String typeValue = (String)a.getAttribute(HTML.Attribute.TYPE);
			// A JavaScript block is only worth reading while the outcome is still open: no success
			// link and no error yet.
			if(	JS_MIME_TYPE.equalsIgnoreCase(typeValue) &&
				registrationSuccess == false &&
				errorMessage == null) {
				expectingText = true;
			}
		} else if(HTML.Tag.SPAN.equals(t)) {
			if(ERROR_ID.equalsIgnoreCase((String)a.getAttribute(HTML.Attribute.ID))) {
				if(registrationSuccess == false) {
					// Only the first error span is kept. The empty string marks it open and also
					// stops a later success link from counting.
					if(errorMessage == null ||
						errorMessage.length() == 0) {
						// First error seen.
						errorMessage = "";
						inErrorSpan = true;
						expectingText = true;
					}
				} else {
					// Error after success
					EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT,
						"AIM registration cannot have error as 'success' is already found");
				}
			}
		} else if(HTML.Tag.A.equals(t) &&
		    CLOSE_ERROR_HREF.equalsIgnoreCase((String)a.getAttribute(HTML.Attribute.HREF))) {
			if(registrationSuccess == false) {
				if(errorMessage == null) {
					registrationSuccess = true;
				} else {
					EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT,
						"AIM registration cannot be successful as error is already found: "
							+ errorMessage);
				}
			} else {
				// Already successful
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT,
					"AIM registration 'success' already fround");
			}
		}
	}
	
	@Override public void handleEndTag(HTML.Tag t, int pos) {
		super.handleEndTag(t, pos);
	}
	
	@Override public void handleComment(char[] data, int pos) {
		super.handleComment(data, pos);
		// Comments are handled like text, so an armed chunk is still read when it arrives as a
		// comment.
		processText(data);
	}
	
	@Override public void handleText(char[] data, int pos) {
		super.handleText(data, pos);
		processText(data);
	}
	
	private void processText(char[] data) {
		if(expectingText) {
			expectingText = false;
			if(inErrorSpan) {
				inErrorSpan = false;
				// Text inside the error span
				errorMessage = new String(data);
				int dotPos = errorMessage.indexOf('.');
				if(dotPos != -1) {
					errorMessage = errorMessage.substring(0, dotPos);
				}
			} else {
				// Assume it is inside javascript block. Get error_field.
				String errorField = "-1";
				// Search for ERROR_FIELD_PATTERN in the data
				String dataStr = new String(data);
		        Matcher matcher = ERROR_FIELD_PATTERN.matcher(dataStr);
		        if (matcher.find()) {
		        	errorField = matcher.group(MATCH_GROUP);
		        }
		        
		        // For example, error_field 'wordVerify' gives the captcha message; a field with no
		        // mapping gives an empty message, not null.
		        if ("-1".equals(errorField) == false) {
					// Found an 'error_field'! Get error message for this.
					errorMessage = errorMessageFor(errorField);
					registrationSuccess = false;
		        }
			}
		}
	}
	
	public boolean getRegistrationSuccess() {
		return registrationSuccess;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	private static String errorMessageFor(String errorField) {
		String errorMessage = null;
		if (errorField == null || "-1".equals(errorField)) {
			errorMessage = null;
		} else if ("wordVerify".equals(errorField)) {
			errorMessage = "Please enter the characters in the image above without any spaces";
		} else if ("password".equals(errorField)) {
            errorMessage = "Please enter a Password that is 6-16 characters using only letters and numbers.";
		} else if ("screen_name".equals(errorField)) {
			errorMessage = "Please make sure that the Screen Name field is at least 3 characters long.";
		} else {
			errorMessage = "";
		}
		
		return(errorMessage);
	}
    
	/**
	 * Reads the file as UTF-8 and delegates to parseReader, which closes the stream.
	 */
	static RegistrationResultParser parseFile(File file) throws IOException {
		return(parseReader(
			new InputStreamReader(new FileInputStream(file), "UTF-8")));
	}
	
	static RegistrationResultParser parseString(String html) throws IOException {
		return(parseReader(new StringReader(html)));
	}
	
	/**
	 * The reader is closed in finally whether parsing finishes or throws; the parser's callbacks
	 * fill the new instance before it is returned.
	 */
	static RegistrationResultParser parseReader(Reader reader) throws IOException {
		RegistrationResultParser p = new RegistrationResultParser();
		try {
			HtmlParserFactory.getParser().parse(reader, p, true);
		} finally {
			reader.close();
		}
		return(p);
	}
	
	}
