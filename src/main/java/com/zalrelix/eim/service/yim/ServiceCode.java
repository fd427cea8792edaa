package com.zalrelix.eim.service.yim;

import com.zalrelix.commonutil.dev.DbgEx;

/**
 * Yahoo! Messenger service codes.
 */
public enum ServiceCode {

	/** 1: Login, Log in */
	LOGON (0x0001),
	/** 2: Logoff, Log out */
	LOGOFF (0x0002),
	/** 3: Enter Away */
	ISAWAY (0x0003),
	/** 4: Leave Away (back) */
	ISBACK (0x0004),
	/** 5: Idle status */
	IDLE (0x0005),
	/** 6: Instant Message */
	MESSAGE (0x0006),
	/** 7: Idle Activation */
	IDACT (0x0007),
	/** 8: Idle Deactivation */
	IDDEACT (0x0008),
	/** 9: Mail Status */
	MAILSTAT (0x0009),
	/** 10: Contact List Status Information */
	USERSTAT (0x000a),
	/** 11: New Mail */
	NEWMAIL (0x000b),
	/** 12: Invite to Chat Room */
	CHATINVITE (0x000c),
	/** 13: Calendar */
	CALENDAR (0x000d),
	/** 14: New Personal Mail Arrival (Unread Personal Mail) */
	NEWPERSONALMAIL (0x000e),
	/** 15: New Contact Arrival */
	NEWCONTACT (0x000f),
	/** 16: Add Identity */
	ADDIDENT (0x0010),
	/** 17: Add Ignore */
	ADDIGNORE (0x0011),
	/** 18: Ping */
	PING (0x0012),
	/** 19: Group Rename GotGroupRename */
	GOTGROUPRENAME (0x0013),
	/** 20: System Message */
	SYSMESSAGE (0x0014),
	/** 21: Skin Name */
	SKINNAME (0x0015),
	/** 22 PASSTHROUGH2 */
	PASSTHROUGH2 (0x0016),
	/** 24: Confirm Invitation */
	CONFINVITE (0x0018),
	/** 25: Join Conference */
	CONFLOGON (0x0019),
	/** 26: Decline Conference */
	CONFDECLINE (0x001a),
	/** 27: Leave Conference */
	CONFLOGOFF (0x001b),
	/** 28: Invite to Conference (Expand a chat into a conference) */
	CONFADDINVITE (0x001c),
	/** 29: Message a Conference */
	CONFMSG (0x001d),
	/** 30: Logon to Chat */
	CHATLOGON (0x001e),
	/** 31: Logoff from Chat */
	CHATLOGOFF (0x001f),
	/** 32: Send Chat Message */
	CHATMSG (0x0020),
	/** 40: Join Game */
	GAMELOGON (0x0028),
	/** 41: Logoff from Game */
	GAMELOGOFF (0x0029),
	/** 42: Send Game Message */
	GAMEMSG (0x002a),
	/** 70: File Transfer */
	FILETRANSFER (0x0046),
	/** 71: Server Error */
	ERRORSERVER (0x0047),
	/** 74: Voice Chat Invite */
	VOICECHAT (0x004a),
	/** 75: Notification */
	NOTIFY (0x004b),
	/** 76: Connection Test */
	VERIFY (0x004c),
	/** 77: P2P File Transfer */
	P2PFILEXFER (0x004d),
	/** 79: Peer to Peer Communications */
	PEERTOPEER (0x004f),
	/** 80: Webcam */
	WEBCAM (0x0050),
	/** 84: Authentication Login */
	AUTH_LOGIN (0x0054),
	/** 85: Contact List */
	LIST (0x0055),
	/** 87: Authentication Get Key */
	AUTH_GETKEY (0x0057),
	/** 109: Authorize a Buddy */
	AUTHBUDDY (0x006d),
	/** 131: Add Buddy */
	ADDBUDDY (0x0083),
	/** 132: Remove Buddy */
	REMBUDDY (0x0084),
	/** 133: Ignore Buddy */
	IGNORECONTACT (0x0085),
	/** 134: Reject Buddy */
	REJECTCONTACT (0x0086),
	/** 137: Group Rename */
	GROUPRENAME (0x0089),
	/** 138: Keep Alive */
	KEEP_ALIVE (0x008a),
	/** 150: Chat Online Notification */
	CHATONLINE (0x0096),
	/** 151: Goto a Chat Room */
	CHATGOTO (0x0097),
	/** 152: Join a Chat Room */
	CHATJOIN (0x0098),
	/** 153: Leave a Chat Room */
	CHATLEAVE (0x0099),
	/** 155: Exit a Chat Room */
	CHATEXIT (0x009b),
	/** 157: Chat Add Invite */
	CHATADDINVITE (0x009d),
	/** 160: Chat Logout */
	CHATLOGOUT (0x00a0),
	/** 161: Chat Ping */
	CHATPING (0x00a1),
	/** 168: Comment */
	COMMENT (0x00a8),
	/** 183: Game Invite */
	GAME_INVITE (0x00b7),
	/** 185: Stealth Permanent */
	STEALTH_PERM (0x00b9),
	/** 186: Stealth Session */
	STEALTH_SESSION (0x00ba),
	/** 188: Picture Avatar */
	AVATAR (0x00bc),
	/** 189: Picture Checksum */
	PICTURE_CHECKSUM (0x00bd),
	/** 190: Picture Data */
	PICTURE (0x00be),
	/** 193: Picture Update */
	PICTURE_UPDATE (0x00c1),
	/** 194: Picture Upload */
	PICTURE_UPLOAD (0x00c2),
	/** 196: Yahoo Address Book Update */
	YAB_UPDATE (0x00c4),
	/** 197: Y6 Visible Toggle */
	Y6_VISIBLE_TOGGLE (0x00c5),
	/** 198: Y6 Status Update */
	Y6_STATUS_UPDATE (0x00c6),
	/** 199: Picture Server Notification */
	PICTURE_STATUS (0x00c7),
	/** 200: Verify ID Exists */
	VERIFY_ID_EXISTS (0x00c8),
	/** 208: Audible */
	AUDIBLE (0x00d0),
	/** 210: Picture Sharing */
	Y7_PHOTO_SHARING (0x00d2),
	/** 211: Contact Details */
	Y7_CONTACT_DETAILS (0x00d3),
	/** 212: Chat Session */
	Y7_CHAT_SESSION (0x00d4),
	/** 214: Authorization */
	Y7_AUTHORIZATION (0x00d6),
	/** 220: Y7 File Transfer */
	Y7_FILETRANSFER (0x00dc),
	/** 221: Y7 File Transfer Information */
	Y7_FILETRANSFERINFO (0x00dd),
	/** 222: Accepted File Transfer Information */
	Y7_FILETRANSFERACCEPT (0x00de),
	/** 225: 360 mingle */
	Y7_360_MINGLE (0x00e1),
	/** 231: Group Change */
	Y7_CHANGE_GROUP (0x00e7),
	/** 239 */
	A_239 (0x00ef),
	/** 240: Y8 Status */
	Y8_STATUS (0x00f0),
	/** 241: Y8 contact list */
	Y8_LIST (0x00f1),
	/** 251: Message Contact Confirmation */
	CONFIRMATION (0x00fb),
	/** 550: Web Login */
	WEBLOGIN (0x0226),
	/** 746: SMS Message */
	SMS_MSG (0x02ea),
	/** 2001: Login failed */
	LOGIN_FAILED (0x07d1),
	/**
	 * Not real Y! service. This code is used to translate packet
	 * NYI or unknown on the side of this client.
	 */
	UNKNOWN (0xffff);

