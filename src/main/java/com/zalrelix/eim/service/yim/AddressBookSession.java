/*
 * Keeps the local address book in step with the server over HTTP and passes detail changes to the
 * session callback. A full load and pushed responses both go through parseAndApply, which merges
 * each parsed entry onto the ContactStore's current details and marks the book loaded after its
 * first successful parse; until then, getDetails and setDetails return early. Changes from
 * setDetails, addUser and addUserByName choose a server command and then run on the listener's
 * event queue, where sendUpdate posts them and feeds the reply back through updateEntry. When the
 * YimSupportAB tag is off, most operations do nothing.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.service.packet.DetailsUpdate;
import com.zalrelix.eim.service.packet.OutgoingPacket;
import com.zalrelix.eim.service.packet.PacketFactory;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Support sending and receiving address book contacts details.
 */
final class AddressBookSession extends BaseYimSession {

	private static final boolean enabled = EIMLogger.getLogger().getTag("YimSupportAB", true);
	private static final boolean debugLog = AddressBookXml.traceEnabled;

	private final ContactStore store;
	/**
	 * Set to true by parseAndApply after its first successful parse and never reset in this class;
	 * getDetails and setDetails return early while it is false.
	 */
	private final AtomicBoolean loaded = new AtomicBoolean(false);

	AddressBookSession(YimUidFactory factory, YimSettings properties, RequestQueue handler,
		YimEventListener listener, YimPacketListener sender, AbstractConnection connection,
		PacketFactory codec, ContactStore store)
	{
		super(factory, properties, handler, listener, sender, connection, codec);
		this.store = store;
	}

