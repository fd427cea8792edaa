/*
 * Names the property keys for the AIM client version, host and port.
 */
package com.zalrelix.eim.service.oscar;

public interface AimSettings extends OscarConfigKeys {
	String clientVersionInfoKey = "EIMAimClientVersionInfo";
	String hostMainKey = "EIMAimHostMain";
	String portMainKey = "EIMAimPortMain";
}
