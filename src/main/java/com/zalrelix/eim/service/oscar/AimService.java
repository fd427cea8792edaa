/*
 * Runs the OSCAR service for AIM accounts on top of OscarService and adds the account-specific
 * behaviour. create() builds the settings from a file and the capabilities from the static tables
 * below. mapState() collapses extended states into AWAY or ONLINE. A nickname change is allowed
 * only when it differs from the login name in format, and goes through the screen-name controller
 * whose listener result is pushed back with sendPropertiesFromString. A buddy update for our own
 * screen name that arrives before login is held in pendingState and replayed in onConnected.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.IdFactory;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.e.c.a.b.a.screenname.ScreenNameService;
import com.zalrelix.eim.service.e.c.a.b.a.screenname.ScreenNameController;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;
import com.zalrelix.eim.service.oscar.snac.family.login.ClientVersionInfo;
import com.zalrelix.eim.service.oscar.snac.family.service.SelfInfoRequest;
import com.zalrelix.eim.service.oscar.snac.family.service.SelfInfoResponse;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class AimService extends OscarService
{
	/**
	 * Read once at class load; it only gates the info logs in ScreenNameListener.
	 */
	private static final boolean DEBUG_LOG = EIMLogger.getLogger().getTag("OscarLogEventAim", false);


	/**
	 * Maps five profile field keys to integer weights, which are handed to createCaps.
	 */
	private static final Map PROFILE_FIELD_WEIGHTS;
	static {
		PROFILE_FIELD_WEIGHTS = new HashMap(5);
		PROFILE_FIELD_WEIGHTS.put("StrNameAlias", 12);
		PROFILE_FIELD_WEIGHTS.put("StrComment", 12);
		PROFILE_FIELD_WEIGHTS.put("StrEmail4", 12);
		PROFILE_FIELD_WEIGHTS.put("StrPhoneMobile", 12);
		PROFILE_FIELD_WEIGHTS.put("StrNameNick", 4);
	}

	/**
	 * The extended states handed to createCaps; mapState turns each of them into AWAY or ONLINE.
	 */
	private static final EnumSet AWAY_STATES = EnumSet.of(EIMState.ATLUNCH, EIMState.BRB, EIMState.BUSY,
		EIMState.CUSTOM_AWAY, EIMState.DND, EIMState.FREE_TO_CHAT, EIMState.NA, EIMState.NOT_AT_DESK,
		EIMState.NOT_AT_HOME, EIMState.NOT_IN_OFFICE, EIMState.OCCUPIED, EIMState.ON_VACATION, EIMState.ONPHONE,
		EIMState.STEPPED_OUT);

	private static final IEIMCaps.Cap[] CAPS = new IEIMCaps.Cap[] {
		IEIMCaps.Cap.OfflinePicture,
		IEIMCaps.Cap.Nudge,
		IEIMCaps.Cap.ConferenceAuth,
		IEIMCaps.Cap.ConferenceTitle,
		IEIMCaps.Cap.ConferenceStoreInvited,
	};

	private static final long RESERVED_ZERO = 0L;

	/**
	 * Null until the first accepted nickname change; once set it stays registered until
	 * unregisterListeners.
	 */
	private ScreenNameListener screenNameListener;
	/**
	 * Holds only the latest pre-login update for our own screen name, so a later one overwrites an
	 * earlier one.
	 */
	private UserChecksum pendingState = null;


	/**
	 * The constructor is private, so this is the entry point; the settings read their defaults
	 * from AimSettings2.
	 */
	public static AimService create(final IEIMPropertiesIdent ident, final File file) {

		final IdFactory factory = new IcqUserLookup();
		final AimSettings2 settings = new AimSettings2(file);
		final IEIMCaps caps = createCaps(settings, AWAY_STATES, PROFILE_FIELD_WEIGHTS, CAPS);
		return new AimService(ident, factory, caps, settings);
	}

	private AimService(IEIMPropertiesIdent mapper, IdFactory factory, IEIMCaps caps, OscarConfigKeys settings) {
		super(mapper, factory, caps, settings);
	}

	@Override
	protected BuddyListSync create(BuddyListSync.EventReceiver eventReceiver) {
		return BuddyListSync.create(getFactory(), eventReceiver, connection, db);
	}

	@Override
	protected String getHost() {

		return props.getString("EIMAimHostMain");
	}

	@Override
	protected int getPort() {

		return props.getInt("EIMAimPortMain");
	}

	@Override
	protected ClientVersionInfo createFactory() {

		// The second argument is the fallback passed to parse along with the configured string.
		return ClientVersionInfo.parse(props.getString("EIMAimClientVersionInfo"),
		ClientVersionInfo.DEFAULT);
	}

	@Override
	protected EIMState mapState(final EIMState state) {

		// States in neither list, such as ONLINE or AWAY, are returned unchanged; for example BRB
		// gives AWAY and DND gives ONLINE.
		EIMState mapped = state;

		if (EIMState.ATLUNCH == state || EIMState.BRB == state || EIMState.CUSTOM_AWAY == state
			|| EIMState.NA == state || EIMState.NOT_AT_DESK == state || EIMState.NOT_AT_HOME == state
			|| EIMState.NOT_IN_OFFICE == state || EIMState.ON_VACATION == state || EIMState.STEPPED_OUT == state)
		{
			mapped = EIMState.AWAY;
		} else
			if (EIMState.FREE_TO_CHAT == state || EIMState.BUSY == state || EIMState.DND == state
				|| EIMState.OCCUPIED == state || EIMState.ONPHONE == state)
			{
				mapped = EIMState.ONLINE;
			}

		return mapped;
	}

	@Override
	protected void onBuddyChange(final UserDetails buddy, final int field) {

		// The field argument is ignored, and a buddy with a null nick changes nothing.
		final String nickname = buddy.getNick();
		if (null != nickname) {
			changeNickname(nickname);
		}
	}

	private void changeNickname(final String nickname) {
		// A name that differs in more than format is rejected through onMessageFailed and nothing
		// is sent to the server.
		if (false == connection.getScreenName().equalsIgnoringFormat(nickname)) {
			onMessageFailed(IMessage.Reason.UNKNOWN,
				"AIM allows only to change the format of the nickname - insert spaces and change key-case", null);
		} else {
			final ScreenNameController screenNameController = connection.getServiceArbiters().getScreenNameController();
			if (screenNameController != null) {
				// The guard stops a second change from adding the same listener again.
				if (null == screenNameListener) {
					screenNameListener = new ScreenNameListener();
					screenNameController.addListener(screenNameListener);
				}
				// The result comes back through ScreenNameListener.onScreenNameChanged and not as
				// a return value.
				screenNameController.changeScreenName(nickname);
			} else {
				// Only logged; no failure is reported through onMessageFailed here.
				OscarUtil.logError("AccountModServiceArbiter is null, e.g. service is not available", null);
			}
		}
	}

	@Override
	protected void registerListeners() {

		super.registerListeners();
		// The superclass listeners are registered first; the self-info reply then supplies the
		// server's own screen name, and any other command in the response is ignored.
		connection.getSnacProcessor().getRequestSender().send(new SelfInfoRequest(),
			new SnacEventAdapter() {
				@Override
				public void onResponse(final SnacResponseEvent event) {
					final SnacCommand command = event.getSnacCommand();
					if (command instanceof SelfInfoResponse) {
						final String screenName = ((SelfInfoResponse) command).getUserInfo().getScreenName();
						sendPropertiesFromString(screenName);
					}
				}
			});
	}

	@Override
	protected void unregisterListeners() {

		super.unregisterListeners();
		// Resetting the field lets a later nickname change register a fresh listener.
		if (null != screenNameListener) {
			final ScreenNameController screenNameController = connection.getServiceArbiters().getScreenNameController();
			if (screenNameController != null) {
				screenNameController.removeListener(screenNameListener);
			}
			screenNameListener = null;
		}
	}

	@Override
	protected void onBuddyUpdate(final ScreenName screenName, final UserChecksum update) {

		// Only updates for our own name that arrive while logged out are deferred; all others are
		// handled at once.
		if (false == connection.isLoggedIn() && screenName.equals(connection.getScreenName())) {
			pendingState = update;
		} else {
			handleEvent(update);
		}
	}
	@Override
	protected void onConnected() {

		super.onConnected();
		// Runs after super.onConnected and is cleared after replay, so one held update is applied
		// once.
		if (null != pendingState) {
			handleEvent(pendingState);
			pendingState = null;
		}
	}
	/**
	 * The inner class shares its interface's simple name, so the interface is named in full.
	 */
	private class ScreenNameListener implements com.zalrelix.eim.service.e.c.a.b.a.screenname.ScreenNameListener {

		public void onScreenNameChanged(final ScreenNameService sn, final String newName,
			final boolean newScreennamesEqual) {

			// A true flag pushes the new name out; false reports a generic failure.
			if (newScreennamesEqual) {
				if (DEBUG_LOG) {
					OscarUtil.logInfo("Our screenname-format changed successfully");
				}
				sendPropertiesFromString(newName);
			} else {
				if (DEBUG_LOG) {
					OscarUtil.logInfo("Our screenname-format change failed");
				}
				onMessageFailed(IMessage.Reason.UNKNOWN, "Could not change our screenname-format", null);
			}
		}
	}
}
