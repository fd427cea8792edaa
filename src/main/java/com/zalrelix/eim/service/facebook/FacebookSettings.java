/*
 * Supplies Facebook defaults and fixed feature data on top of XmppSettings. The constructor passes
 * a fresh default map to XmppSettings along with the file. The overrides return static tables
 * filled once in the static block: the selectable states, the size limits and an extra property
 * map.
 */
package com.zalrelix.eim.service.facebook;

import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.service.xmpp.XmppSettings;

import java.awt.Dimension;
import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class FacebookSettings extends XmppSettings
    implements FacebookKeys
{
    private static final EnumSet otherStates;
    protected static final Map defaults;
    private static final int algorithms[];
    /**
     * Stored as the default picture formats; getPictureTypes reads them back through the
     * EIMFbCapsPictListFormat key.
     */
    private static final EIMTypePicture pictureFormats[] = new EIMTypePicture[]
        { 
            EIMTypePicture.PNG, EIMTypePicture.JPEG, EIMTypePicture.GIF, EIMTypePicture.GIF_ANIMATED
        };

    public FacebookSettings(File propertiesFile)
    {
        super(propertiesFile, defaultSettings());
    }

    private static final Map defaultSettings()
    {
        // A new map for each instance, separate from the static defaults field that getProperties
        // returns.
        Map defaults = new HashMap();
        defaults.put("EIMFbPortMain", Integer.valueOf(5222));
		defaults.put("EIMFbHostMain", "chat.facebook.com");
        
        defaults.put("EIMFbCapsPictSizeMin", new Dimension(1, 1));
        defaults.put("EIMFbCapsPictSizeMax", new Dimension(256, 256));
        // The picture data limit 0x200000 equals 2,097,152.
        defaults.put("EIMFbCapsPictSizeDataMax", Integer.valueOf(0x200000));
        defaults.put("EIMFbCapsPictListFormat", pictureFormats);
        defaults.put("EIMFbCapsTextLengthMax", Integer.valueOf(512));
        return defaults;
    }

    /**
     * The states besides online and offline that Facebook chat can show.
     */
    @Override
    public EnumSet getSupportedFeatures()
    {
        // Returns the shared set itself, so a caller that changed it would change it for every
        // instance.
        return otherStates;
    }

    @Override
    public int[] getSizeLimits()
    {
        return algorithms;
    }

    @Override
    public EIMTypePicture[] getPictureTypes()
    {
        return getPictures("EIMFbCapsPictListFormat");
    }

    @Override
    public Map getProperties()
    {
        return defaults;
    }

    static 
    {
        Map properties = new HashMap();
        properties.put("StrNameFull", Integer.valueOf(5));
        defaults = Collections.unmodifiableMap(properties);
        // Every EIMState except ONLINE and OFFLINE.
        otherStates = EnumSet.allOf(EIMState.class);
        otherStates.remove(EIMState.ONLINE);
        otherStates.remove(EIMState.OFFLINE);
        algorithms = (new int[] {
            0, 1, 2
        });
    }
}
