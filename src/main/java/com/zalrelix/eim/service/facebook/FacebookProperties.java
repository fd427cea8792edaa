/*
 * Builds a Facebook chat session on the shared XMPP client. create loads FacebookSettings from a
 * file, derives the capabilities from those settings and hands both to the XmppClient constructor.
 * getPropertiesConnection later turns the host and port settings into an XMPP connection
 * description.
 */
package com.zalrelix.eim.service.facebook;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.AbstractAccount;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.ModelSession;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.XmppConfig;

import java.awt.Dimension;
import java.io.File;

public final class FacebookProperties extends XmppClient
{
    /**
     * Set by the first buildCaps call and shared afterwards; nothing here resets it.
     */
    private static IEIMCaps facebookCaps = null;

    private FacebookProperties(IEIMPropertiesIdent propertiesIdent, IEIMCaps caps, XmppConfig settings)
    {
        super(propertiesIdent, caps, settings);
    }

    @Override
    public PropertiesConnection getPropertiesConnection()
    {
        // FacebookSettings supplies chat.facebook.com and 5222 as the defaults for these two keys.
        EIMXmppPropertiesConnection connection = new EIMXmppPropertiesConnection(props.getString("EIMFbHostMain"), props
                .getInt("EIMFbPortMain"), false, false, false);
        if(EIMLogger.getLogger().canLogInfo(EIMLogger.Loc.FB_MAIN))
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.FB_MAIN,"Create default connection properties: " + connection);
        return connection;
    }
    
    // The caps are built once and shared by all sessions.
    private static final synchronized IEIMCaps buildCaps(FacebookKeys props)
    {
    	// Synchronized so concurrent create calls build a single instance. Later calls return it
    	// and ignore their own settings, so a second account with different limits still gets the
    	// first account's caps.
    	if (null != facebookCaps)
    		return facebookCaps ;
    	
        Dimension pictSizeMax = props.getDimension("EIMFbCapsPictSizeMax");
        // Three size entries: the minimum, then the maximum twice.
        Dimension dims[] = {
            props.getDimension("EIMFbCapsPictSizeMin"), pictSizeMax, pictSizeMax
        };
        // The final array lists the capabilities switched on for Facebook, including
        // PictureChecksum, which PictureManager.isPictureCached consults.
        facebookCaps = new AbstractAccount.DefaultCaps(props.getSupportedFeatures(), dims, props.getPictureTypes(), props
                .getInt("EIMFbCapsPictSizeDataMax"), props.getInt("EIMFbCapsTextLengthMax"), 0, props.getSizeLimits(), props
                .getProperties(), new IEIMCaps.Cap[] {
            IEIMCaps.Cap.FTMain, IEIMCaps.Cap.Conference, IEIMCaps.Cap.ConferenceAuth, IEIMCaps.Cap.ConferenceInvite, IEIMCaps.Cap.ConferenceInviteText, 
            IEIMCaps.Cap.ConferenceStoreInvited, IEIMCaps.Cap.ConferenceTitle, IEIMCaps.Cap.GroupEmpty, IEIMCaps.Cap.RemoveNonemptyGroup, IEIMCaps.Cap.Nudge, 
            IEIMCaps.Cap.PictureChecksum, IEIMCaps.Cap.UserComplexRemove, IEIMCaps.Cap.UserAlwaysInGroup, IEIMCaps.Cap.SingleListManipulation, IEIMCaps.Cap.GroupAdd, 
            IEIMCaps.Cap.GroupRemove, IEIMCaps.Cap.GroupRename, IEIMCaps.Cap.UserMove, IEIMCaps.Cap.UserAdd, IEIMCaps.Cap.UserRemove, 
            IEIMCaps.Cap.UserCopy, IEIMCaps.Cap.EmailBox, IEIMCaps.Cap.EmailBoxNewNotify, IEIMCaps.Cap.SetPicture, IEIMCaps.Cap.RtfFull, 
            IEIMCaps.Cap.RtfGeneral, IEIMCaps.Cap.RtfColorBack
        });
        return facebookCaps;
    }
    
    public static ModelSession create(IEIMPropertiesIdent propertiesIdent, File properties)
    {
        // Settings are built first because buildCaps reads its limits from them.
        FacebookSettings facebookSettings = new FacebookSettings(properties);
        IEIMCaps caps = buildCaps(facebookSettings);
        return new FacebookProperties(propertiesIdent, caps, facebookSettings);
    }

}
