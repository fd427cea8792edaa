/*
 * Reads the service settings from a properties file through PropertyConfig. Any key missing from
 * the file falls back to the typed defaults built here, and the keys come from ProtocolProperties.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.PropertyConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the MySpace service read from a properties file over typed defaults.
 */
class FilePropertySource extends PropertyConfig implements ProtocolProperties {

    FilePropertySource(File file) {
        super(file, defaults());
    }

    /**
     * A fresh map is built for each instance. Its values are Integers, Strings, Dimensions, Colors
     * and an array of picture types, so each key has its own value type.
     */
    private static Map defaults() {
        Map defaults = new HashMap();
        defaults.put(CLIENT_VERSION, Integer.valueOf(1));
        defaults.put(CLIENT_AUTH_ALG, Integer.valueOf(1));
        defaults.put(CLIENT_LANG_ID, Integer.valueOf(1033));
        defaults.put(CLIENT_LANG_NAME, "ENGLISH");
        defaults.put(HOST_MAIN, "localhost");
        defaults.put(PORT_MAIN, Integer.valueOf(1863));
        // Picture sizes range from a minimum of 32×32 up to a preferred and maximum size of 96×96.
        defaults.put(CAPS_PICT_SIZE_MIN, new Dimension(32, 32));
        defaults.put(CAPS_PICT_SIZE_PREF, new Dimension(96, 96));
        defaults.put(CAPS_PICT_SIZE_MAX, new Dimension(96, 96));
        // The accepted picture formats are listed in this order: JPEG, then PNG, then GIF.
        defaults.put(CAPS_PICT_LIST_FORMAT, new EIMTypePicture[] {EIMTypePicture.JPEG, EIMTypePicture.PNG, EIMTypePicture.GIF});
        defaults.put(CAPS_PICT_SIZE_DATA_MAX, Integer.valueOf(65536));
        defaults.put(CAPS_TEXT_LENGTH_MAX, Integer.valueOf(4096));
        defaults.put(TEXT_COLOR_FORE_DEF, Color.BLACK);
        defaults.put(TEXT_COLOR_BACK_DEF, Color.WHITE);
        defaults.put(TEXT_FONT_FAMILY_DEF, "Times");
        defaults.put(TEXT_FONT_SIZE_DEF, Integer.valueOf(12));
        defaults.put(MAIL_CHECK_INTERVAL_MIN, Integer.valueOf(300));
        return defaults;
    }
}
