/*
 * Registers itself on the client's session for mailbox results and new-mail notifications, then
 * sends a first mail query at once. Each mailbox result with a non-zero total becomes one
 * EmailInEvent passed to the client. Each notification is acknowledged and followed by a new
 * query. The highest thread uid and the last result time persist between packets and go out with
 * every follow-up query, so every query after the first depends on what earlier results recorded.
 */
package com.zalrelix.eim.service.gtalk;

import com.zalrelix.eim.email.EIMEmailInfo;
import com.zalrelix.eim.model.event.EmailInEvent;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.connection.PacketListener;
import com.zalrelix.eim.service.xmpp.connection.filter.OrFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.MailQuery;
import com.zalrelix.eim.service.xmpp.connection.packet.MailboxResult;
import com.zalrelix.eim.service.xmpp.connection.packet.NewMailNotification;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens on one XMPP connection for mailbox results and new-mail notifications, and turns mailbox
 * results into EmailInEvents.
 */
public class GtalkEmailHandler implements PacketListener {

	/**
	 * Largest thread uid seen in any non-empty mailbox result; it starts at 0 and only grows.
	 */
	private long highestUid = 0;
	/**
	 * Result time of the last non-empty mailbox result; it stays 0 until one arrives, and
	 * follow-up queries send it as a decimal string.
	 */
	private long resultTime;
	
	XmppClient connection;
	
	public GtalkEmailHandler(XmppClient connection) {
		this.connection = connection;
		register();
	}
	
	private void register() {
		PacketTypeFilter gmailQueryInd = new PacketTypeFilter(MailboxResult.class);
		PacketTypeFilter gmailInd = new PacketTypeFilter(NewMailNotification.class);
		OrFilter filter = new OrFilter(gmailQueryInd, gmailInd);
		// The listener is added before the first query goes out, so the reply to that query
		// reaches onPacket.
		connection.getSession().addPacketListener(this, filter);
		
		// The first query carries only the session's JID and username, with no time or uid, unlike
		// the follow-up query sent after a notification.
		MailQuery checkMail = new MailQuery(connection.getSession().getJid(), connection.getSession().getUsername());
		connection.getSession().sendPacket(checkMail);
	}
	
	private void handleMailbox(MailboxResult gmail) {
		// An empty mailbox raises no event and leaves resultTime and highestUid as they were.
		if (gmail.getTotalCount() > 0) {
			List<EIMEmailInfo> emails = new LinkedList<EIMEmailInfo>();
			resultTime = gmail.getResultTime();
			Iterator<MailboxResult.MailThread> it = gmail.getThreads();
			while (it.hasNext()) {
				MailboxResult.MailThread thread = it.next();
				if (thread.getUid() > highestUid) {
					highestUid = thread.getUid();
				}
				Iterator<MailboxResult.MailThread.Sender> it2 = thread.getSenders();
				// A thread with no sender still raises highestUid but adds no email.
				if (it2.hasNext()) {
					// Use the first sender
					MailboxResult.MailThread.Sender sender = it2.next();
					// Type 1 marks emails from an incoming result and 2 marks all others.
					int type = (gmail.isIncoming()) ? 1 : 2;
					emails.add(new EIMEmailInfo(sender.getAddress(), sender.getName(), thread.getSubject(), null, type));
				}
			}
			EmailInEvent evt;
			if (gmail.isIncoming()) {
				// For incoming results the first count is the number of threads that have a
				// sender: 3 threads, one without a sender, give 2. Otherwise it is -1. The long
				// total is cast to int.
				evt = new EmailInEvent(emails.size(), (int) gmail.getTotalCount(), emails);
			} else {
				evt = new EmailInEvent(-1, (int) gmail.getTotalCount(), emails);
			}
			connection.handleEvent(evt);
		}
		
	}
	
	@Override
	public void onPacket(Packet packet) {
		// A notification is acknowledged with an empty RESULT reply that swaps to and from and
		// reuses its packet id. A follow-up query then carries resultTime and highestUid.
		if (packet instanceof NewMailNotification) {
			Query reply = new Query() {

				@Override
				public String getChildXml() {
					
					return null;
				}
				
			};
			reply.setTo(packet.getFrom());
			reply.setFrom(packet.getTo());
			reply.setPacketId(packet.getPacketId());
			reply.setType(Query.Type.RESULT);
			connection.getSession().sendPacket(reply);
			
			MailQuery gmailQuery = new MailQuery(connection.getSession().getJid(), connection.getSession().getUsername(), null, Long.toString(resultTime), Long.toString(highestUid));
			connection.getSession().sendPacket(gmailQuery);
		} else if (packet instanceof MailboxResult) {
			handleMailbox((MailboxResult)packet);
		}
	}

}
