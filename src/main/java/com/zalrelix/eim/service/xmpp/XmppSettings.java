package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.PropertyConfig;

import java.awt.Dimension;
import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of an XMPP service read from a properties file over typed defaults. The one-argument
 * constructor gives plain XMPP's defaults; the Google Talk and Facebook settings pass their own.
 */
public class XmppSettings extends PropertyConfig implements XmppConfig
{
    /**
     * Key of the accepted picture formats of plain XMPP.
     */
    private static final String pictListFormat = "EIMXmppCapsPictListFormat";

    public XmppSettings(final File propertiesFile)
    {
        this(propertiesFile, xmppDefaults());
    }

    public XmppSettings(final File propertiesFile, final Map defaults)
    {
        super(propertiesFile, defaults);
    }

    private static Map xmppDefaults()
    {
        Map defaults = new HashMap();
        defaults.put(portMain, Integer.valueOf(5222));
        // Avatars as XEP-0153 recommends them: 32 to 96 pixels, at most 8 KiB.
        defaults.put(capsPictSizeMin, new Dimension(32, 32));
        defaults.put(capsPictSizeMax, new Dimension(96, 96));
        defaults.put(capsPictSizeDataMax, Integer.valueOf(8192));
        defaults.put(pictListFormat, new EIMTypePicture[] {EIMTypePicture.PNG, EIMTypePicture.JPEG, EIMTypePicture.GIF});
        defaults.put(capsTextLengthMax, Integer.valueOf(4096));
        defaults.put(fileTransferMax, Integer.valueOf(10));
        return defaults;
    }

    /**
     * The states besides online and offline that presences can show (see
     * ContactListHandler.mapPresenceState).
     */
    public EnumSet getSupportedFeatures()
    {
        return EnumSet.complementOf(EnumSet.of(EIMState.OFFLINE, EIMState.ONLINE, EIMState.INVISIBLE,
            EIMState.CONNECTING, EIMState.DISCONNECTING));
    }

    public EIMTypePicture[] getPictureTypes()
    {
        return getPictures(pictListFormat);
    }

    /**
     * Permit modes the service lacks: none, privacy lists carry all four.
     */
    public int[] getSizeLimits()
    {
        return new int[0];
    }

    public Map getProperties()
    {
        return Collections.EMPTY_MAP;
    }
}
