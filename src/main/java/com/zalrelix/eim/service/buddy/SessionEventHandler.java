/*
 * Translates client request events into packets built by the PacketFactory and sent through the
 * ProtocolSession. For several kinds it then republishes a matching result event via
 * session.sendMessage, so listeners see the change. dispatch picks a handler by event type, and
 * each handler sends its packets in a fixed order before any report. Contact additions are not
 * finished here: the event is registered under the request packet's rid. Unsupported kinds either
 * log or throw UnsupportedOperationException.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.event.GroupAddEvent;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.MessageSentEvent;
import com.zalrelix.eim.model.event.OwnerStatusEvent;
import com.zalrelix.eim.model.event.PermitMode;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.PictureEvent;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.RequestEvent;
import com.zalrelix.eim.model.event.StatusDetails;
import com.zalrelix.eim.model.event.StatusEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserChecksumEvent;
import com.zalrelix.eim.model.event.UserDetailsEvent;
import com.zalrelix.eim.model.event.UserMove;
import com.zalrelix.eim.model.event.UserMoved;
import com.zalrelix.eim.model.event.UserOperation;
import com.zalrelix.eim.model.event.UserRef;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.model.event.UserTo;
import com.zalrelix.eim.service.protocol.CommandPacket;
import com.zalrelix.eim.service.protocol.Packet;
import com.zalrelix.eim.service.protocol.PacketFactory;
import com.zalrelix.eim.util.bytes.NumberUtil;

/**
 * Turns request events of the client into packets for the server.
 */
public class SessionEventHandler {

	private ProtocolSession session;

	private PacketFactory sink;

	SessionEventHandler(ProtocolSession session, PacketFactory sink) {
		this.session = session;
		this.sink = sink;
	}

	/**
	 * The instanceof chain is tried top-down and the first match wins, so an event that is an
	 * instance of several listed types goes to the earliest branch. Unmatched types only log a
	 * warning. RequestEvent and ConferenceRequest throw UnsupportedOperationException, while
	 * StatusDetails and PictureEvent are logged and dropped.
	 */
	void dispatch(RequestBase event) throws ServiceException {
		if (event instanceof MessageSentEvent) {
			handleContactAdd((MessageSentEvent) event);
		} else if (event instanceof StatusEvent) {
			handleUserInfo((StatusEvent) event);
		} else if (event instanceof StatusDetails) {
			EIMLogger.getLogger().traceInfo(Loc.MS,
					"MySpace does not support setting owner details");
		} else if (event instanceof UserDetailsEvent) {
			handleAddContact((UserDetailsEvent) event);
		} else if (event instanceof UserRef) {
			handleOwnerContact((UserRef) event);
		} else if (event instanceof UserTo) {
			handleSubscription((UserTo) event);
		} else if (event instanceof RequestEvent) {
			throw new UnsupportedOperationException(
					"MySpace does not support authorization");
		} else if (event instanceof UserChecksumEvent) {
			handleIgnore((UserChecksumEvent) event);
		} else if (event instanceof PictureEvent) {
			EIMLogger.getLogger().traceInfo(Loc.MS,
					"MySpace does not support setting owner avatar");
		} else if (event instanceof PermitMode) {
			handlePresenceMode((PermitMode) event);
		} else if (event instanceof GroupAddEvent) {
			handleGroupAdd((GroupAddEvent) event);
		} else if (event instanceof GroupRemoveEvent) {
			handleGroupDelete((GroupRemoveEvent) event);
		} else if (event instanceof GroupRenameEvent) {
			handleGroupRename((GroupRenameEvent) event);
		} else if (event instanceof UserAdd) {
			handleContactChange((UserAdd) event);
		} else if (event instanceof UserMove) {
			handleContactMove((UserMove) event);
		} else if (event instanceof UserRemoveEvent) {
			handleContactRemove((UserRemoveEvent) event);
		} else if (event instanceof ConferenceRequest) {
			handleUnsupported((ConferenceRequest) event);
		} else {
			EIMLogger.getLogger().traceWarn(Loc.MS,
					"Not implemented handling event " + event.getClass());
		}
	}

	/**
	 * Sends the body text as an instant message to the recipient's id; no result event is
	 * published.
	 */
	private void handleContactAdd(MessageSentEvent ev) throws ServiceException {
		User to = ev.getUserTo();
		Packet npPacket = sink.createInstantMessage(to.getId(), ev.getBody()
				.getText());
		session.sendPacket(npPacket);
	}

	/**
	 * Two packets go out in order: first the mapped state, then the status text, which is null
	 * when the status has no message. The OwnerStatusEvent is published only after both sends
	 * return.
	 */
	private void handleUserInfo(StatusEvent ev) throws ServiceException {
		Message message = ev.getStatus().getMessage();

		Packet setStatusPacket = sink.createSetStatus(toServerState(ev
				.getStatus().getState()));
		session.sendPacket(setStatusPacket);
		Packet setStatusTextPacket = sink
				.createSetStatusText(message != null ? message.getText() : null);
		session.sendPacket(setStatusTextPacket);

		// make our changes public for listeners of owner's events
		OwnerStatusEvent oe = new OwnerStatusEvent(ev.getStatus());
		session.sendMessage(oe);
	}

