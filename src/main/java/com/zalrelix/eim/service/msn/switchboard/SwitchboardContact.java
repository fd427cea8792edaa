package com.zalrelix.eim.service.msn.switchboard;

import com.zalrelix.eim.service.core.switchboard.SwitchboardConnectionInfo;

/**
 * The connection info of the notification session, which the profile message fills in.
 */
public class SwitchboardContact extends SwitchboardConnectionInfo {
}
