package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.PropertyConfig;

import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of an AIM or ICQ account, read from the given file over the defaults of the subclass.
 */
class BaseProperties extends PropertyConfig implements OscarConfigKeys
{
    BaseProperties(File file, Map defaults)
    {
        super(file, defaults);
    }

    /**
     * The defaults both services share, in a new map the subclass adds its own to: buddy icon
     * sizes and formats, the 7 KB icon data limit, the status text length and smiley conversion.
     */
    static Map defaultSettings()
    {
        Map defaults = new HashMap();
        defaults.put(PICT_SIZE_MIN, new Dimension(16, 16));
        defaults.put(PICT_SIZE_PREF, new Dimension(48, 48));
        defaults.put(PICT_SIZE_MAX, new Dimension(64, 64));
        defaults.put(PICT_LIST_FORMAT, new EIMTypePicture[] { EIMTypePicture.GIF, EIMTypePicture.JPEG, EIMTypePicture.BMP });
        defaults.put(PICT_SIZE_DATA_MAX, Integer.valueOf(7 * 1024));
        defaults.put(TEXT_LENGTH_MAX, Integer.valueOf(1024));
        defaults.put(HTML_CONVERT_SMILEYS, Boolean.TRUE);
        return defaults;
    }
}