	private void handleAddContact(UserDetailsEvent ev) throws ServiceException {
		User user = ev.getUser();
		// Uses the first group the contact store returns for the user; a user with no group makes
		// next() throw NoSuchElementException.
		Group to = (Group) session.getContactStore().getGroupsOf(user).iterator().next();
		String alias = ev.getDetails().getAlias();
		// A null alias is sent as an empty string, but UserDetails.alias still receives the null.
		Packet packet = sink.createUpdateContact(user.getId(), to.getId(),
				alias != null ? alias : "", -1);
		session.sendPacket(packet);

		// make our changes public for listeners of owner's events
		UserOperation oe = new UserOperation(ev.getUser(), com.zalrelix.eim.model.UserDetails.alias(alias), 2);
		session.sendMessage(oe);
	}

	private void handleOwnerContact(UserRef ev) throws ServiceException {
		User user = ev.getUser();
		// For the own contact, the session's user name is sent with true; for any other user, its
		// id is sent with false.
		boolean isOwner = session.getContactStore().getOwnContact().equals(user);
		Packet downRightPacket = sink.createSetUserPermission(
				isOwner ? session.getUserName() : user.getId(), isOwner);
		session.sendPacket(downRightPacket);
	}

	private void handleSubscription(UserTo ev) throws ServiceException {
		Packet preparedPacket = null;
		// Type 1 starts and type 2 stops the typing notice, and type 3 sends a zap; any other type
		// leaves the packet null, so nothing is sent.
		switch (ev.getType()) {
		case 1:
			preparedPacket = sink.createTypingNotice(ev.getUser().getId(), true);
			break;
		case 2:
			preparedPacket = sink.createTypingNotice(ev.getUser().getId(),
					false);
			break;
		case 3:
			preparedPacket = sink.createZapMessage(ev.getUser().getId());
			break;
		default:
			break;
		}

		if (preparedPacket != null) {
			session.sendPacket(preparedPacket);
		}
	}

	private void handleIgnore(UserChecksumEvent ev) {
		// Hands the user id and checksum to getCapsTracker().downloadPicture; no packet is sent
		// here.
		session.getCapsTracker().downloadPicture(ev.getUser().getId(), ev.getChecksum());
	}

	private void handlePresenceMode(PermitMode ev) throws ServiceException {
		int mask = 0;
		int pmode = ev.getPermitMode();
		// Modes 0 and 2 give mask 1, and every other mode gives 0; e.g. mode 1 calls setPrivacy(0,
		// 0, true), while mode 2 calls setPrivacy(1, 1, true).
		if (pmode == 2 || pmode == 0) {
			mask = 1;
		}

		session.setPrivacy(mask, mask, true);

		// make our changes public for listeners of owner's events
		PermitModeEvent pe = new PermitModeEvent(ev.getPermitMode());
		session.sendMessage(pe);
	}

	private void handleGroupAdd(GroupAddEvent ev) throws ServiceException {
		Group group = ev.getGroup().getUid();
		// Non-MySpaceGroup groups throw IllegalArgumentException before any packet is built. The
		// create packet uses the group's getId, not the server id from getGroupId.
		if (!(group instanceof MySpaceGroup)) {
			throw new IllegalArgumentException("Group is not a MySpace group");
		}

		Packet downRightPacket = sink.createCreateGroup(group.getId());
		session.sendPacket(downRightPacket);
	}

	private void handleGroupDelete(GroupRemoveEvent ev) throws ServiceException {
		Group group = ev.getGroup().getUid();
		if (!(group instanceof MySpaceGroup)) {
			throw new IllegalArgumentException("Group is not a MySpace group");
		}

		// Deletion names the group by the server id held in MySpaceGroup.
		Packet downRightPacket = sink.createDeleteGroup(((MySpaceGroup) group)
				.getGroupId());
		session.sendPacket(downRightPacket);
	}

	private void handleGroupRename(GroupRenameEvent ev) throws ServiceException {
		Group group = ev.getGroup().getUid();
		Group groupNew = ev.getGroupNew().getUid();

		if (!(group instanceof MySpaceGroup)) {
			throw new IllegalArgumentException("Group is not a MySpace group");
		}

		if (!(groupNew instanceof MySpaceGroup)) {
			throw new IllegalArgumentException("GroupNew is not a MySpace group");
		}

		// Both groups must be MySpaceGroup. The old group is named by its server id and the new
		// one by getId.
		Packet packet = sink.createRenameGroup(
				((MySpaceGroup) group).getGroupId(), groupNew.getId());
		session.sendPacket(packet);
	}

