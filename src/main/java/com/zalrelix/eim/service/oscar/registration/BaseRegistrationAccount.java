package com.zalrelix.eim.service.oscar.registration;

import com.zalrelix.eim.account.AbstractRegisterAccount;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.service.oscar.OscarConfigKeys;

import java.util.regex.Pattern;

public abstract class BaseRegistrationAccount extends AbstractRegisterAccount {
	private final static String WORD_REGEX = "\\w+";
	protected static final Pattern WORD_PATTERN = Pattern.compile(WORD_REGEX, Pattern.UNICODE_CASE);

	protected BaseRegistrationAccount(IEIMRegisterAccount.Uid uid, OscarConfigKeys config) {
		// The base class gets the account-creation URL from the EIMOscarUrlAccountCreate config
		// key.
		super(uid, config, config.getString("EIMOscarUrlAccountCreate"));
	}
}
