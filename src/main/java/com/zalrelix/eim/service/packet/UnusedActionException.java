/*
 * A protocol exception whose message names the service code of an action that is not handled.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;

public final class UnusedActionException extends ProtocolException2 {

	UnusedActionException(ServiceCode action) {
		super("Unused action: " + action);
	}

}
