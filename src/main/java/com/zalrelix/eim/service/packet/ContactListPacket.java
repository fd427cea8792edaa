/*
 * Turns an incoming contact-list packet into three sets: main-list groups as ContactGroup objects
 * holding their users, ignored uids and hidden uids, plus a recipient uid. parse picks a parser
 * from the service code. LIST packets carry whole lists as text: groups as newline-separated
 * "group:uid,uid" lines under key 87, and comma-separated uids under keys 88 and 185. Y8_LIST
 * packets spell each entry out as a run of pairs closed by separator values, which a small state
 * machine decodes. All sets are LinkedHashSets, so arrival order is kept and repeats are dropped.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.service.yim.ContactGroup;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class ContactListPacket extends ParsedPacket implements RecipientHolder {

	private static final int NONE = -1;
	
	// Symbolic values
	static final int GROUP_END			= 318;
	/**
	 * Under key 302, GROUP_END switches to the main list; under key 301, it closes the open group.
	 * Under key 301, USER_SEPARATOR ends a main-list user; AddBuddyPacket also writes it as its
	 * entry marker.
	 */
	static final int USER_SEPARATOR		= 319;
	/**
	 * Under key 302, this switches to the deny list; under key 301, it ends a user who goes into
	 * the ignore list.
	 */
	static final int PLAIN_USER_SEPARATOR = 320;
	
	/**
	 * Holds ContactGroup elements, each carrying its own users; the other two sets hold
	 * YimUserUid.
	 */
	private final Set mainList;

	private final Set ignoreList;

	private final Set hideList;
	
	private final YimUserUid recipient;

	private ContactListPacket(IncomingPacket packet, Set mainList, Set ignoreList, Set hideList, YimUserUid recipient) {
		super(EventType.ContactList, packet);
		this.mainList = mainList;
		this.ignoreList = ignoreList;
		this.hideList = hideList;
		this.recipient = recipient;
	}

	@Override
	boolean accepts(ServiceCode code) {
		return ServiceCode.LIST == code || ServiceCode.Y8_LIST == code;
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.eim.service.packet.RecipientHolder#getRecipient()
	 */
	@Override
	public YimUserUid getRecipient() {
		return recipient;
	}

	public Set getMainList() {
		return mainList;
	}
	
	/**
	 * Returns a new HashSet merging the users of every group, so a buddy listed in several groups
	 * appears once and group order is lost.
	 */
	public Set getAllContacts() {
		final Set all = new HashSet();
		
		for (final Iterator it = mainList.iterator(); it.hasNext();) {
			final ContactGroup g = (ContactGroup)it.next();
			all.addAll(g.getUsers());
		}
		
		return all;
	}

	public Set getIgnoreList() {
		return ignoreList;
	}
	
	public Set getHideList() {
		return hideList;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\nuidRecipient=").append(recipient);
		sb.append(DbgEx.toString("\nlistMain=", mainList, 0));
		sb.append(DbgEx.toString("\nlistIgnore=", ignoreList, 0));
		sb.append(DbgEx.toString("\nlistHide=", hideList, 0));
		return sb.toString();
	}

	/**
	 * Handles LIST packets. The recipient comes from key 3, and the listed known keys are consumed
	 * without logging.
	 */
	private static final ContactListPacket parseList(IncomingPacket ip, YimUidFactory uidFactory) {
		final Set mainList = new LinkedHashSet();
		final Set ignoreList = new LinkedHashSet();
		final Set hideList = new LinkedHashSet();
		YimUserUid recipient = null;
		for (final Enumeration enumerator = ip.getPairs(); enumerator.hasMoreElements();) {
			final Packet.Pair pair = (Packet.Pair) enumerator.nextElement();
			switch (pair.getKey()) {
			case 3: // User uid
				recipient = uidFactory.tryCreateUid(pair.getValue(), recipient);
				break;
			case 87: // YAHOO_ID_REGULAR_LIST = formatted group lines
				parseGroups(uidFactory, pair.getValue(), mainList);
				break;
			case 185: // List of hidden buddies
				parseContacts(uidFactory, pair.getValue(), hideList);
				break;
			case 88: // YAHOO_ID_IGNORE_LIST = comma separated uids
				parseContacts(uidFactory, pair.getValue(), ignoreList);
				break;
			case 59:
			case 89:
			case 192:
			case 213:
			case 216:
			case 254:
				break; // Known but unused yet
			default:
				if (logUnusedEnabled) { logUnused(ip.getAction(), pair); }
			}
		}
		// An empty main list is logged only for protocol versions below 0x0F.
		if (logParseEnabled && 0 >= mainList.size() &&
				ip.getVersion() < 0x0F) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Main CL is empty in: " + ip);
		}
		return new ContactListPacket(ip, mainList, ignoreList, hideList, recipient);
	}
	
	/**
	 * Each line needs a colon that is neither first nor last. For example, "Friends:a,b" gives
	 * group Friends with users a and b, while ":a", "Friends:" and "Friends" are skipped. If a
	 * line's group already equals one in the set, the line is logged and ignored, so the first
	 * line for a group wins. Uids that fail to parse are left out, and a null value adds nothing.
	 */
	private static final void parseGroups(final YimUidFactory uidFactory, final String value, final Set mainList) {
		if (null != value) {
			for (final StringTokenizer st = new StringTokenizer(value, "\n"); st.hasMoreTokens();) {
				final String gText = st.nextToken();
				final int colonPos = gText.indexOf(':');
				if (-1 == colonPos || 0 == colonPos || colonPos == gText.length() - 1) {
					if (logParseEnabled) {
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Skip group line: " + gText); 
					}
					continue;
				}
				final Group group = uidFactory.groupOrDefault(gText.substring(0, colonPos), (Group) null);
				if (null != group) {
					final ContactGroup cGroup = new ContactGroup(group);
					if (mainList.contains(cGroup)) {
						if (logParseEnabled) {
							EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Group already exists: " + cGroup);
						}
					} else {
						// String.split drops trailing empty strings but keeps inner ones, so
						// "a,,b" passes an empty token that tryCreateUidWithProtocol must reject.
						final String[] aUid = gText.substring(colonPos + 1).split(",");
						for (int i = 0; i < aUid.length; i++) {
							final YimUserUid uidBuddy = uidFactory.tryCreateUidWithProtocol(aUid[i], uidFactory.getMinAttempt(), null);
							if (null != uidBuddy) {
								cGroup.addUser(uidBuddy);
							}
						}
						mainList.add(cGroup);
					}
				}
			}
		}
	}

	/**
	 * StringTokenizer skips empty tokens, so "a,,b" yields only a and b; a null value leaves the
	 * set untouched.
	 */
	private static final void parseContacts(final YimUidFactory uidFactory, final String value, final Set listContacts) {
		if (null != value) {
			for (final StringTokenizer st = new StringTokenizer(value, ","); st.hasMoreTokens();) {
				final String uidText = st.nextToken();
				final YimUserUid uid = uidFactory.tryCreateUidWithProtocol(uidText, uidFactory.getMinAttempt(), null);
				if (null != uid) {
					listContacts.add(uid);
				}
			}
		}
	}

	/**
	 * Handles Y8_LIST packets as a state machine. Key 302 chooses the list for the following
	 * entries, key 65 opens a group only while in the main list, and keys 7, 241 and 317 collect
	 * the current user's name, protocol and hidden flag. Key 301 closes the user or the group. For
	 * example, 302=318, 65=Friends, 7=alice, 301=319, 301=318 adds group Friends holding alice to
	 * the main list.
	 */
	private static final ContactListPacket parseGroupedList(IncomingPacket ip, YimUidFactory uidFactory) {
		final Set mainList = new LinkedHashSet();
		final Set ignoreList = new LinkedHashSet();
		final Set hideList = new LinkedHashSet();
		YimUserUid recipient = null;
		
		UidList listType = null;
		
		String userText = null; // Currently constructing
		int minProtocol = uidFactory.getMinAttempt();
		boolean isHidden = false;
		ContactGroup group = null;
		
		for (final Enumeration enumerator = ip.getPairs(); enumerator.hasMoreElements();) {
			final Packet.Pair pair = (Packet.Pair) enumerator.nextElement();
			switch (pair.getKey()) {
			case 7: // User name, resolved at the entry separator
				userText = pair.getValue();
				break;
			case 65: // YAHOO_ID_REGULAR_LIST
				final Group mGroup = uidFactory.groupOrDefault(pair.getValue(), (Group)null);
				if (null != mGroup) {
					// listType starts as null, so a group that arrives before any 302=318 is
					// skipped.
					if (UidList.MAIN == listType) {
						group = new ContactGroup(mGroup);
					} else {
						if (logParseEnabled) {
							EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Skip group not in main list: " + mGroup);
						}
					}
				}
				break;
			case 185: // YAHOO_ID_HIDE_LIST
				parseContacts(uidFactory, pair.getValue(), hideList);
				break;
			case 241: // YAHOO_IDENTITY_PROTOCOL PROTOCOL_YAHOO
				minProtocol = pair.getIntValueOr(minProtocol);
				break;
			case 300: // Known but unused
			case 303:
				break; 
			case 301:
				final int sepUser = pair.getIntValueOr(NONE);
				switch (sepUser) {
				case GROUP_END:
					// A GROUP_END with no open group does nothing, and a group still open when the
					// pairs run out is not added to mainList.
					if (null != group) {
						mainList.add(group);
						group = null;
					}
					break;
				case USER_SEPARATOR: // User done
				case PLAIN_USER_SEPARATOR:
					final YimUserUid user = uidFactory.tryCreateUidWithProtocol(userText, minProtocol, null);
					if (null != user) {
						if (USER_SEPARATOR == sepUser) {
							if (null != group) {
								group.addUser(user);
							} else {
								if (logParseEnabled) {
									EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Skip user without group: " + user);
								}
							}
							// A main-list user without an open group is not added to any group but
							// can still enter hideList; a user closed by PLAIN_USER_SEPARATOR goes
							// only to ignoreList and the hidden flag is dropped.
							if (isHidden) {
								hideList.add(user);
							}
						} else {
							ignoreList.add(user);
						}
					}
					// Cleanup user specific data
					userText = null;
					// The reset runs whether or not the uid was valid, so the name, protocol and
					// hidden flag of one entry never carry into the next.
					minProtocol = uidFactory.getMinAttempt();
					isHidden = false;
					break;
				default:
					if (logParseEnabled) {
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Unknow entry separator: " + sepUser);
					}
				}
				break;
			case 302:
				final int sepType = pair.getIntValueOr(NONE);
				switch (sepType) {
				case GROUP_END:
					listType = UidList.MAIN;
					break;
				case USER_SEPARATOR:
					break;
				case PLAIN_USER_SEPARATOR:
					listType = UidList.DENY;
					break;
				default:
					if (logParseEnabled) {
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Unknow type separator: " + sepType);
					}
				}
				break;
			case 317: // Hidden user flag
				isHidden = true;
				break;
			default:
				if (logUnusedEnabled) { logUnused(ip.getAction(), pair); }
			}
		}
		if (logParseEnabled && 0 >= mainList.size()) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Main CL is empty in: " + ip);
		}
		return new ContactListPacket(ip, mainList, ignoreList, hideList, recipient);
	}
	
	/**
	 * Any service code other than LIST and Y8_LIST throws IllegalArgumentException rather than
	 * ProtocolException2.
	 */
	static final ContactListPacket parse(IncomingPacket ip, YimUidFactory uidFactory) {
		ContactListPacket result = null;
		switch (ip.getAction()) {
		case LIST:
			result = parseList(ip, uidFactory);
			break; 
		case Y8_LIST:
			result = parseGroupedList(ip, uidFactory);
			break;
		default:
			throw new IllegalArgumentException("Invalid action: " + ip.getAction());
		}
		return result;
	}
}
