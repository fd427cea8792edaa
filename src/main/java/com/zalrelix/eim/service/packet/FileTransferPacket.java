/*
 * Builds the outgoing Y7_FILETRANSFER packets of a file transfer as key/value bodies: createAction
 * sends an action code for an existing transfer id, and createFileList offers a set of files with
 * action 1, a file count and a marked block per file. Both factories write sender (1), recipient
 * (5) and transfer id (265) first, then wrap the body in the private constructor with the cookie
 * as packet id.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.filetransfer.FileInfo;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Iterator;
import java.util.Set;

/**
 * Outgoing file transfer packets.
 */
final class FileTransferPacket extends OutgoingPacket
{
	/**
	 * Written as the value of each of the four block markers 302, 300, 301 and 303.
	 */
	private static final int FILE_LIST_TAG = 268;

	private FileTransferPacket(final long id, final Packet.PairList body)
	{
		super(id, ServiceCode.Y7_FILETRANSFER, PresenceStatus.AVAILABLE, body);
	}

	/**
	 * @param action File transfer action code: 2, 3 or 4.
	 * @param id File transfer ID.
	 */
	static final OutgoingPacket createAction(final long cookie, final int action, final YimUserUid uidFrom, final YimUserUid uidTo, final String id)
	{
		final Packet.PairList body = Packet.newBody(4);

		body.add(1, uidFrom);
		body.add(5, uidTo);
		body.add(265, id);
		// Action 1 is rejected here; it is written only by createFileList.
		switch (action)
		{
			case 2:
			case 3:
			case 4:
				body.add(222, action);
				break;
			default:
				throw new IllegalArgumentException("Unsupported FT action: " + action);
		}

		return new FileTransferPacket(cookie, body);
	}

	/**
	 * @param description Message/description to sent or null, protocol have "14" parameter for that.
	 */
	static final OutgoingPacket createFileList(final long cookie, final YimUserUid uidFrom, final YimUserUid uidTo, final String description,
			final String id, final Set /* FileInfo */files)
	{
		if (files.size() <= 0)
			throw new IllegalArgumentException("List with files is empty");

		final Packet.PairList body = Packet.newBody(6);

		body.add(1, uidFrom);
		body.add(5, uidTo);
		body.add(265, id);
		body.add(222, 1);
		if (null != description)
			body.add(14, description);
		// The count matches the sub-blocks below; for two files the body continues 302, then 300,
		// 27, 28, 301 twice, then 303.
		body.add(266, files.size());

		// File list block: one sub-block per file with its name (27) and size (28)
		body.add(302, FILE_LIST_TAG);
		for (Iterator i = files.iterator(); i.hasNext();)
		{
			final FileInfo file = (FileInfo)i.next();
			final long size = file.getSize();
			// A zero or negative size aborts the whole packet with an exception, even after
			// earlier files were added.
			if (size <= 0)
				throw new IllegalArgumentException("Invalid file size: " + file);
			body.add(300, FILE_LIST_TAG);
			body.add(27, file.getName());
			body.add(28, file.getSize());
			body.add(301, FILE_LIST_TAG);
		}
		body.add(303, FILE_LIST_TAG);

		return new FileTransferPacket(cookie, body);
	}
}
