/*
 * Runs web account registration in two calls that share state. prepareRegistrationPage GETs the
 * registration page and lets a subclass's readPage pick the form and the captcha URL. It then
 * offers name, password, captcha image and captcha text. submitRegistration posts that form with
 * the user's values and reads the reply with RegistrationResultParser. Because captchaUrl and the
 * current form carry over between the calls, preparation must come first. A refused submit reloads
 * the captcha from the reply page before throwing.
 */
package com.zalrelix.eim.service.oscar.registration;

import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.HttpListParam;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionRegisterAccount;
import com.zalrelix.eim.account.EIMExceptionValidateParam;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMKeyAccountIcon;
import com.zalrelix.eim.account.EIMKeyAccountString;
import com.zalrelix.eim.account.FormRegisterAccount;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.RegistrationPage;
import com.zalrelix.eim.service.oscar.OscarConfigKeys;
import com.zalrelix.eim.util.UrlUtils;
import com.zalrelix.eim.util.form.FormElement;
import com.zalrelix.eim.util.form.FormInput;
import org.apache.mina.filter.codec.ProtocolCodecException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.Icon;

public abstract class BaseRegistrationAccount extends FormRegisterAccount {
	private final static String WORD_REGEX = "\\w+";
	protected static final Pattern WORD_PATTERN = Pattern.compile(WORD_REGEX, Pattern.UNICODE_CASE);

	/**
	 * The lengths of name and password are the server's to check; it names the field it refused.
	 */
	private static final EIMKeyAccountString nameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, EIMKeyAccount.PROP_OUT, 0, 16);
	private static final EIMKeyAccountString passwordKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Password,
		EIMKeyAccount.PROP_OUT | EIMKeyAccount.PROP_SECURE, 0, 16);
	/**
	 * Unlike the name and password keys, the captcha text key gets 1 rather than 0 as its first
	 * bound, and it also carries WORD_PATTERN.
	 */
	private static final EIMKeyAccountString captchaTextKey = new EIMKeyAccountString(EIMKeyAccount.Uid.CaptchaText,
		EIMKeyAccount.PROP_OUT, 1, 16, WORD_PATTERN);
	/**
	 * This key has no form field. fetchCaptcha fills it, and a refused submit swaps it.
	 */
	private static final EIMKeyAccountIcon captchaIconKey = new EIMKeyAccountIcon();

	/** The form fields filled from the page, by field name. */
	private static final Map fieldKeys = new HashMap();

	static {
		// These names must equal the input names in the page's form. Any input not listed here is
		// sent back with the value the page gave it.
		fieldKeys.put("screen_name", nameKey);
		fieldKeys.put("password", passwordKey);
		fieldKeys.put("wordVerify", captchaTextKey);
	}

	/** The captcha image of the page last read. */
	private String captchaUrl;

	protected BaseRegistrationAccount(IEIMRegisterAccount.Uid uid, OscarConfigKeys config) {
		super(uid, config, config.getUrl("EIMOscarUrlAccountCreate"));
	}

	/**
	 * Finds the registration form of a page, making it the current form, and returns the URL of
	 * its captcha image.
	 */
	protected abstract String readPage(String html) throws IOException;

	@Override
	protected void prepareRegistrationPage(final RegistrationPage pageOut)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		final IHttpRequestClient request = FactoryHttp.createRequest("GET", getBaseUrl());
		// readPage must run before fetchCaptcha below, because it sets captchaUrl and the current
		// form that both later steps use.
		captchaUrl = readPage(executeRequest(sharedClient, request, true).getSource());
		// A page without the expected form or captcha image ends registration here with
		// RegistrationFormat, before any parameter is added.
		if (null == currentForm || null == captchaUrl) {
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find form or captcha in registration html");
		}
		// Name, password and captcha text start empty for the user to fill; only the captcha icon
		// gets a value, the image just fetched.
		pageOut.addParam(nameKey, null);
		pageOut.addParam(passwordKey, null);
		pageOut.addParam(captchaIconKey, fetchCaptcha());
		pageOut.addParam(captchaTextKey, null);
	}

	/**
	 * Posts the form with the page's values; a refusal brings the form again with a new captcha,
	 * which replaces the one on the page before the mapped error is thrown.
	 */
	@Override
	protected void submitRegistration(final IEIMPageRegister pageIn, final RegistrationPage pageOut)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		// The body holds every named input of the current form. A mapped name such as password
		// takes the user's value from pageIn; any other input keeps its own value, so hidden
		// fields go back unchanged.
		final HttpListParam fields = new HttpListParam();
		for (final Iterator it = currentForm.getTags().iterator(); it.hasNext();) {
			final FormElement tag = (FormElement) it.next();
			if (tag instanceof FormInput && null != tag.getName()) {
				final EIMKeyAccount key = (EIMKeyAccount) fieldKeys.get(tag.getName());
				fields.setParam(tag.getName(), null != key ? (String) pageIn.getParamValue(key) : ((FormInput) tag).getValue());
			}
		}
		// The form action may be relative, so it is resolved against the base site; the body is
		// URL-encoded form data in UTF-8, sent with the shared cookies.
		final IHttpRequestClient request = FactoryHttp.createRequest("POST", UrlUtils.resolveUrl(currentForm.getAction(), getBaseSite()));
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
		request.setCookies(cookies);
		request.setContentOut(new HttpContentOutSimple(fields.constructQuery().getBytes(StandardCharsets.UTF_8)));
		final String html = executeRequest(sharedClient, request, true).getSource();
		final RegistrationResultParser result = RegistrationResultParser.parseString(html);
		// On success the entered name is returned as the user ID, with a fixed description.
		if (result.getRegistrationSuccess()) {
			pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, EIMKeyAccount.PROP_IN), pageIn.getParamValue(nameKey));
			pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, EIMKeyAccount.PROP_IN), "Registration succeeded.");
			return;
		}
		// The refusal page is read again for a form and a captcha. When a captcha is found, its
		// image replaces the old one in pageIn and listeners are told through fireParamUpdated.
		final String newCaptcha = readPage(html);
		if (null != newCaptcha) {
			captchaUrl = newCaptcha;
			final Icon icon = fetchCaptcha();
			try {
				pageIn.setParamValue(captchaIconKey, icon);
			} catch (EIMExceptionValidateParam e) {
				throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not update the captcha param", e);
			}
			fireParamUpdated(pageIn, captchaIconKey, icon);
		}
		// Thrown on every refusal, whether or not a new captcha was found. The message is the
		// parser's and may be null, or empty when the page named an unmapped field.
		throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, result.getErrorMessage());
	}

	/**
	 * Resolves captchaUrl against the base site, sends the shared cookies and returns the response
	 * as an Icon.
	 */
	private Icon fetchCaptcha() throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
		final IHttpRequestClient request = FactoryHttp.createRequest("GET", UrlUtils.resolveUrl(captchaUrl, getBaseSite()));
		request.setCookies(cookies);
		return executeRequest(sharedClient, request, true).getIcon();
	}
}
