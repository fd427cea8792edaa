package com.zalrelix.eim.service.xmpp.listener;

import com.zalrelix.eim.service.xmpp.connection.packet.Query;

/**
 * Receives reset notifications and incoming queries.
 */
public interface ConnectionListener {
	
	/**
	 * Called with no arguments when the connection is reset.
	 */
	void onReset();
	
	void onQuery(Query query);

}
