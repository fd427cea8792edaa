package com.zalrelix.eim.service.buddy;

import com.zalrelix.eim.util.PropertySource;

/**
 * Property names for this protocol, read through PropertySource. The values are keys, not
 * settings. HOST_MAIN is read as a string, PORT_MAIN and the data and length limits as ints,
 * picture sizes as Dimensions, and MAIL_CHECK_INTERVAL_MIN as seconds.
 */
public interface ProtocolProperties extends PropertySource {

    /** The client version. */
    String CLIENT_VERSION = "EIMMsClientVersion";

    /** The client auth algorithm identifier. */
    String CLIENT_AUTH_ALG = "EIMMsClientAuthAlg";

    /** The client language id. */
    String CLIENT_LANG_ID = "EIMMsClientLangID";

    /** The client language name. */
    String CLIENT_LANG_NAME = "EIMMsClientLangName";

    /** The main hostname. */
    String HOST_MAIN = "EIMMsHostMain";

    /** The main port. */
    String PORT_MAIN = "EIMMsPortMain";

    /** Minimal picture size. */
    String CAPS_PICT_SIZE_MIN = "EIMMsCapsPictSizeMin";

    /** Maximal picture size. */
    String CAPS_PICT_SIZE_MAX = "EIMMsCapsPictSizeMax";

    /** Preferred picture size. */
    String CAPS_PICT_SIZE_PREF = "EIMMsCapsPictSizePref";

    /** Picture formats. */
    String CAPS_PICT_LIST_FORMAT = "EIMMsCapsPictListFormat";

    /** Maximal picture data size. */
    String CAPS_PICT_SIZE_DATA_MAX = "EIMMsCapsPictSizeDataMax";

    /** Maximal length of outgoing message. */
    String CAPS_TEXT_LENGTH_MAX = "EIMMsCapsTextLengthMax";

    /** Default foreground color of the text. */
    String TEXT_COLOR_FORE_DEF = "EIMMsTextColorForeDef";

    /** Default background color of the text. */
    String TEXT_COLOR_BACK_DEF = "EIMMsTextColorBackDef";

    /** Default font family of the text. */
    String TEXT_FONT_FAMILY_DEF = "EIMMsTextFontFamilyDef";

    /** Default font size of the text. */
    String TEXT_FONT_SIZE_DEF = "EIMMsTextFontSizeDef";

    /** Mail check interval minimum. */
    String MAIL_CHECK_INTERVAL_MIN = "EIMMsMailCheckIntervalMin";

    /** Url for creating an account. */
    String URL_ACCOUNT_CREATE = "EIMMsUrlAccountCreate";
}
