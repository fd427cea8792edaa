/*
 * Adds to PropertySource the string keys for connection settings: main and HTTP hosts and ports,
 * the HTTP user agent, picture and text capability limits, and account and login URLs. Each
 * constant holds only a key name; the values come from the implementing property source.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.util.PropertySource;

public interface ConnectionSettings extends PropertySource {
    String HOST_MAIN_KEY = "EIMMsnHostMain";
    String PORT_MAIN_KEY = "EIMMsnPortMain";
    String HTTP_HOST_KEY = "EIMMsnHttpHost";
    String HTTP_PORT_KEY = "EIMMsnHttpPort";
    String HTTP_USER_AGENT_KEY = "EIMMsnHttpUserAgent";
    String CAPS_PICT_SIZE_MIN_KEY = "EIMMsnCapsPictSizeMin";
    String CAPS_PICT_SIZE_MAX_KEY = "EIMMsnCapsPictSizeMax";
    String CAPS_PICT_SIZE_PREF_KEY = "EIMMsnCapsPictSizePref";
    String CAPS_PICT_LIST_FORMAT_KEY = "EIMMsnCapsPictListFormat";
    String CAPS_PICT_SIZE_DATA_MAX_KEY = "EIMMsnCapsPictSizeDataMax";
    String CAPS_TEXT_LENGTH_MAX_KEY = "EIMMsnCapsTextLengthMax";
    String URL_ACCOUNT_CREATE_KEY = "EIMMsnUrlAccountCreate";
    /** The Passport login that turns the USR challenge into a ticket. */
    String URL_LOGIN_KEY = "EIMMsnUrlLogin";
}
