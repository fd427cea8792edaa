/*
 * Parses the page shown after an SMS code is submitted. It collects the text of error-class DIVs
 * and exposes the form with the smsverify id. The static factories create a fresh instance, parse
 * a string or a UTF-8 file into it and close the reader.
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

final class SmsVerifyPage extends FormParser {

    private static final String SMS_VERIFY_ID = "smsverify";

    private static final String ERROR_CLASS = "errormsg";

    /**
     * Null until some text appears inside an error DIV, so a null result means no error text was
     * found.
     */
    private String message = null;

    private boolean inError = false;

    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
        super.handleStartTag(tag, a, pos);
        if (HTML.Tag.DIV.equals(tag)) {
            // Exact, case-sensitive class match, unlike RegistrationResultPage.
            boolean error = ERROR_CLASS.equals((String) a.getAttribute(HTML.Attribute.CLASS));
            if (error) {
                inError = true;
            }
        }
    }

    @Override
    public void handleText(char[] data, int pos) {
        super.handleText(data, pos);
        if (inError) {
            if (message == null) {
                message = "";
            }
            // Text chunks are joined with no separator, so "Wrong" and "code" become "Wrongcode".
            message += new String(data);
        }
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int arg1) {
        super.handleEndTag(tag, arg1);
        // Any closing DIV ends error mode, so a DIV nested inside the error DIV stops collection
        // at its own end tag.
        if (HTML.Tag.DIV.equals(tag)) {
            if (inError) {
                inError = false;
            }
        }
    }

    public String getMessage() {
        return message;
    }

    public final Form getSmsVerifyDocument() {
        return findForm(SMS_VERIFY_ID, false);
    }

    static SmsVerifyPage fromString(String smsVerifyPage) throws IOException {
        return parseReader(new StringReader(smsVerifyPage));
    }

    static SmsVerifyPage fromFile(File smsVerifyPage) throws IOException {
        return parseReader(new InputStreamReader(new FileInputStream(smsVerifyPage), "UTF-8"));
    }

    static SmsVerifyPage parseReader(Reader smsVerifyPage) throws IOException {
        SmsVerifyPage out = new SmsVerifyPage();
        try {
            HtmlParserFactory.getParser().parse(smsVerifyPage, out, true);
        } finally {
            smsVerifyPage.close();
        }
        return out;
    }
}
