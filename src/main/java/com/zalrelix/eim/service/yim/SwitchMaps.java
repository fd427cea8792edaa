/*
 * Builds lookup tables that turn enum constants into small integer codes, one table per enum:
 * event types, message kinds, error types, transfer session states and transfer states. Each table
 * is an int array indexed by a constant's ordinal, and each listed constant gets its 1-based
 * position in its block. Any constant not listed keeps 0. Every assignment has its own try block,
 * so a constant that is absent from the enum at run time leaves its slot at 0 and the remaining
 * entries are still filled. The tables are filled once, when the class is initialised.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.model.filetransfer.TransferState;
import com.zalrelix.eim.service.filetransfer.TransferSession;
import com.zalrelix.eim.service.packet.ErrorType;

class SwitchMaps {

	/**
	 * Sized by the number of constants copyValues returns, so every ordinal is a valid index.
	 * UserAuthAccept gets 1 and Error gets 31, following the order below.
	 */
	static final int[] eventCodes = new int[com.zalrelix.eim.service.packet.EventType.copyValues().length];

	static {
		// NoSuchFieldError is raised when a named constant is missing from the enum at run time;
		// catching it per entry skips only that constant.
		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.UserAuthAccept.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.UserAuthDecline.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.UserAuthRequest.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ConferenceInvite.ordinal()] = 4;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ConferenceInviteOther.ordinal()] = 5;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ConferenceMessage.ordinal()] = 6;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ConferenceLogin.ordinal()] = 7;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ConferenceLogout.ordinal()] = 8;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ConferenceDecline.ordinal()] = 9;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.Login.ordinal()] = 10;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.InitSession.ordinal()] = 11;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.Disconnect.ordinal()] = 12;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.LoginFailed.ordinal()] = 13;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.StateUpdateOwner.ordinal()] = 14;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.DetailsUpdate.ordinal()] = 15;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.StateUpdateUser.ordinal()] = 16;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.Notification.ordinal()] = 17;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.Message.ordinal()] = 18;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ContactList.ordinal()] = 19;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ContactAdd.ordinal()] = 20;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ContactRemove.ordinal()] = 21;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ContactMove.ordinal()] = 22;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.GroupRename.ordinal()] = 23;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.ContactIgnore.ordinal()] = 24;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.PictureOwnerUpdate.ordinal()] = 25;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.PictureUserUpdate.ordinal()] = 26;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.PictureStatusUpdate.ordinal()] = 27;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.PictureChecksum.ordinal()] = 28;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.FTSessionReceive.ordinal()] = 29;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.NewEmail.ordinal()] = 30;
		} catch (final NoSuchFieldError ignored) {}

		try {
			eventCodes[com.zalrelix.eim.service.packet.EventType.Error.ordinal()] = 31;
		} catch (final NoSuchFieldError ignored) {
			;
		}

	}

	/**
	 * Message kinds in the order INSTANCE, BUZZ, GAME, SYSTEM map to 1 to 4; any other MessageType
	 * constant reads as 0.
	 */
	static final int[] messageKindCodes = new int[YimMessage.MessageType.copyValues().length];

	static {
		try {
			messageKindCodes[YimMessage.MessageType.INSTANCE.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {}

		try {
			messageKindCodes[YimMessage.MessageType.BUZZ.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {}

		try {
			messageKindCodes[YimMessage.MessageType.GAME.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {}

		try {
			messageKindCodes[YimMessage.MessageType.SYSTEM.ordinal()] = 4;
		} catch (final NoSuchFieldError ignored) {
			;
		}

	}

	/**
	 * FailedLogin, FailedUploadPicture and General become 1, 2 and 3. Other ErrorType constants
	 * stay 0.
	 */
	static final int[] loginErrorCodes = new int[ErrorType.copyValues().length];

	static {
		try {
			loginErrorCodes[ErrorType.FailedLogin.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {}

		try {
			loginErrorCodes[ErrorType.FailedUploadPicture.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {}

		try {
			loginErrorCodes[ErrorType.General.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {
			;
		}

	}

	/**
	 * Covers eight session states, from Created as 1 to Cancelling as 8. Cancelling is listed
	 * last, so its code is 8 whatever its ordinal is.
	 */
	static final int[] transferStateCodes = new int[TransferSession.SessionState.copyValues().length];

	static {
		try {
			transferStateCodes[TransferSession.SessionState.Created.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {}

		try {
			transferStateCodes[TransferSession.SessionState.Negotiate.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {}

		try {
			transferStateCodes[TransferSession.SessionState.Accepted.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {}

		try {
			transferStateCodes[TransferSession.SessionState.Rejected.ordinal()] = 4;
		} catch (final NoSuchFieldError ignored) {}

		try {
			transferStateCodes[TransferSession.SessionState.Cancelled.ordinal()] = 5;
		} catch (final NoSuchFieldError ignored) {}

		try {
			transferStateCodes[TransferSession.SessionState.Failed.ordinal()] = 6;
		} catch (final NoSuchFieldError ignored) {}

		try {
			transferStateCodes[TransferSession.SessionState.Finished.ordinal()] = 7;
		} catch (final NoSuchFieldError ignored) {}

		try {
			transferStateCodes[TransferSession.SessionState.Cancelling.ordinal()] = 8;
		} catch (final NoSuchFieldError ignored) {
			;
		}

	}

	/**
	 * Sized from values() rather than copyValues. Only InProgress, Failed and Cancelled get codes
	 * 1 to 3; any other TransferState, such as Negotiate, maps to 0.
	 */
	static final int[] transferEventCodes = new int[TransferState.values().length];

	static {
		try {
			transferEventCodes[TransferState.InProgress.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {}

		try {
			transferEventCodes[TransferState.Failed.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {}

		try {
			transferEventCodes[TransferState.Cancelled.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {
			;
		}

	}
}
