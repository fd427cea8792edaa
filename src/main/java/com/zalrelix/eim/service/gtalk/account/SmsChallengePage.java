/*
 * Parses an SMS-challenge HTML page through the shared parser and exposes the form with the
 * smschallenge id. openSource sends a String or File source to the matching factory. Each factory
 * parses into a new instance and closes the reader before returning.
 */
package com.zalrelix.eim.service.gtalk.account;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import com.zalrelix.eim.util.form.FormParser;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.text.html.HtmlParserFactory;

final class SmsChallengePage extends FormParser {

    static final String SMS_CHALLENGE_ID = "smschallenge";

    public final Form getSmsChallengeDocument() {
        // May be null when the page holds no form with this id, as the null check in
        // RegistrationResultPage relies on.
        return findForm(SMS_CHALLENGE_ID, false);
    }

    static SmsChallengePage openSource(Object source) throws IOException {
        if (source instanceof String) {
            return fromString((String) source);

        } else if (source instanceof File) {
            return fromFile((File) source);

        } else {
            // Any other type, null included, is rejected, since instanceof is false for null.
            throw new IllegalArgumentException("Only File or String HTML instances are valid");
        }
    }
    
    static SmsChallengePage fromString(String smsChallenge) throws IOException {
        return parseReader(new StringReader(smsChallenge));
    }
    
    static SmsChallengePage fromFile(File smsChallenge) throws IOException {
        return parseReader(new InputStreamReader(new FileInputStream(smsChallenge), "UTF-8"));
    }

    static SmsChallengePage parseReader(Reader challenge) throws IOException {
        SmsChallengePage out = new SmsChallengePage();
        try {
            HtmlParserFactory.getParser().parse(challenge, out, true);
        } finally {
            challenge.close();
        }
        return out;
    }
}
