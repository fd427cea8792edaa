package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.service.oscar.protocol.ScreenName;

/**
 * Looks users up by the normalized form of the screen name, so different spellings of one name
 * give the same user.
 */
final class IcqUserLookup extends FieldValidator {
	@Override
	public User createUser(String name) {
		return super.createUser(new ScreenName(name).normalize());
	}
}
