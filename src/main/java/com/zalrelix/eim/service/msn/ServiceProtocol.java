package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.IdentityFactory;
import com.zalrelix.eim.model.User;

/**
 * Singleton factory for MSN users and groups; use getInstance().
 */
public class ServiceProtocol extends IdentityFactory {
	private static final int MAX_LENGTH = 60; 
	private static ServiceProtocol INSTANCE = new ServiceProtocol();

	private ServiceProtocol() {}
	
	public static ServiceProtocol getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean isValidString(final String s, int maxLen) {
		// Length code 3 (group names) is capped at 60 characters, the value of MAX_LENGTH; other
		// codes use the inherited rules.
		switch(maxLen) {
		case 3:
			return isValidLength(s, 60);
		}
		
		return super.isValidString(s, maxLen);
	}
	
	@Override
	public User createUsername(String uid) {
		return UserAddress.parse(uid);
	}

	@Override
	public Group createGroupName(String name) {
		// A group created here has no url.
		return createAddress(name, (String)null);
	}

	public Group createAddress(String name, String url) {
		validateString(name, 3);
		return new EmptyContact(name, url);
	}

	/**
	 * Converts a uid with no service protocol to a complete UID that has the specified
	 * uidProtocol appended in it.
	 * @param nonUid a uid with no protocol
	 * @param uidProtocol the protocol
	 * @return a complete uid user object
	 */
	public User createUid(String nonUid, EIMUidService uidProtocol) {
		// The name is length-checked under code 1 before parsing; a null uidProtocol throws
		// NullPointerException.
		validateString(nonUid, 1);
		return UserAddress.parseWithProtocol(nonUid, uidProtocol);
	}
		
	@Override
	public Group getDefaultGroupName() {
		return EmptyContact.EMPTY;
	}
	
	/**
	 * Only MSN and YIM are supported. Null returns false without logging; any other protocol is
	 * logged as a warning.
	 */
	public static boolean isSupported(EIMUidService protocol) {
		if(null == protocol)
			return false;
		
		final boolean isSupported = (EIMUidService.MSN == protocol || EIMUidService.YIM == protocol);
		if(! isSupported) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MSN, "Unsupported protocol: " + protocol);
		}
		
		return isSupported;
	}
}