	/**
	 * Get contact details from local address book. User details may not be loaded. Call {@link #loadFullAddressBook()}
	 * to load.
	 * 
	 * @param uid contact who's details to load
	 * @return null if details isn't in local address book.
	 */
	UserDetails getDetails(User uid)
	{
		if (false == enabled)
			return null;

		validateCookies();
		// Before the first load this returns null for every user, the same result as for a user
		// who is not in the store.
		if (false == this.loaded.get()) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_AB, "AB is not loaded");
			return null;
		}
		return this.store.getDetails(uid);
	}

	/**
	 * Load full address book from server. This method call scheduled to
	 * asynchronous thread queue.
	 */
	final void loadFullAddressBook()
	{
		if (false == enabled)
			return;

		validateCookies();
		// The HTTP fetch runs inside a task posted to listener.onEvent, so this method returns
		// before the book is loaded; failures are only logged and leave the loaded flag unchanged.
		YimEventTask task = new YimEventTask() {

			@Override
			public void run()
			{
				try {
					URL url = AddressBookSession.this.connection.getUrl("EIMYimUrlABGet");
					if (debugLog)
						EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_AB, "Getting full AB " + AddressBookSession.this.factory.getUid());
					String response = AddressBookSession.this.session.getHttpClient().get(url, AddressBookSession.this.cookies);
					AddressBookSession.this.parseAndApply(response, true);
				} catch (Exception e) {
					EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_PROTO, e);
				}
			}

			@Override
			public String getId()
			{
				return super.toString() + String.valueOf(this.hashCode());
			}
		};
		this.listener.onEvent(task);
	}

	/**
	 * Receive contacts details from server.
	 * 
	 * @param response response from server contains buddies details
	 */
	final void applyResponse(String response)
	{
		parseAndApply(response, false);
	}

	private final void parseAndApply(String response, boolean skipOwnerDetails)
	{
		if (false == enabled)
			return;

		validateCookies();
		try {
			AddressBookXml ab = AddressBookXml.parse(this.factory, response, skipOwnerDetails);
			for (Map.Entry entry : (Set<Map.Entry>) ab.getEntries().entrySet())
				updateEntry((User) entry.getKey(), (UserDetails) entry.getValue());

			// Reached only after every entry was applied without throwing, so a parse failure
			// keeps the book marked unloaded.
			boolean wasLoaded = this.loaded.getAndSet(true);
			if (false == wasLoaded) {
				if (debugLog)
					EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_AB, "Initial AB loaded: " + ab.getSummary());
			}
		} catch (Throwable t) {
			EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_AB, t);
		}
	}

	private final void updateEntry(User uid, UserDetails diff)
	{
		if (null == this.callback) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_AB, "No receiver to handle AB update for: " + uid);
			return;
		}
		UserDetails currDetails = this.store.getDetails(uid);
		// Only users the store already knows get an update; the diff is merged onto their stored
		// details, and the boolean tells the receiver whether uid is the owner.
		if (null != currDetails) {
			UserDetails newDetails = AddressBookXml.merge(currDetails, diff);
			DetailsUpdate update = new DetailsUpdate(uid, uid.equals(this.factory.getUid()), newDetails, 1);
			try {
				this.callback.onPacket(update);
			} catch (RuntimeException x) {
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_AB, x);
			}
		}
	}

	/**
	 * Add user by first/last name
	 * @param uid user uid to add
	 * @param firstName optional
	 * @param lastName optional
	 * 
	 */
	final void addUserByName(YimUserUid uid, String firstName, String lastName)
	{
		if (false == enabled)
			return;

		validateCookies();
		// At least one name is required; the map keeps the first name before the last, and
		// setDetails gets command 2, so mergeUpdate receives false.
		if (null == firstName && null == lastName) {
			if (debugLog)
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_AB, "Cannot add user because no first and last name: " + uid);
		}
		else {
			Map<String, String> map = new LinkedHashMap<String, String>(2);
			if (null != firstName)
				map.put("StrNameFirst", firstName);
			if (null != lastName)
				map.put("StrNameLast", lastName);

			setDetails(uid, new UserDetails(map), 2);
		}
	}

	/**
	 * Change user details.
	 * @param uid user uid to change
	 * @param details new details
	 * @param command update command
	 */
	final void setDetails(YimUserUid uid, UserDetails details, int command)
	{
		if (false == enabled)
			return;

		validateCookies();
		// This null check comes after the enabled check, so a null is silently accepted when the
		// feature is off.
		if (null == details)
			throw new NullPointerException("details");


		if (false == this.loaded.get()) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_AB, "AB is not loaded");
			return;
		}

		final UserDetails currDetails = this.store.getDetails(uid);
		boolean isPresent = false;
		if (null != currDetails) {
			isPresent = AddressBookXml.isInAddressBook(currDetails);
			// Only command 1 selects mergeUpdate's true mode; otherwise the caller's command is
			// used only for that choice, because it is replaced below.
			details = AddressBookXml.mergeUpdate(currDetails, details, (1 == command));
		} else {
			if (debugLog)
				EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_AB, "Add user in AB: " + uid);
		}

		if (true == details.equals(currDetails)) {
			if (debugLog)
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_AB, "Details are not changed " + uid + ": " + details);
		}

		if (true == AddressBookXml.hasDetails(details)) {
			// Valid details
			command = isPresent ? 1000 : 1001;
			queueUpdate(uid, details, command);
		}
		else {
			// No details exist
			if (isPresent)
				queueUpdate(uid, currDetails, 1002);
			else
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_AB, "Empty details for user which is not in AB: " + uid);
		}
	}

	private final void queueUpdate(final YimUserUid uid, final UserDetails details, final int command)
	{
		YimEventTask task = new YimEventTask() {
			@Override
			public void run()
			{
				sendUpdate(uid, details, command);
			}

			@Override
			public String getId()
			{
				return super.toString() + String.valueOf(this.hashCode());
			}
		};
		this.listener.onEvent(task);
	}

	private final void sendUpdate(YimUserUid uid, UserDetails changes, int command)
	{
		if (false == enabled)
			return;

		validateCookies();
		try {
			if (debugLog)
				EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_AB, "Request update " + uid + ", command=" + command + " details:\n" + changes);
			byte[] request = AddressBookXml.buildRequest(this.factory.getUid(), uid, command, changes);
			URL url = this.connection.getUrl("EIMYimUrlABSet");
			String response = this.session.getHttpClient().post(url, this.cookies, request);
			// The reply is parsed with skipOwnerDetails false and only uid's entry is used;
			// updateEntry delivers it only if the store already holds details for uid.
			UserDetails newDetails = AddressBookXml.parse(this.factory, response, false).getDetails(uid);
			if (null != newDetails)
				updateEntry(uid, newDetails);
			else
				EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_AB, "No details in response AB for " + uid + ": " + response);

		} catch (Exception e) {
			EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_EVENT, e);
		}
	}

	void logSkippedUpdate(User uid, String details) throws IllegalArgumentException
	{
		if (debugLog)
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_AB, "Skip details update " + uid + ": " + details);
	}

	/**
	 * Send the owner's details to the given user.
	 */
	void sendOwnerDetails(User uid)
	{
		YimUserUid ownerUid = this.factory.getUid();
		// The owner cannot be the recipient; that case throws instead of returning quietly.
		if (true == uid.equals(ownerUid))
			throw new IllegalArgumentException("Receive requests details for owner: " + uid);
		// getDetails returns null when the feature is off, the book is not loaded, or the owner is
		// missing from the store, and in each of those cases nothing is sent.
		UserDetails details = getDetails(ownerUid);
		if (null == details)
			return;
		try {
			String xml = AddressBookXml.toXml(ownerUid, details);
			OutgoingPacket sent = this.handler.createContactDetails(uid, xml);
			this.context.send(sent);
		} catch (ProtocolException2 e) {
			EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_AB, e);
		} catch (IOException e) {
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, "IO error when update owner AB", e);
		}
	}

	void addUser(YimUserUid uid)
	{
		setDetails(uid, new UserDetails(), 1);
	}
}
