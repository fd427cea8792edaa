/*
 * Builds the account from a property file and runs its network traffic through one ProtocolSession
 * at a time. create reads a FilePropertySource, derives the capability set from it with buildCaps
 * and builds the emoticon codec from both before calling the private constructor. connect replaces
 * any existing session with a new one and logs in, and disconnect logs out and drops it. Requests
 * reaching handleEvent, including the NotifyEvents that the session reports back through
 * onContactEvent, are passed to the current session's sendToNetwork, so connect must have run
 * first.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.ProxySelectingConnection;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.AbstractAccount;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.event.NotifyEvent;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.PropertySource;

import java.awt.Dimension;
import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProtocolService extends AbstractAccount implements ContactEventListener {

    /**
     * The state set that buildCaps hands to DefaultCaps as its first argument.
     */
    private static final EnumSet awayStates = EnumSet.of(EIMState.INVISIBLE, new EIMState[] {EIMState.BUSY, EIMState.BRB, EIMState.ONPHONE, EIMState.ATLUNCH, EIMState.FREE_TO_CHAT,
            EIMState.CUSTOM_AWAY, EIMState.NA, EIMState.NOT_AT_DESK, EIMState.NOT_AT_HOME, EIMState.NOT_IN_OFFICE, EIMState.ON_VACATION, EIMState.STEPPED_OUT, EIMState.OCCUPIED, EIMState.DND});

    private static final int[] defaultFlags = { 1, 0 };

    /**
     * Filled once in the static block, and the same map object is passed to every caps instance
     * buildCaps creates.
     */
    private static final Map fieldLimits = new HashMap();

    /**
     * Null until connect runs and set back to null by disconnect; handleEvent relies on it being
     * set.
     */
    private ProtocolSession session = null;

    static {
        fieldLimits.put("StrNameNick", 5);
        fieldLimits.put("StrNameAlias", 12);
        fieldLimits.put("StrNameFull", 5);
        fieldLimits.put("StrAddressHome", 5);
        fieldLimits.put("StrGender", 5);
    }

    /**
     * Creates the Account based on the given basic capabilities
     */
    private ProtocolService(IEIMPropertiesIdent ident, EmoticonHtmlCodec htmlCodec, IEIMCaps systemCaps, PropertySource props) {
        super(ident, MsModelFactory.getInstance(), htmlCodec, systemCaps, props);
    }

    public static ProtocolService create(IEIMPropertiesIdent ident, File file) {
        final FilePropertySource props = new FilePropertySource(file);

        // The caps are built first because the emoticon codec's constructor takes them together
        // with the properties.
        final IEIMCaps initialCaps = buildCaps(props);
        final EmoticonHtmlCodec emoticonHtmlCodec = new EmoticonHtmlCodec(initialCaps, props);

        return new ProtocolService(ident, emoticonHtmlCodec, initialCaps, props);
    }

    /**
     * Creates the caps based on the given protocol properties
     */
    public static IEIMCaps buildCaps(ProtocolProperties p) {

        // The picture dimensions are passed in the order minimum, preferred, maximum.
        final Dimension[] dimensions = { p.getDimension(ProtocolProperties.CAPS_PICT_SIZE_MIN), p.getDimension(ProtocolProperties.CAPS_PICT_SIZE_PREF), p.getDimension(ProtocolProperties.CAPS_PICT_SIZE_MAX),};

        final EIMTypePicture[] type = p.getPictures(ProtocolProperties.CAPS_PICT_LIST_FORMAT);

        // The maximum picture data size and the maximum outgoing text length come from the
        // properties, and the remaining fixed arguments and listed Cap values are the same for
        // every call.
        return new AbstractAccount.DefaultCaps(awayStates, dimensions, type, p.getInt(ProtocolProperties.CAPS_PICT_SIZE_DATA_MAX), p.getInt(ProtocolProperties.CAPS_TEXT_LENGTH_MAX), 0, defaultFlags, fieldLimits,
                IEIMCaps.Cap.UserCopy, IEIMCaps.Cap.UserInMultipleGroup, IEIMCaps.Cap.PermitList, IEIMCaps.Cap.Auth, IEIMCaps.Cap.SetPicture, IEIMCaps.Cap.FTMain, IEIMCaps.Cap.RemoveNonemptyGroup, IEIMCaps.Cap.Conference,
                IEIMCaps.Cap.ConferenceAuth, IEIMCaps.Cap.ConferenceInvite, IEIMCaps.Cap.ConferenceInviteText, IEIMCaps.Cap.ConferenceStoreInvited, IEIMCaps.Cap.ConferenceTitle);

    }

    public void connect(IPropertiesConnection info) throws EIMExceptionNet {
        // On reconnect the old session is logged out first; a failure there is only logged, and a
        // fresh session is built and logged in regardless.
        if (null != session) {
            try {
                disconnect();
            } catch (EIMExceptionNet e) {
                logWarning("Exception on reconnect:", e);
            }
        }
        // The session receives this service as its ContactEventListener, so events it reports
        // arrive at onContactEvent.
        session = new ProtocolSession((ProtocolProperties)props, this, db, getCaps());
        session.login(info, identification);
    }

    /**
     * Without a session there is nothing to log out. Clearing it means the next connect does not
     * log out again.
     */
    public void disconnect() throws EIMExceptionNet {
        if (null != session) {
            session.logout();
            session = null;
        }
    }

    /**
     * Gets the default properties connection info. This is based on the protocol properties.
     */
    public PropertiesConnection getPropertiesConnection() {
        // The default connection target is read from the HOST_MAIN and PORT_MAIN properties.
        final ProxySelectingConnection info = new ProxySelectingConnection(props.getString(ProtocolProperties.HOST_MAIN), props.getInt(ProtocolProperties.PORT_MAIN), null, 0);

        logInfo("Creating default connection props : " + info);

        return info;
    }

    @Override
    public String toString() {
        return "MySpace Service " + DbgEx.toString(this);
    }

    public void handleEvent(RequestBase req) throws EIMExceptionNet {
        // Throws NullPointerException when no session exists, i.e. before connect or after
        // disconnect.
        session.sendToNetwork(req);
    }

    public void onContactEvent(NotifyEvent event) {
        // Notify events coming from the session are sent straight back through the session's
        // outbound queue.
        handleEvent(event);
    }

    @Override
    public OutgoingTransferControl create(ContactEntry contact, Set set) {
        return null;
    }

    private void logInfo(String message) {
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS, message);
    }

    private void logWarning(String message, Throwable t) {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MS, message, t);
    }
}
