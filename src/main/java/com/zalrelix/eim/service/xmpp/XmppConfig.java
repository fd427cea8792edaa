/*
 * Names the property keys read for XMPP settings: the main port, picture size and data limits, the
 * text length limit and the file transfer cap. It also declares the feature set, picture types,
 * size limits and property map that an XMPP configuration supplies.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.PropertySource;

import java.util.EnumSet;
import java.util.Map;

public interface XmppConfig extends PropertySource
{
    String portMain =
        "EIMXmppPortMain";

    String capsPictSizeMax =
        "EIMXmppCapsPictSizeMax";

    String capsPictSizeMin =
        "EIMXmppCapsPictSizeMin";

    String capsPictSizeDataMax =
        "EIMXmppCapsPictSizeDataMax";

    String capsTextLengthMax =
        "EIMXmppCapsTextLengthMax";

    String fileTransferMax =
        "EIMXmppFileTransferMax";

    public EnumSet getSupportedFeatures();

    public EIMTypePicture[] getPictureTypes();

    public int[] getSizeLimits();

    public Map getProperties();
}