	private void handleContactChange(UserAdd ev) throws ServiceException {
		UidList list = ev.getList();
		User user = ev.getUser().getUid();

		String userName = user.getId();
		// Only contacts already in the MAIN list take this branch, and there only a move to DENY
		// acts. A known contact added to any other list sends and reports nothing.
		if (session.getContactStore().hasContactOfType(user, UidList.MAIN)) {
			// A known contact is moved to the block list
			if (list == UidList.DENY) {
				// Looked up before any packet is sent; it feeds both the contact update and the
				// removal report, and a contact with no group throws NoSuchElementException.
				Group fromGroup = (Group) session.getContactStore().getGroupsOf(user).iterator().next();
				// The buddy is deleted, then blocked, then its contact record is updated with the
				// old group and 2. Only after these sends are the MAIN removal and the DENY
				// addition under the default group name reported.
				Packet deleteBuddyPacket = sink.createDeleteBuddy(userName);
				session.sendPacket(deleteBuddyPacket);
				Packet blockPacket = sink.createBlockBuddy(userName);
				session.sendPacket(blockPacket);

				Packet sbPacket = sink.createUpdateContact(userName,
						fromGroup.getId(), null, 2);
				session.sendPacket(sbPacket);

				// Report delete event
				UserRemovedEvent removeEvent = new UserRemovedEvent(
						UidList.MAIN, user, fromGroup);
				session.sendMessage(removeEvent);

				// Report add event
				UserAdded adev = new UserAdded(UidList.DENY, ev
						.getUser(), MsModelFactory.getInstance().getDefaultGroupName());
				session.sendMessage(adev);
			}
		} else {
			// This contact should be added
			Packet downRightPacket;

			// A numeric name other than the own account's gets a permission request, and anything
			// else gets a user search. For example, "12345" leads to a permission request, while
			// "alice" or the own numeric id leads to a search. Both factory results are cast to
			// CommandPacket to read the rid.
			if (NumberUtil.isInteger(userName)
					&& !session.getUserName().equals(userName)) {
				downRightPacket = sink.createSetUserPermission(userName, false);
				// The event is registered under the packet's rid before the packet is sent; no
				// result event is published in this branch.
				session.registerRequest(
						((CommandPacket) downRightPacket).getRid(), ev);
			} else {
				downRightPacket = sink.createFindUser(userName);
				session.registerRequest(
						((CommandPacket) downRightPacket).getRid(), ev);
			}

			session.sendPacket(downRightPacket);
		}
	}

	private void handleContactMove(UserMove ev) throws ServiceException {
		// Sends the target group's id with a null alias and -1, then reports the move out of MAIN
		// with both the old and the new group.
		Packet downRightPacket = sink.createUpdateContact(ev.getUser().getId(), ev
				.getGroupTo().getId(), null, -1);
		session.sendPacket(downRightPacket);
		// Report move event
		UserMoved moveEvent = new UserMoved(UidList.MAIN, ev.getUser()
				.getUid(), ev.getGroup().getUid(), ev.getGroupTo().getUid());
		session.sendMessage(moveEvent);
	}

	private void handleContactRemove(UserRemoveEvent ev) throws ServiceException {
		UidList list = ev.getList();
		String userName = ev.getUser().getUid().getId();
		// A server-side delete goes out only for the MAIN list; the add-contact and set-buddy-list
		// packets and the removal report follow for every list.
		if (list == UidList.MAIN) {
			// delete contact from server
			Packet downRightPacket = sink.createDeleteBuddy(userName);
			session.sendPacket(downRightPacket);
		}

		Packet npPacket = sink.createAddContact(userName);
		session.sendPacket(npPacket);

		Packet sgPacket = sink.createSetBuddyList(userName);
		session.sendPacket(sgPacket);

		// Report remove event
		UserRemovedEvent removeEvent = new UserRemovedEvent(list,
				ev.getUser().getUid(), ev.getGroup().getUid());
		session.sendMessage(removeEvent);
	}

	private void handleUnsupported(ConferenceRequest ev) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * ONLINE and FREE_TO_CHAT map to 1, IDLE to 2, INVISIBLE and OFFLINE to 0, and every listed
	 * away-like state to 5; e.g. DND gives 5. Any state not listed throws
	 * IllegalArgumentException.
	 */
	private int toServerState(EIMState status) {
		int mode;

		switch (status) {
		case ONLINE:
			mode = 1;
			break;
		case FREE_TO_CHAT:
			mode = 1;
			break;
		case AWAY:
		case CUSTOM_AWAY:
		case NA:
		case NOT_AT_DESK:
		case NOT_AT_HOME:
		case NOT_IN_OFFICE:
		case ON_VACATION:
		case STEPPED_OUT:
		case BRB:
		case BUSY:
		case OCCUPIED:
		case DND:
		case ONPHONE:
		case ATLUNCH:
			mode = 5;
			break;
		case IDLE:
			mode = 2;
			break;
		case INVISIBLE:
		case OFFLINE:
			mode = 0;
			break;
		default:
			throw new IllegalArgumentException("status");
		}

		return mode;
	}
}
