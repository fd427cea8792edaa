/*
 * Specialises the OSCAR service for ICQ accounts, whose login must be a numeric UIN or an email
 * address. Static tables of field types, away states and extra capabilities feed createCaps, and
 * host, port and client version are read from IcqProperties. Application states are folded into
 * the smaller ICQ set by mapState and onUnknownState, and every status change is also pushed to
 * the status tracker. registerListeners attaches a DetailsListener and then requests the account's
 * own info. The listener turns info replies, searches and offline messages into property maps for
 * the account or a buddy.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.IdFactory;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.event.PictureEvent;
import com.zalrelix.eim.model.event.UserRef;
import com.zalrelix.eim.service.oscar.data.info.DetailValue;
import com.zalrelix.eim.service.oscar.snac.family.login.ClientVersionInfo;
import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImMessage;
import com.zalrelix.eim.service.icq.profile.IcqServiceImpl;
import com.zalrelix.eim.service.icq.profile.IcqServiceListener;
import com.zalrelix.eim.service.icq.profile.OfflineMessage;
import com.zalrelix.eim.service.icq.profile.ShortInfo;
import com.zalrelix.eim.util.StringUtils;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class IcqService extends OscarService {
	/**
	 * Read once from the logger tag "OscarLogEventIcq", defaulting to false; it gates only the
	 * info-level logs below.
	 */
	private static final boolean logIcqEvents = EIMLogger.getLogger().getTag("OscarLogEventIcq", false);

	private static final Map fieldTypes;
	private static final EnumSet awayStates;
	private static final IEIMCaps.Cap[] caps2;

	static {
		fieldTypes = new HashMap();
		// specific ICQ extensions - profile edit
		fieldTypes.put("StrNameAlias", 12);
		fieldTypes.put("StrComment", 12);
		fieldTypes.put("StrEmail4", 12);
		fieldTypes.put("StrPhoneMobile", 12);
		fieldTypes.put("StrNameNick", 4);

		// Runs after the five entries above, so any of those names that is also a known contact
		// field ends up with 7.
		for (Iterator it = ContactFieldMapper.getKnownFieldNames().iterator(); it.hasNext();) {
			fieldTypes.put(it.next(), 7);
		}

		// all known away states
		awayStates = EnumSet.of(EIMState.ATLUNCH, EIMState.BRB, EIMState.BUSY, EIMState.CUSTOM_AWAY, EIMState.NOT_AT_DESK,
								EIMState.NOT_AT_HOME, EIMState.NOT_IN_OFFICE, EIMState.ON_VACATION, EIMState.ONPHONE,
								EIMState.STEPPED_OUT);

		caps2 = new IEIMCaps.Cap[]{IEIMCaps.Cap.OfflinePicture, IEIMCaps.Cap.Nudge, IEIMCaps.Cap.UserInMultipleGroup,
									IEIMCaps.Cap.UserCopy, IEIMCaps.Cap.ConferenceAuth, IEIMCaps.Cap.ConferenceTitle,
									IEIMCaps.Cap.ConferenceStoreInvited, IEIMCaps.Cap.EmailBox,
									IEIMCaps.Cap.EmailBoxNewNotify};
	}

	/**
	 * Set in registerListeners and cleared in unregisterListeners, so it is non-null only while
	 * registered.
	 */
	private DetailsListener detailsListener;

	private IcqService(IEIMPropertiesIdent ident, IdFactory factory, IEIMCaps caps, OscarConfigKeys settings) {
		super(ident, factory, caps, settings);

		// can be UIN - verify
		final String login = ident.getId();
		if (!NumberUtil.isInteger(login) && !StringUtils.isEmail(login)) {
			throw new IllegalArgumentException("Login ICQ name is not a valid number or email : " + login);
		}
	}

	public static IcqService create(IEIMPropertiesIdent ident, File dir) {
		final IdFactory factory = new FieldValidator();
		final IcqProperties properties = new IcqProperties(dir);

		final IEIMCaps caps = createCaps(properties, awayStates, fieldTypes, caps2);
		return new IcqService(ident, factory, caps, properties);
	}

	@Override
	protected BuddyListSync create(BuddyListSync.EventReceiver eventReceiver) {
		return BuddyListSync.create(getFactory(), eventReceiver, connection, db);
	}

	@Override
	protected String getHost() {
		return props.getString("EIMIcqHostMain");
	}

	@Override
	protected int getPort() {
		return props.getInt("EIMIcqPortMain");
	}

	@Override
	protected ClientVersionInfo createFactory() {
		return ClientVersionInfo.parse(props.getString("EIMIcqClientVersionInfo"), ClientVersionInfo.DEFAULT_ICQ);
	}

	@Override
	protected EIMState mapState(EIMState propState) {
		if (EIMState.ATLUNCH == propState || EIMState.BRB == propState || EIMState.CUSTOM_AWAY == propState ||
			EIMState.NOT_AT_DESK == propState || EIMState.NOT_AT_HOME == propState || EIMState.NOT_IN_OFFICE == propState ||
			EIMState.ON_VACATION == propState || EIMState.STEPPED_OUT == propState) {
			// map these away states onto away
			propState = EIMState.AWAY;
		} else if (EIMState.BUSY == propState || EIMState.ONPHONE == propState) {
			// map busy states onto occupied
			propState = EIMState.OCCUPIED;
		}
		return propState;
	}

	@Override
	protected void setAvatar(PictureEvent event) {
		// Runs after the inherited avatar handling; the account's own contact entry is then
		// checked and a non-default server icon is cleared.
		super.setAvatar(event);

		DetailValue remoteAvatarHash = connection.getContactStore().findContact(connection.getScreenName()).getAvatarInfo();
		if (null != remoteAvatarHash) {
			if (!DetailValue.DEFAULT_VALUE.equals(remoteAvatarHash.getValue())) {
				DetailValue avatar = new DetailValue(0, DetailValue.DEFAULT_VALUE);
				// remote icon is not the default one - clear it
				connection.getIconService().clearIcon();
			}
		}
	}

	@Override
	protected void onEventUnhandled(UserRef userRef) {
		// request full details for the contact
		long uid;
		final String id = userRef.getUser().getId();
		// A numeric id such as "123456" is used directly as the UIN. A non-numeric id is accepted
		// only if it equals the account's normalized screen name, in which case the own UIN is
		// used.
		if (NumberUtil.isInteger(id)) {
			uid = Long.parseLong(id);
		} else {
			if (id.equals(connection.getScreenName().normalize())) {
				uid = connection.getOwnUin();
			} else {
				OscarUtil.logWarn("Request ICQ full info for " + id + " is not allowed as this is not a valid ICQ UIN.");
				return;
			}
		}
		// -1 means no UIN is known, and then no request is sent.
		if (-1L != uid) {
			if (logIcqEvents) {
				OscarUtil.logInfo("Request ICQ full info for ICQ user : " + id);
			}
			connection.getInfoService().requestFullInfo(uid);
		}
	}

	@Override
	protected void onBuddyChange(UserDetails ref, final int groupId) {
		// The group id goes both into the field mapping and along with the update request.
		Map params = ContactFieldMapper.toProfileFields(ref.asMap(), groupId);
		connection.getInfoService().updateContactInfo(params, groupId);
	}

	@Override
	protected void setOnline(String name, final long status) {
		super.setOnline(name, status);
		// The tracker receives the same status value that was passed to the superclass.
		connection.getStatusTracker().notifyStatusChange(status);
	}

	@Override
	protected void setAway(String autoResp, final long status) {
		super.setAway(autoResp, status);
		connection.getStatusTracker().notifyStatusChange(status);
	}

	@Override
	protected void onUnknownState(EIMState state, String autoResp) {
		final Boolean away;
		// map other states as either online or away
		long status = -1L;
		// DND, FREE_TO_CHAT and OCCUPIED are sent as online and NA as away, each with its own
		// status code. Any other state leaves away null and nothing is sent. autoResp is the first
		// argument in both branches.
		if (EIMState.DND == state) {
			away = Boolean.FALSE;
			status = 2L;
		} else if (EIMState.FREE_TO_CHAT == state) {
			away = Boolean.FALSE;
			status = 32L;
		} else if (EIMState.NA == state) {
			away = Boolean.TRUE;
			status = 4L;
		} else if (EIMState.OCCUPIED == state) {
			away = Boolean.FALSE;
			status = 16L;
		} else {
			away = null;
		}

		if (null != away) {
			if (away.booleanValue()) {
				setAway(autoResp, status);
			} else {
				setOnline(autoResp, status);
			}
		}
	}

	@Override
	protected void registerListeners() {
		super.registerListeners();

		// listen for ICQ info events
		detailsListener = new DetailsListener();
		connection.getInfoService().addListener(detailsListener);

		final long uid = connection.getOwnUin();
		if (-1L != uid) {
			// request short info for ourselves
			if (logIcqEvents) {
				OscarUtil.logInfo("Request our ICQ short info.");
			}
			connection.getInfoService().requestFullInfo(uid);
		}
	}

	@Override
	protected void unregisterListeners() {
		super.unregisterListeners();
		// The null check makes a second call, or a call without registration, do nothing.
		if (null != detailsListener) {
			connection.getInfoService().removeListener(detailsListener);
			detailsListener = null;
		}
	}

	private class DetailsListener implements IcqServiceListener {
		public void onOfflineMessage(com.zalrelix.eim.service.icq.profile.IcqService icqService, OfflineMessage offlineMessage) {
			// A stored message reaches the user as a plain text message of its time.
			onIncomingMessage(offlineMessage.getFrom(), new ImMessage(offlineMessage.getMessage(), 1, false), offlineMessage.getTimestamp());
		}

		/**
		 * Nothing is done when the batch of offline messages ends.
		 */
		public void onOfflineMessagesDone(com.zalrelix.eim.service.icq.profile.IcqService icqService) {
		}

		/**
		 * Fields are converted to strings and null or empty values dropped. The account's own UIN
		 * sends the map with 1. Any other UIN loses its mobile phone entry, and its properties are
		 * reported under a screen name made from the UIN's digits, e.g. 123456 becomes "123456".
		 */
		public void onFullInfoReceived(IcqServiceImpl icqService, long uin, Map properties) {
			Map map = ContactFieldMapper.toStringFields(properties);
			OscarUtil.removeEmptyValues(map);

			long ownUin = connection.getOwnUin();
			if (-1L != ownUin && ownUin == uin) {
				// that's our details
				if (logIcqEvents) {
					OscarUtil.logInfo("Received our ICQ full info.");
				}
				sendPropertyMap(map, 1);
			} else {
				if (logIcqEvents) {
					OscarUtil.logInfo("Received ICQ full info for " + uin);
				}
				// some other buddy - drop the mobile phone
				map.remove("StrPhoneMobile");
				onBuddyProperties(new ScreenName(Long.toString(uin)), map);
			}
		}

		public void onSearchInfoReceived(IcqServiceImpl icqService, long uin, Map properties) {
			// Search replies are handled exactly like full info, so a hit on the own UIN updates
			// the account's own properties.
			onFullInfoReceived(icqService, uin, properties);
		}

		public void onShortInfoReceived(IcqServiceImpl icqService, long uin, ShortInfo shortInfo) {
			// Short info for other users is ignored; for the account itself only the last name is
			// passed on.
			long ownUin = connection.getOwnUin();
			if (-1L != ownUin && ownUin == uin) {
				if (logIcqEvents) {
					OscarUtil.logInfo("Received our ICQ short info.");
				}
				sendPropertiesFromString(shortInfo.getLastName());
			}
		}

		public void onContactInfoUpdated(com.zalrelix.eim.service.icq.profile.IcqService icqService, Map properties, Object state, boolean success) {
			if (success) {
				if (logIcqEvents) {
					OscarUtil.logInfo("Our ICQ details changed successfully.");
				}
				Map map = ContactFieldMapper.toStringFields(properties);
				OscarUtil.removeEmptyValues(map);

				// An Integer state is used as the sendPropertyMap argument; any other state falls
				// back to 1.
				if (state instanceof Integer) {
					sendPropertyMap(map, ((Integer) state).intValue());
				} else {
					sendPropertyMap(map, 1);
				}
			} else {
				OscarUtil.logWarn("Our ICQ details change failed.");
				// A failed update is reported to the user as a message failure with reason
				// UNKNOWN.
				onMessageFailed(IMessage.Reason.UNKNOWN, "Could not change our details", null);
			}
		}
	}
}
