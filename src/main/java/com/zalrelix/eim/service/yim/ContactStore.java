package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;

/**
 * API to read buddies from store/list-contacts.
 */
public interface ContactStore {

	PictureShare getStatus(User uid);
	/**
	 * AddressBookSession treats a null result as a user absent from the address book.
	 */
	UserDetails getDetails(User uid);
}
