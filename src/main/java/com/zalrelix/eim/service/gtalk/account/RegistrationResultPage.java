/*
 * Classifies the page returned after a registration form post as a redirect, an SMS step or an
 * error, with a message. During parsing, a TITLE whose text is the redirect word sets REDIRECT.
 * Each DIV with the error class sets ERROR, flags the failed field from its id and collects its
 * text. After parsing, resolveState fills in an unset state and any missing error message. The
 * first state set wins; later different states are refused and logged.
 */
package com.zalrelix.eim.service.gtalk.account;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.text.html.HtmlParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

final class RegistrationResultPage extends CaptchaPage {

    static final int STATE_NONE = 0;

    static final int STATE_REDIRECT = 1;

    static final int STATE_SMS = 2;

    static final int STATE_ERROR = 3;

    private static final String REDIRECT_TEXT = "Redirecting";

    private static final String ERROR_CLASS = "errormsg";

    private static final String PASSWD_ID = "Passwd";

    private static final String PASSWD_AGAIN_ID = "PasswdAgain";

    private static final String CAPTCHA_ID = "newaccountcaptcha";

    /**
     * Only a String or a File, the same two types that SmsChallengePage.openSource accepts.
     */
    private final Object source;

    private int state;

    private StringBuilder message;

    private int errorFlags = 0;

    private static final int FLAG_PASSWD = 1;

    /**
     * Flags sit in separate bits (1, 16 and 256), so several failed fields can be recorded
     * together.
     */
    private static final int FLAG_PASSWD_AGAIN = 1 << 4;

    private static final int FLAG_CAPTCHA = 1 << 8;

    private boolean inTitle = false;

    private boolean inError = false;

    private RegistrationResultPage(Object source) {
        super();
        if (source instanceof String || source instanceof File) {
            this.source = source;
        } else {
            throw new IllegalArgumentException("Only File or String HTML instances are valid");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
        super.handleStartTag(tag, a, pos);
        if (HTML.Tag.TITLE.equals(tag)) {
            inTitle = true;

        } else if (HTML.Tag.DIV.equals(tag)) {
            // The class match ignores case, unlike SmsVerifyPage, which needs an exact match.
            boolean error = ERROR_CLASS.equalsIgnoreCase((String) a.getAttribute(HTML.Attribute.CLASS));
            if (error) {
                inError = true;
                // If a different state was set earlier, this DIV's text is still collected, but
                // its field flag is not set.
                if (setState(STATE_ERROR)) {
                    String id = (String) a.getAttribute(HTML.Attribute.ID);
                    if (null != id) {
                        // Ids are matched by suffix, so any prefix before the field name is
                        // ignored.
                        if (id.endsWith(CAPTCHA_ID)) {
                            errorFlags |= FLAG_CAPTCHA;
                        } else if (id.endsWith(PASSWD_AGAIN_ID)) {
                            errorFlags |= FLAG_PASSWD_AGAIN;
                        } else if (id.endsWith(PASSWD_ID)) {
                            errorFlags |= FLAG_PASSWD;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int pos) {
        super.handleEndTag(tag, pos);
        if (HTML.Tag.TITLE.equals(tag)) {
            inTitle = false;
        } else if (HTML.Tag.DIV.equals(tag) && inError) {
            inError = false;
        }
    }

    @Override
    public void handleText(char[] data, int pos) {
        super.handleText(data, pos);
        if (inTitle) {
            // The whole text chunk must equal the redirect word, ignoring case; any surrounding
            // text in the same chunk makes the match fail.
            if (new String(data).equalsIgnoreCase(REDIRECT_TEXT)) {
                setState(STATE_REDIRECT);
            }
        } else if (inError) {
            // Each text chunk inside an error DIV is appended on its own line.
            if (null == message) {
                message = new StringBuilder();
            } else {
                message.append('\n');
            }
            message.append(new String(data));
        }
    }

    /**
     * Returns true when the state was unset or already equal, so repeated error DIVs keep
     * succeeding. Any other change is refused and logged.
     */
    private boolean setState(int newState) {
        if (this.state == STATE_NONE) {
            this.state = newState;
            return true;
        } else if (this.state == newState) {
            return true;
        } else {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "GTALK registration handler already has a set state: " + this.state);
            return false;
        }

    }

    private void resolveState() {
        // With no redirect title and no error DIV, an "smschallenge" form means the SMS step,
        // otherwise ERROR. In that case the generic message below is used.
        if (state == STATE_NONE) {
            if (null != findForm("smschallenge", false)) {
                setState(STATE_SMS);
            } else {
                setState(STATE_ERROR);
            }
        }
        if (state == STATE_ERROR) {
            if (null == message) {
                // Only the captcha and password bits are tested. A lone PasswdAgain flag gives 16
                // & 257 = 0, so it produces the unknown-error text.
                if ((errorFlags & (FLAG_CAPTCHA | FLAG_PASSWD)) == 0) {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "GTALK registration handler found some unknow error case: " + errorFlags);
                    message = new StringBuilder("Unknow error");
                } else if ((errorFlags & FLAG_CAPTCHA) != 0) {
                    message = new StringBuilder("The characters you entered didn't match the word verification. Please try again.");
                } else {
                    message = new StringBuilder("Passwords do not match.");
                }
            } else if (-1 != message.indexOf("Password Strength")) {
                int start = message.indexOf(".");
                if (-1 != start && start != message.length() - 1) {
                    message.delete(start + 1, message.length());
                }

            }
        }
    }

    public Object getSource() {
        return this.source;
    }

    public int getState() {
        return this.state;
    }

    /**
     * resolveState guarantees a message only in the ERROR state. In REDIRECT or SMS with no error
     * text the message is null, and this call throws NullPointerException.
     */
    public String getMessage() {
        return this.message.toString();
    }

    static RegistrationResultPage fromString(String registrationResultPage) throws IOException {
        return parseReader(new StringReader(registrationResultPage), registrationResultPage);
    }

    static RegistrationResultPage fromFile(File registrationResultPage) throws IOException {
        return parseReader(new InputStreamReader(new FileInputStream(registrationResultPage), "UTF-8"), registrationResultPage);
    }

    static RegistrationResultPage parseReader(Reader reslut, Object source) throws IOException {
        RegistrationResultPage out = new RegistrationResultPage(source);
        try {
            HtmlParserFactory.getParser().parse(reslut, out, true);
        } finally {
            reslut.close();
        }
        // Runs only after the whole page is parsed, since the SMS form lookup needs every form
        // already collected.
        out.resolveState();
        return out;
    }
}
