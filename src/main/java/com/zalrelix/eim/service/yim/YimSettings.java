/*
 * Names the configuration keys of the YIM service and adds two typed readers on top of
 * PropertySource. Each constant holds the name of a property to look up, not its value, and is
 * implicitly public, static and final as an interface field. The keys are grouped by protocol and
 * application versions, hosts and service URLs, HTTP options and timeouts, address-book and
 * picture services, HTTP header fields, file transfer, client capability limits, default text
 * styling and client features.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.util.PropertySource;

public interface YimSettings extends PropertySource
	{
	//---- YIM general info
	String  PROTO_VERSION          = "EIMYimVersionProto"        ;
	String  APP_VERSION            = "EIMYimVersionApp"          ;
	String  APP_VERSION_STR        = "EIMYimVersionAppStr"       ;

	//---- YIM communication info
	String  MAIN_HOST              = "EIMYimHostMain"            ;
	/**
	 * The main host and port are kept under separate keys, unlike the services below, which are
	 * addressed by full URLs.
	 */
	String  MAIN_PORT              = "EIMYimPortMain"            ;
	String  AUTH_GET_KEY_URL       = "EIMYimUrlAuthGetKey"       ;
	String  LOGIN2_URL             = "EIMYimUrlLogin2"           ;
	String  HTTP_BIN_URL           = "EIMYimUrlHttpBin"          ;

    String  CAPACITY_HTTP_URL      = "EIMYimUrlCapacityHttp"     ;
    String  CAPACITY_TCP_URL       = "EIMYimUrlCapacityTcp"      ;

    String  PROTO_HTTP_VERSION     = "EIMYimVersionProtoHttp"    ;
    String  HTTP_FOLLOW_REDIRECT   = "EIMYimHttpFollowRedirect"  ;
    /**
     * These keys name the timer, keep-alive and ping timeouts and the transaction delay; their
     * units are set by whatever code reads them.
     */
    String  TIMEOUT_TIMER          = "EIMYimTimeoutTimer"        ;
    String  TIMEOUT_KEEP_ALIVE     = "EIMYimTimeoutKeepAlive"    ;
    String  TIMEOUT_PING           = "EIMYimTimeoutPing"         ;
	String  DELAY_TRANSACTION      = "EIMYimDelayTransaction"    ;

	//---- YIM data services
	String  AB_GET_URL             = "EIMYimUrlABGet"            ;
	String  AB_SET_URL             = "EIMYimUrlABSet"            ;
	String  PICTURE_URL            = "EIMYimUrlPicture"          ;
	String  AVATAR_URL             = "EIMYimUrlAvatar"           ;

	//---- YIM HTTP field
	String  HTTP_USER_AGENT        = "EIMYimHttpUserAgent"       ;
	String  HTTP_REFERER           = "EIMYimHttpReferer"         ;

	//---- YIM File transfer
	String  FT_URL                 = "EIMYimUrlFT"               ;
	String  FT13_RECEIVE_URL       = "EIMYimUrlFT13Receive"      ;
	String  FT13_SEND_URL          = "EIMYimUrlFT13Send"         ;
	String  FT_RELAY_HOST          = "EIMYimHostFTRelay"         ;
	String  FT_SEND_PROTO_VERSION  = "EIMYimFTVerProtoSend"      ;

	//---- YIM client capabilities
	String  PICT_SIZE_MIN          = "EIMYimCapsPictSizeMin"     ;
	String  PICT_SIZE_MAX          = "EIMYimCapsPictSizeMax"     ;
	String  PICT_SIZE_PREF         = "EIMYimCapsPictSizePref"    ;
	String  PICT_LIST_FORMAT       = "EIMYimCapsPictListFormat"  ;
	String  PICT_SIZE_DATA_MAX     = "EIMYimCapsPictSizeDataMax" ;
	String  TEXT_LENGTH_MAX        = "EIMYimCapsTextLengthMax"   ;

	//---- YIM default colours
	String  TEXT_COLOR_FORE_DEF    = "EIMYimTextColorForeDef"    ;
   String  TEXT_FONT_FAMILY_DEF   = "EIMYimTextFontFamilyDef"   ;
	String  TEXT_FONT_SIZE_DEF     = "EIMYimTextFontSizeDef"     ;

	//---- YIM client features
	String  PICT_REENCODE_PREF     = "EIMYimPictReencodePref"    ;
	String  PROXY_TRY_TUNNELING    = "EIMYimProxyTryTunneling"   ;

	/**
	 * Takes a default, the key, and a lower and upper bound, in that order; what happens to a
	 * value outside the bounds is left to the implementing class.
	 */
	long readLong (long defaultData, String id, long from, long to);

	/**
	 * The string stored under id, or null when it is empty.
	 */
	String getOptionalString (String id);
	}
