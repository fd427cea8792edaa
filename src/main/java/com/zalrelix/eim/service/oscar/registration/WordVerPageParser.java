/*
 * Collects the forms of a registration page through FormParser. It keeps the first image whose src
 * starts with /productsweb/WordVerImage? as the captcha URL, warning about and skipping any
 * further ones. RegistrationResultParser extends it, so result pages get the same tracking.
 * getRegistrationForm looks up the form named initRegistrationActionForm.
 */
package com.zalrelix.eim.service.oscar.registration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormParser;
import com.zalrelix.eim.util.text.html.HtmlParserFactory;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

public class WordVerPageParser extends FormParser
{
	private static final String WORD_VER_IMAGE_PREFIX
		= "/productsweb/WordVerImage?";
	
	private static final String REGISTRATION_FORM_NAME = "initRegistrationActionForm";
		
	private String captchaUrl = null;

	@Override public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		super.handleSimpleTag(t, a, pos);
		// Only the first matching IMG counts; a null src is ignored rather than tested against the
		// prefix.
		if(HTML.Tag.IMG.equals(t)) {
			String url = (String)a.getAttribute(HTML.Attribute.SRC);
			if(url != null && url.startsWith(WORD_VER_IMAGE_PREFIX)) {
				if(captchaUrl == null) {
					captchaUrl = url;
				} else {
					// There already is one (issue warning)
					warn("Captcha URL already init:\n"
						+ "\t'" + captchaUrl + "'\n"
						+ "\tSkipped: '" + url);
				}
			}
		}
	}
	
	/**
	 * Gets the registration form named "initRegistrationActionForm".
	 */
	public final Form getRegistrationForm() {
		return(findForm(REGISTRATION_FORM_NAME, true));
	}
	
	/** Gets the captcha image URL found in the page. */
	public final String getCaptchaUrl() {
		return(captchaUrl);
	}
	
	/**
	 * Decodes the file as UTF-8 and hands it to parseReader.
	 */
	static WordVerPageParser parseFile(File file) throws IOException {
		return(parseReader(
			new InputStreamReader(new FileInputStream(file), "UTF-8")));
	}
	
	static WordVerPageParser parseString(String html) throws IOException {
		return(parseReader(new StringReader(html)));
	}
	
	/**
	 * The reader is closed in finally whether the parse succeeds or throws, and the filled
	 * instance is returned.
	 */
	static WordVerPageParser parseReader(Reader reader) throws IOException {
		WordVerPageParser p = new WordVerPageParser();
		try {
			HtmlParserFactory.getParser().parse(reader, p, true);
		} finally {
			reader.close();
		}
		return(p);
	}
	
	}
