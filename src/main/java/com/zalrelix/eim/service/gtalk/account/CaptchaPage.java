/*
 * Parses an HTML page through the shared HTML parser, keeping FormParser's form handling. It also
 * records the src of the first IMG whose alt is the visual-verification text, ignoring case, or
 * whose src contains the captcha mark. The static factories create a fresh instance, run the
 * parser over a string or a UTF-8 file, close the reader and return the instance. After that, the
 * captcha URL and the account-creation form can be read.
 */
package com.zalrelix.eim.service.gtalk.account;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

import com.zalrelix.eim.util.form.FormParser;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.text.html.HtmlParserFactory;

class CaptchaPage extends FormParser {

    private static final String VISUAL_VERIFICATION_ALT = "Visual verification";
    private static final String CAPTCHA_SRC_MARK = "Captcha?";
    
    static final String CREATE_ACCOUNT_ID = "createaccount";

    /**
     * Stays null when no image matches; later matches are only logged and never replace the first.
     */
    private String captchaUrl = null;

    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int position) {
        // super runs first, so FormParser still sees every simple tag, including the captcha
        // image.
        super.handleSimpleTag(tag, a, position);

        if (HTML.Tag.IMG.equals(tag)) {
            String alt = (String) a.getAttribute(HTML.Attribute.ALT);
            String src = (String) a.getAttribute(HTML.Attribute.SRC);
            if (VISUAL_VERIFICATION_ALT.equalsIgnoreCase(alt) ||
                (null != src && src.contains(CAPTCHA_SRC_MARK))) {
                // A matching image with no src sets this to null again, which leaves the slot open
                // for a later match.
                if (null == captchaUrl) {
                    captchaUrl = src;
                } else {
                    log("Captcha URL already init:\n\t'" + captchaUrl + "'\n\tSkipped: '" + src);
                }
            }
        }
    }

    public final String getCaptchaUrl() {
        return this.captchaUrl;
    }

    public final Form getCreateAccountDocument() {
        return findForm(CREATE_ACCOUNT_ID, false);
    }
    
    static CaptchaPage fromString(String captchaPage) throws IOException {
        return parseReader(new StringReader(captchaPage));
    }
    
    static CaptchaPage fromFile(File captchaPage) throws IOException {
        return parseReader(new InputStreamReader(new FileInputStream(captchaPage), "UTF-8"));
    }

    static CaptchaPage parseReader(Reader captchaPage) throws IOException {
        CaptchaPage out = new CaptchaPage();
        // The reader is closed in finally, even when parsing throws, and a partly filled parser is
        // never returned on failure.
        try {
            HtmlParserFactory.getParser().parse(captchaPage, out, true);
        } finally {
            captchaPage.close();
        }
        return out;
    }
}