	/**
	 * Each constant has a distinct code, so fromCode finds at most one match.
	 */
	private final int code;

	/**
	 * @return a copy of the array of all values.
	 */
	public static final ServiceCode[] allValues()
	{
		// The returned array is a copy, so callers may modify it without affecting anyone else.
		return ServiceCode.values().clone();
	}

	public static ServiceCode fromName(String name)
	{
		// Matches the constant name such as "KEEP_ALIVE", not the toString text. An unknown name
		// throws IllegalArgumentException and null throws NullPointerException.
		return Enum.valueOf(ServiceCode.class, name);
	}

	private ServiceCode(int code)
	{
		this.code = code;
	}

	/**
	 * @return the numeric service code
	 */
	public int getCode()
	{
		return this.code;
	}

	/**
	 * Same value as getCode.
	 */
	public int getId()
	{
		return this.code;
	}

	@Override
	public String toString() {
		// For KEEP_ALIVE the text starts with "KEEP_ALIVE [" and ends with "/138]", with the hex
		// form between.
		StringBuilder rc = new StringBuilder();
		rc.append(name())
		.append(" [")
		.append(DbgEx.toStringHex(getCode(), 4))
		.append('/').append(getCode()).append(']');
		return rc.toString();
	}

	/**
	 * Linear scan over a fresh copy on each call. An unmatched code returns UNKNOWN rather than
	 * null or an exception, so the number is lost. For example, 23 has no constant and yields
	 * UNKNOWN.
	 */
	public static final ServiceCode fromCode(int code)
	{
		ServiceCode[] values = ServiceCode.allValues();
		for (int i = 0; i < values.length; ++i) {
			ServiceCode val = values[i];
			if (val.getCode() == code)
				return val;
		}
		return UNKNOWN;
	}
}
