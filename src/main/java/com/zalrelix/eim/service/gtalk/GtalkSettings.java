package com.zalrelix.eim.service.gtalk;

import com.zalrelix.eim.service.xmpp.XmppConfig;

/**
 * This interface defines a set of property names for custom GTALK settings to be put into
 * EIMs settings configuration. The defaults values for these settings are defined at
 * {@link GtalkCapabilities}.
 */
public interface GtalkSettings extends XmppConfig {
	
	/**
	 * Key for the server host name; GtalkCapabilities supplies its default value.
	 */
	String HOST_KEY = "EIMGtalkHostMain";
	
	/**
	 * Key for the server port; GtalkCapabilities defaults it to 5222.
	 */
	String PORT_KEY = "EIMGtalkPortMain";
	
	/**
	 * The key constant that can be used to get the associated picture data size
	 * limit.
	 */
	String CAPS_PICT_SIZE_DATA_MAX_KEY = "EIMGtalkCapsPictSizeDataMax";

	/**
	 * The key constant that can be used to get the picture maximum size.
	 */
	String CAPS_PICT_SIZE_MAX_KEY = "EIMGtalkCapsPictSizeMax";

	/**
	 * The key constant that can be used to get the picture minimum size.
	 */
	String CAPS_PICT_SIZE_MIN_KEY = "EIMGtalkCapsPictSizeMin";

	/**
	 * Key for the accepted picture formats, stored as an EIMTypePicture array rather than a single
	 * value.
	 */
	String CAPS_PICT_LIST_FORMAT_KEY = "EIMGtalkCapsPictListFormat";

	/**
	 * The key constant that can be used to get the maximum size for a text
	 * message.
	 */
	String CAPS_TEXT_LENGTH_MAX_KEY = "EIMGtalkCapsTextLengthMax";

	/**
	 * The key constant that can be used to get the maximum number of files,
	 * which user can send/receive simultaneously.
	 */
	String FILE_TRANSFER_MAX_KEY = "EIMGtalkFileTransferMax";
	
	/**
	 * The key constant that explains which URL can be used to create new GTALK account.
	 */
	String ACCOUNT_CREATE_URL_KEY = "EIMGalkUrlAccountCreate";
	
	/**
	 * The key constant that explains which user agent should be set up for HTTP requests
	 * to create new GTALK account.
	 */
	String ACCOUNT_CREATE_USER_AGENT_KEY = "EIMGalkHttpUserAgentAccountCreate";

}
