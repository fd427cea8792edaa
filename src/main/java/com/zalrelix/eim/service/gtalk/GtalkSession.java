package com.zalrelix.eim.service.gtalk;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.AbstractAccount;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.ModelSession;
import com.zalrelix.eim.service.xmpp.ContactListHandler;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.service.xmpp.GTalkPrivacyHandler;
import com.zalrelix.eim.service.xmpp.XmppClient;

import java.awt.Dimension;
import java.io.File;

/**
 * The Google Talk session: an XMPP session on the GTALK settings whose contact-list handler keeps
 * blocked and hidden contacts in the roster (GTalkPrivacyHandler) and watches the mailbox.
 */
public final class GtalkSession extends XmppClient
{
    /**
     * Filled by the first create call and shared by every session afterwards.
     */
    private static IEIMCaps gtalkCaps = null;

    private GtalkSession(IEIMPropertiesIdent ident, IEIMCaps caps, GtalkCapabilities settings)
    {
        super(ident, caps, settings);
    }

    public static ModelSession create(IEIMPropertiesIdent ident, File properties)
    {
        GtalkCapabilities settings = new GtalkCapabilities(properties);
        return new GtalkSession(ident, buildCaps(settings), settings);
    }

    private static synchronized IEIMCaps buildCaps(GtalkCapabilities props)
    {
        if (null == gtalkCaps)
        {
            Dimension pictSizeMax = props.getDimension(GtalkSettings.CAPS_PICT_SIZE_MAX_KEY);
            // The caps named last are those GTalk lacks; its mailbox is supported.
            Dimension dims[] = {props.getDimension(GtalkSettings.CAPS_PICT_SIZE_MIN_KEY), pictSizeMax, pictSizeMax};
            gtalkCaps = new AbstractAccount.DefaultCaps(props.getSupportedFeatures(), dims, props.getPictureTypes(),
                props.getInt(GtalkSettings.CAPS_PICT_SIZE_DATA_MAX_KEY), props.getInt(GtalkSettings.CAPS_TEXT_LENGTH_MAX_KEY),
                props.getInt(GtalkSettings.FILE_TRANSFER_MAX_KEY), props.getSizeLimits(), props.getProperties(),
                IEIMCaps.Cap.UserComplexRemove, IEIMCaps.Cap.GroupEmpty, IEIMCaps.Cap.RemoveNonemptyGroup,
                IEIMCaps.Cap.UserAlwaysInGroup, IEIMCaps.Cap.SingleListManipulation, IEIMCaps.Cap.Nudge,
                IEIMCaps.Cap.PictureChecksum);
        }
        return gtalkCaps;
    }

    @Override
    public PropertiesConnection getPropertiesConnection()
    {
        return new EIMXmppPropertiesConnection(props.getString(GtalkSettings.HOST_KEY),
            props.getInt(GtalkSettings.PORT_KEY), true, true, true);
    }

    @Override
    protected ContactListHandler createStanzaHandler()
    {
        return new GTalkPrivacyHandler(this);
    }

    /**
     * The server is Google Talk from the first roster on.
     */
    @Override
    public boolean isGtalkEnabled()
    {
        return true;
    }
}
