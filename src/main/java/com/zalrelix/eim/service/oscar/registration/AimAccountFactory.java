/*
 * Registers an AIM account through the shared BaseRegistrationAccount flow, using settings read
 * from a file. The only AIM-specific step is reading the fetched sign-up HTML as a
 * word-verification page.
 */
package com.zalrelix.eim.service.oscar.registration;

import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.RegisterAccountHandler;
import com.zalrelix.eim.service.oscar.AimSettings2;

import java.io.File;
import java.io.IOException;

/**
 * Registers a new AIM account through the AIM web sign-up form (EIMOscarUrlAccountCreate).
 */
public final class AimAccountFactory extends BaseRegistrationAccount {

	private AimAccountFactory(final AimSettings2 settings) {
		super(IEIMRegisterAccount.Uid.AIM, settings);
	}

	public static RegisterAccountHandler createFromFile(final File file) {
		return new AimAccountFactory(new AimSettings2(file));
	}

	/**
	 * Parses the page once. It stores the registration form in the inherited currentForm field and
	 * returns the captcha URL taken from the same parsed page.
	 */
	@Override
	protected String readPage(final String html) throws IOException {
		final WordVerPageParser page = WordVerPageParser.parseString(html);
		currentForm = page.getRegistrationForm();
		return page.getCaptchaUrl();
	}
}
