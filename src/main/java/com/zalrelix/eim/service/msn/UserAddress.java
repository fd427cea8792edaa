/*
 * A user identity made of a user name and a service protocol, created only through parse or
 * parseWithProtocol. The parser splits off an optional trailing /protocol suffix and settles the
 * protocol. The constructor then builds the id string, appending the suffix for every protocol
 * except MSN. Comparison orders by protocol first, then by name ignoring case, and hashCode
 * lowercases the name to match.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.model.CaseInsensitiveIdentity;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.model.User;

import java.util.Locale;

public class UserAddress extends User {
    private static final boolean DEBUG = false;
    
	private static final char SEPARATOR = '/';
	
	private final String userName;
	private final EIMUidService protocol;
	
	private UserAddress(String username, EIMUidService protocol) {
		// The id for MSN is the bare user name. Any other protocol gets "/" plus that protocol's
		// uid string appended.
		super(EIMUidService.MSN == protocol ? username : username + SEPARATOR + protocol.getUid());
		// This check runs after super because the superclass call must come first. isSupported
		// logs an unsupported protocol, and the constructor then rejects it.
		if(!ServiceProtocol.isSupported(protocol))
			throw new IllegalArgumentException("Unsupported protocol: " + protocol);
		this.userName = username;
		this.protocol = protocol;
	}
	
	public final String getUserName() { return userName; }

	public final EIMUidService getProtocol() { return protocol; }
	
	public int compareAddress(final User obj) {
		if(this == obj)
			return 0;
		
		// A User that is not a UserAddress is re-parsed from its id, which can throw
		// IllegalArgumentException.
		final UserAddress other = (obj instanceof UserAddress) ? (UserAddress)obj : parse(obj.getId());
		int resultCode = getProtocol().compareTo(other.getProtocol());
		if(0 == resultCode) {
			resultCode = getUserName().compareToIgnoreCase(other.getUserName());
		}
		return resultCode;
	}
	
	public int hashCode() {
		// The fixed locale keeps the hash matching the case-ignoring name comparison whatever the
		// default locale is.
		return 31 * userName.toLowerCase(Locale.ENGLISH).hashCode() + protocol.hashCode();
	}

	private static UserAddress parseUid(final String uid, EIMUidService specifiedProtocol) throws IllegalArgumentException {
		String userName = uid;
		EIMUidService protocol = null;
		
		int i = userName.lastIndexOf(SEPARATOR);
		// The separator needs text on both sides, so "/x" and "name/" keep the whole string as the
		// user name. A suffix that fromUidString does not recognise also stays part of the name.
		if(i > 0 && i < userName.length() - 1) {
			String suffix = userName.substring(i + 1);
			protocol = EIMUidService.fromUidString(suffix);
			if(null != protocol) {
				userName = userName.substring(0, i);
			}
		}
		// An explicit protocol wins, but a suffix naming a different protocol throws. With neither
		// an explicit protocol nor a suffix, MSN is used.
		if(null != specifiedProtocol) {
			if(null != protocol && protocol != specifiedProtocol)
				throw new IllegalArgumentException("Specified protocol " + protocol + " differs from expected " + specifiedProtocol + 
						" for user '" + uid + '\'');
			protocol = specifiedProtocol;
		} else if(null == protocol) {
			protocol = EIMUidService.MSN;
		}
		
		return new UserAddress(userName, protocol);
	}
	
	public static UserAddress parse(final String user) throws IllegalArgumentException {
		return parseUid(user, null);
	}
	
	public static UserAddress parseWithProtocol(final String user, EIMUidService protocol) throws IllegalArgumentException {
		// Null is rejected here, so only parse reaches parseUid's path where the protocol is taken
		// from the suffix or defaults to MSN.
		if(null == protocol)
			throw new NullPointerException("uidProtocol");
		
		return parseUid(user, protocol);
	}

	@Override
	public int compareNames(CaseInsensitiveIdentity entity) {
		return compareAddress( (User) entity );
	}

	@Override
	public int compareName(NameBase item) {
		return compareAddress( (User) item );
	}

	public int compareTo(Object o) {
		return compareAddress( (User) o);
	}
}
