package com.zalrelix.eim.model;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.model.event.NotifyEvent;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.PropertySource;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of every protocol service. Holds the login identity, the id factory, the message codec,
 * the caps and the settings of the service, and hands the notifications of the server to the
 * observers of the session (the client).
 * <p>
 * A service reports through {@link #handleEvent(NotifyEvent)}, a completed login through
 * {@link #notifyStateChanged()} and a closed session or failed login through
 * {@link #notifyFailure(int, Throwable)}.
 */
public abstract class AbstractAccount implements ModelSession {

    /** Login identity of the owner. */
    protected final IEIMPropertiesIdent identification;

    /** Settings of the service. */
    protected final PropertySource props;

    /** Contact store of the client, set through {@link #onContactEvent(ContactStore)}. */
    protected ContactStore db;

    private final IdFactory factory;
    private final MessageCodec codec;
    private final IEIMCaps caps;
    private final ObserverRegistry observers = new ObserverRegistry();

    /**
     * A null codec is replaced by a {@link TextMessageConverter} for the caps.
     */
    protected AbstractAccount(IEIMPropertiesIdent identification, IdFactory factory, MessageCodec codec,
                              IEIMCaps caps, PropertySource props) {
        if (null == identification) {
            throw new NullPointerException("identification");
        }
        if (null == factory) {
            throw new NullPointerException("factory");
        }
        if (null == caps) {
            throw new NullPointerException("caps");
        }
        this.identification = identification;
        this.factory = factory;
        this.codec = (null != codec) ? codec : new TextMessageConverter(caps);
        this.caps = caps;
        this.props = props;
    }

    public void addListener(ModelObserver observer) {
        observers.register(observer);
    }

    public void removeListener(ModelObserver observer) {
        observers.unregister(observer);
    }

    public IdFactory getFactory() {
        return factory;
    }

    public MessageCodec getSettings() {
        return codec;
    }

    public IEIMCaps getCaps() {
        return caps;
    }

    public void onContactEvent(ContactStore store) {
        this.db = store;
    }

    /**
     * Hands a notification to every observer. An exception thrown by an observer is logged and
     * the other observers still get the event.
     */
    public void handleEvent(NotifyEvent event) {
        if (null == event) {
            throw new NullPointerException("event");
        }
        observers.fire(event);
    }

    /**
     * The login has completed.
     */
    public void notifyStateChanged() {
        handleEvent(new ClosedOrLogin(ClosedOrLogin.STATE_LOGIN, ClosedOrLogin.REASON_LOGIN_OK));
    }

    /**
     * The session was closed or the login failed.
     *
     * @param reason one of the closed or login error reasons of {@link ClosedOrLogin}
     * @param cause the error that closed the session, or null
     */
    public void notifyFailure(int reason, Throwable cause) {
        handleEvent(new ClosedOrLogin(ClosedOrLogin.STATE_CLOSED, reason, cause));
    }

    private static final class ObserverRegistry extends ListenerRegistry {
        void fire(final NotifyEvent event) {
            notifyListeners(new ListenerAction() {
                public void invoke(Object listener) {
                    ((ModelObserver) listener).onContactListChanged(event);
                }
            });
        }
    }

    /**
     * Caps of a service. The given caps and permit modes are the ones the service does NOT
     * support; every other cap and mode is supported.
     */
    public static class DefaultCaps implements IEIMCaps {

        /** States every service has, besides the extra ones it names. */
        private static final Set BASIC_STATES = EnumSet.of(EIMState.OFFLINE, EIMState.ONLINE, EIMState.AWAY);

        private final Set states;
        private final Dimension[] pictureSizes;
        private final Set pictureFormats;
        private final int maxPictureDataSize;
        private final int lengthTextMax;
        private final int numFTFilesMax;
        private final Set unsupportedPermitModes = new HashSet();
        private final Map propKeys;
        private final Set unsupportedCaps = EnumSet.noneOf(Cap.class);

        /**
         * @param extraStates states the service offers besides offline, online and away
         * @param pictureSizes min, preferred and max picture size
         * @param pictureFormats picture formats the service takes, most preferred first
         * @param maxPictureDataSize max. size of picture data
         * @param lengthTextMax max. length of a text message, 0 or less for no limit
         * @param numFTFilesMax max. files in one transfer, below 0 for no limit
         * @param unsupportedPermitModes permit modes the service does not support, may be null
         * @param propKeys property key to a mask of <code>ACTION_PROP_xxx</code> flags, may be null
         * @param unsupportedCaps caps the service does not support
         */
        public DefaultCaps(Set extraStates, Dimension[] pictureSizes, EIMTypePicture[] pictureFormats,
                           int maxPictureDataSize, int lengthTextMax, int numFTFilesMax,
                           int[] unsupportedPermitModes, Map propKeys, Cap... unsupportedCaps) {
            this.states = new HashSet(BASIC_STATES);
            if (null != extraStates) {
                this.states.addAll(extraStates);
            }
            this.pictureSizes = (null != pictureSizes) ? pictureSizes.clone() : new Dimension[3];
            this.pictureFormats = (null != pictureFormats)
                ? Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(pictureFormats)))
                : Collections.EMPTY_SET;
            this.maxPictureDataSize = maxPictureDataSize;
            this.lengthTextMax = lengthTextMax;
            this.numFTFilesMax = numFTFilesMax;
            if (null != unsupportedPermitModes) {
                for (int i = 0; i < unsupportedPermitModes.length; i++) {
                    this.unsupportedPermitModes.add(Integer.valueOf(unsupportedPermitModes[i]));
                }
            }
            this.propKeys = (null != propKeys) ? new HashMap(propKeys) : new HashMap();
            if (null != unsupportedCaps) {
                this.unsupportedCaps.addAll(Arrays.asList(unsupportedCaps));
            }
        }

        public boolean isSupported(Cap capability) throws NullPointerException {
            if (null == capability) {
                throw new NullPointerException("capability");
            }
            return false == unsupportedCaps.contains(capability);
        }

        public boolean isSupportedStatus(int userState) throws IllegalArgumentException {
            return states.contains(EIMState.fromMainStatus(userState));
        }

        public Dimension getPictureSize(int sizeType) throws IllegalArgumentException {
            if (sizeType < TYPE_SIZE_MIN || sizeType > TYPE_SIZE_MAX) {
                throw new IllegalArgumentException("sizeType: " + sizeType);
            }
            return pictureSizes[sizeType - TYPE_SIZE_MIN];
        }

        public Set getSupportedPictureFormat() {
            return pictureFormats;
        }

        public boolean isSupportedPictureFormat(EIMTypePicture format) throws NullPointerException {
            if (null == format) {
                throw new NullPointerException("format");
            }
            return pictureFormats.contains(format);
        }

        public int getMaxPictureDataSize() {
            return maxPictureDataSize;
        }

        public int getLengthTextMax() {
            return lengthTextMax;
        }

        public int getNumFTFilesMax() {
            return numFTFilesMax;
        }

        public boolean isSupportedPermitMode(int listType) {
            return false == unsupportedPermitModes.contains(Integer.valueOf(listType));
        }

        public Set getSupportedPropKey(int action) throws IllegalArgumentException {
            checkAction(action);
            Set keys = new HashSet();
            for (Iterator i = propKeys.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (0 != (((Number) entry.getValue()).intValue() & action)) {
                    keys.add(entry.getKey());
                }
            }
            return keys;
        }

        public boolean isSupportedPropKey(int action, String key) throws IllegalArgumentException, NullPointerException {
            checkAction(action);
            if (null == key) {
                throw new NullPointerException("key");
            }
            Number mask = (Number) propKeys.get(key);
            return null != mask && 0 != (mask.intValue() & action);
        }

        private static void checkAction(int action) {
            switch (action) {
                case ACTION_PROP_OWNER_GET:
                case ACTION_PROP_OWNER_SET:
                case ACTION_PROP_CONTACT_GET:
                case ACTION_PROP_CONTACT_SET:
                    return;
                default:
                    throw new IllegalArgumentException("action: " + action);
            }
        }

        @Override
        public String toString() {
            return "Caps: unsupported=" + unsupportedCaps + ", unsupported permit modes=" + unsupportedPermitModes;
        }
    }
}
