/*
 * Contact context that receives chat messages, either one at a time or as a collection.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import java.util.Collection;

public interface ChatListener extends ContactContext {
	public void onMessage(String from, String to, String msg);

	public void onMessages(Collection msgs);
}
