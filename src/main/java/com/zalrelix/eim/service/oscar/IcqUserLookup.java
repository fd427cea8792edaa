/*
 * Converts a name to its normalized OSCAR screen-name form before the inherited username creation.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.service.oscar.client.ScreenName;

final class IcqUserLookup extends FieldValidator {
	@Override
	public User createUsername(String name) {
		return super.createUsername(new ScreenName(name).normalize());
	}
}
