/*
 * Registers an ICQ account through the shared BaseRegistrationAccount flow, using properties read
 * from a file. The only ICQ-specific step is reading the fetched sign-up HTML as a web
 * registration page.
 */
package com.zalrelix.eim.service.oscar.registration;

import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.RegisterAccountHandler;
import com.zalrelix.eim.service.oscar.IcqProperties;

import java.io.File;
import java.io.IOException;

/**
 * Registers a new ICQ account through the ICQ web sign-up form (EIMOscarUrlAccountCreate).
 */
public final class IcqAccountFactory extends BaseRegistrationAccount {

	private IcqAccountFactory(final IcqProperties settings) {
		super(IEIMRegisterAccount.Uid.ICQ, settings);
	}

	public static RegisterAccountHandler createFromFile(final File file) {
		return new IcqAccountFactory(new IcqProperties(file));
	}

	/**
	 * Parses the page once. It stores the web registration form in the inherited currentForm field
	 * and returns the captcha URL taken from the same parsed page.
	 */
	@Override
	protected String readPage(final String html) throws IOException {
		final WebRegPageParser page = WebRegPageParser.parseString(html);
		currentForm = page.getWebRegForm();
		return page.getCaptchaUrl();
	}
}
