/*
 * Keeps one picture state per user, fed by incoming picture and checksum events and read by
 * callers asking for picture data or whether a picture is loaded or cached. handlePicture checks
 * data against its checksum and stores it, and onChecksumNotification records a new checksum and
 * drops stale data. clearPictures and getPictureData send the known checksum to the PictureUpdater
 * when a picture is needed, then wait up to requestTimeout before asking again. Each user's state
 * is guarded by its own lock and created on demand through getState, while the shared DataCache is
 * guarded by the manager's monitor and holds raw bytes for when soft references are cleared. The
 * owner's own picture goes out through setOwnerPicture.
 */
package com.zalrelix.eim.model.picture;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.PictureUpdater;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.cache.DataCache;
import com.zalrelix.eim.model.event.PictureSet;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.util.EIMChecksum;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class PictureManager
    implements PictureService
{
    /**
     * Every log flag below is an alias of this one and is read once at class load, so changing the
     * logger level later does not switch picture logging on or off.
     */
    private static final boolean logPicture = EIMLogger.getLogger().canLogInfo(EIMLogger.Loc.PICT);
    private static final boolean logGet = logPicture;
    private static final boolean logAvatar = logPicture;
    private static final boolean logEvent = logPicture;
    private static final boolean logRequest = logPicture;
    private static final boolean logHash = logPicture;
    /**
     * Milliseconds a request may stay pending before expireIfTimedOut resets it; looked up through
     * the logger's tag store with 15000 supplied alongside the name.
     */
    private static final long requestTimeout = EIMLogger.getLogger().getTag("PictRequestTimeout", 15000);

    private static final int cacheSize = 1000 ;

    /**
     * Created by the first cacheData call and dropped by clearCache; only the synchronized cache
     * methods touch it, so it is guarded by the manager's monitor.
     */
    private DataCache dataCache = null ;
    /**
     * Maps each User to its PictureState; entries are added by getState and never removed by this
     * class, so a user keeps the same lock object for the manager's lifetime.
     */
    private final Map states = new HashMap();
    private final User ownerId;
    private final PictureUpdater sender;
    private final IEIMCaps caps;
    /**
     * May be null; every callback site checks for null before calling it.
     */
    private final PictureCallback listener;

    /**
     * Owner, updater and caps are mandatory and fail fast with NullPointerException; only the
     * callback is optional.
     */
    public PictureManager(User uidOwner, PictureUpdater updater, IEIMCaps caps, PictureCallback pictureCallback)
    {
        if(null == uidOwner)
            throw new NullPointerException("uidOwner");
        if(null == updater)
            throw new NullPointerException("sender");
        if(null == caps)
            throw new NullPointerException("caps");

        ownerId = uidOwner;
        sender = updater;
        this.caps = caps;
        listener = pictureCallback;
    }

    /**
     * Returns true when the picture was stored, false when it was ignored for a checksum mismatch.
     */
    public boolean handlePicture(PictureSet event)
    {
        // An event without a user refers to the owner.
        User broadcaster = event.isOwner() ? ownerId : event.getUser();
        PictureData pData = event.getPicture();

        if(logEvent)
            logInfo("handleEventPicture " + event);
        byte[] data = pData.getData();
        EIMChecksum suppliedChecksum  = pData.getChecksum();

        // A present but zero-length array is a caller error and throws, while null data is allowed
        // and reaches update as a removal or checksum-only change.
        if(null != data && 0 >= data.length)
            throw new IllegalArgumentException("Picture empty data in event: " + event);

        // Verify received data against the supplied checksum and ignore it on mismatch.
        if(null != data && null != suppliedChecksum)
        {
            // Do not check against unsupported checksums
            if(suppliedChecksum.getAlgorithm() == 0)
            {
                if(logPicture)
                    logInfo("Unknown algorithm to check the incomming data checksum "
                            + "with the expected checksum - so accept the picture for "
                            + broadcaster);
            }
            else
            {
                // The checksum is recomputed with the sender's algorithm so both values are
                // comparable; on a mismatch the method returns before touching any state, so the
                // previous picture stays in place.
                EIMChecksum computedChecksum = EIMChecksum.createFromData(data,
                        suppliedChecksum.getAlgorithm());
                if(!suppliedChecksum.equals(computedChecksum))
                {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.PICT, "Incomming data checksum '" + computedChecksum
                            + "' differs from expected '" + suppliedChecksum + "' - ignoring picture for " + broadcaster);
                    return false;
                }
            }
        }

        // Passing true makes update also put the bytes into the DataCache, so they can be restored
        // after the soft reference is cleared; the type is set under the same lock so readers
        // never see new data with an old type.
        PictureState state = getState(broadcaster);
        synchronized(state.lock) 
        {
            state.update(data, suppliedChecksum, true);
            state.setType(pData.getType());
        }
        if(null != listener)
        {
            // Report the icon built from the stored state, not the supplied one.
            Icon icon;
            // The lock is taken again because getPictureData may rebuild the icon and write
            // iconRef; the listener itself is called outside any lock.
            synchronized(state.lock)
            {
                icon = state.getPictureData().getIcon();
            }
            if(logHash)
                logInfo("Reporting picture received for " + broadcaster + " - New hash: " + suppliedChecksum);
            listener.setPictureIcon(broadcaster, icon);
        }
        return true;
    }

    /**
     * Returns true when the checksum change was reported.
     */
    public boolean onChecksumNotification(UserChecksum removePictureEvent)
    {
        // Same owner substitution as handlePicture, here decided by hasNoUser.
        User broadcaster = removePictureEvent.hasNoUser() ? ownerId : removePictureEvent.getUser();
        boolean notify = false;
        EIMChecksum newChecksum = removePictureEvent.getChecksum();
        PictureState state = getState(broadcaster);
        synchronized(state.lock)
        {
            if(logEvent)
                logInfo("Receive picture hash notification for '" + broadcaster + "'; Current state: " + state.state
                        + "\n\tNew hash: " + newChecksum + "\n\tOld Hash: " + (null != state ? state.checksum
                        : null));
            // UNDEFINED (0) reports unconditionally; every other state reports only when the
            // checksum actually changes.
            switch(state.state)
            {
            // Example: LOADED (2) with checksum A and a notification carrying B drops the data,
            // ends in CHECKSUM_KNOWN (5) and reports B, while a repeated A changes nothing and
            // returns false.
            default:
                if(null == newChecksum)
                {
                    // A null checksum means the picture was removed: a known checksum is cleared
                    // to EMPTY (3), and an already unknown one is left alone.
                    if(null != state.checksum)
                    {
                        state.update(null, null, false);
                        notify = true;
                    }
                }
                else
                {
                    if(!newChecksum.equals(state.checksum))
                    {
                        state.update(null, newChecksum, false);
                        notify = true;
                        // update has just reset the state to UNDEFINED; overriding it keeps later
                        // notifications in the default branch, so a repeat of the same checksum is
                        // not reported again.
                        state.state = 5;
                    }
                }
                break;

            // From UNDEFINED the checksum is stored as given, and a null one makes the state
            // EMPTY; the listener is told even if nothing changed.
            case 0:
                notify = true;
                state.update(null, newChecksum, false);
                break;
            }
        }
        if(notify && null != listener)
        {
            if(logHash)
                logInfo("Reporting new checksum received for " + broadcaster + " - " + newChecksum);
            listener.setPictureChecksum(broadcaster, newChecksum);
        }
        return notify;
    }

    public boolean isPictureLoaded(User uidUser)
        throws NullPointerException
    {
        PictureState state = getState(uidUser);
        boolean flag;
        synchronized(state.lock)
        {
            // True only for LOADED (2); a pending request or a known but unfetched checksum counts
            // as not loaded.
            flag = 2 == state.state;
        }
        return flag;
    }

    /**
     * Callers already hold the state lock, and re-entering the monitor is harmless. Example: a
     * request made 16000 ms ago with the 15000 ms timeout returns to UNDEFINED so it can be sent
     * again, while exactly 15000 ms does not.
     */
    private void expireIfTimedOut(PictureState state)
    {
        synchronized (state.lock)
        {
            if (4 == state.state)
            {
                long duration = System.currentTimeMillis() - state.requestTime;
                if (requestTimeout < duration)
                {
                    state.state = 0;
                    if (logPicture)
                        logInfo("Reset picture state to UNDEFINED for " + state.uid);
                }
            }
        }
    }

    /**
     * Sends the stored checksum to the PictureUpdater when the user has a known checksum and no
     * request pending, and marks the state REQUESTED so parallel callers do not send twice.
     */
    public void clearPictures(User uidUser)
        throws EIMExceptionNet
    {
        if(null == uidUser)
            throw new NullPointerException("uidUser");
        EIMChecksum checksum = null;

        PictureState state = getState(uidUser);
        synchronized(state.lock)
        {
            expireIfTimedOut(state);
            if(state.checksum != null)
            {
                // Only UNDEFINED and CHECKSUM_KNOWN may start a request; LOADED, EMPTY and
                // REQUESTED are skipped.
                if(0 == state.state || 5 == state.state)
                {
                    if(logRequest)
                        logInfo("requestPicture for user id: " + uidUser);
                    state.state = 4;
                    state.requestTime = System.currentTimeMillis();
                    checksum = state.getChecksum();
                }
                else
                if(logPicture)
                    logInfo("Skip request picture for " + uidUser + ". Request already pending. state: " + state.state);
            }
            else
            if(logPicture)
                logInfo("Skip request picture for " + uidUser + ". Checksum is null.");
        }
        // When called directly, the network call runs after the lock is released; getPictureData
        // calls this method while still holding the lock.
        if(null != checksum)
            sender.updateAvatarChecksum(uidUser, checksum);
    }

    public IEIMPictureData getPictureData(User uidUser, boolean doCheckIfStaleAndRequestNew)
        throws EIMExceptionNet
    {
        if(null == uidUser)
            throw new NullPointerException("uidUser");

        PictureState state = getState(uidUser);
        IEIMPictureData img;
        synchronized(state.lock)
        {
            expireIfTimedOut(state);
            // A missing picture is requested only when the flag is set; the result reflects the
            // state before any reply arrives, so it may carry no data.
            if((0 == state.state || 5 == state.state) && doCheckIfStaleAndRequestNew)
                clearPictures(uidUser);
            img = state.getPictureData();
            if(logGet && 2 == state.state)
                logInfo("getPicture for " + uidUser + ": " + img);
        }
        return img;
    }
    
    public boolean isPictureCached(User uidUser, String checksum)
    {
        PictureState state = getState(uidUser);
        
        EIMChecksum hash = null;
        synchronized(state.lock)
        {
            hash = state.getChecksum();
        }
        
        // With no stored checksum the answer depends on the caps: without PictureChecksum support
        // nothing counts as cached, and with it only a null or empty argument matches, so "" gives
        // true and any non-empty string gives false.
        if(null == hash)
        {
            final boolean newFacebook = caps.isSupported(IEIMCaps.Cap.PictureChecksum);
            if(!newFacebook)
                return false ;
 
            boolean isOEmpty = null == checksum || 0 == checksum.length();
            if(logRequest)
                logInfo("isValidPictureChecksum for " + uidUser + " and no current checksum : " + isOEmpty);
            return isOEmpty;
        }
        else
        {
            // Otherwise the stored checksum's getChecksum value must equal the argument exactly,
            // and a null argument gives false.
            boolean valid = hash.getChecksum().equals(checksum);
            if(logRequest)
                logInfo("isValidPictureChecksum for " + uidUser + ": " + valid + " In='" + checksum + "' Current='" + hash + '\'');
            return valid;
        }
    }

    /**
     * A null icon sends null to remove the owner's picture; otherwise the icon goes through
     * EIMJavaImageUtil.scaleCropCompress against the caps before being sent. Nothing is stored in
     * the owner's PictureState here.
     */
    public void setOwnerPicture(Icon icon)
        throws EIMExceptionNet, IOException
    {
        if(null == icon)
        {
            if(logAvatar)
                logInfo("Remove owner avatar for " + ownerId);
            sender.updatePicture(null);
        }
        else
        {
            if(logAvatar)
                logInfo("setOwnerPicture for " + ownerId);

            PictureData pData = EIMJavaImageUtil.scaleCropCompress(icon, caps);
            sender.updatePicture(pData);
        }
    }

    /**
     * Checks the flag again, so callers that skip their own check still log nothing when picture
     * logging is off.
     */
    private static void logInfo(String message)
    {
        if(logPicture)
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.PICT, message);
    }

    /**
     * Lookup and insert happen under the map's lock, so two threads asking for a new user get the
     * same PictureState and therefore the same lock.
     */
    private PictureState getState(User uidUser)
    {
        if(null == uidUser)
            throw new NullPointerException("uidUser");

        PictureState state = null ;
        synchronized(states)
        {
            state = (PictureState)states.get(uidUser);
            if(null == state)
            {
                state = new PictureState(uidUser);
                states.put(uidUser, state);
            }
        }
        return state;
    }
    
    // The cache is created lazily on first store.
    private final synchronized void cacheData(User uidUser, byte data[])
    {
        if (null == dataCache)
        {
            dataCache = new DataCache(cacheSize) ;
        }
        // Keyed by the user's id, not the User object. It runs from update while a state lock is
        // held, so the lock order is state lock first, manager monitor second.
        dataCache.put(uidUser.getId(), data);
    }

    /**
     * Returns null with a warning when no cache exists yet, as after clearCache; getPictureData
     * then has no bytes to restore.
     */
    private final synchronized byte[] loadCachedData(User uidUser)
    {
        if (null == dataCache)
        {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.PICT, "Cache is not init yet", true) ;
            return null ;
        }
        
        return dataCache.get(uidUser.getId());
    }
    
    /**
     * Drops the whole cache object rather than just its entries, so the next store creates a fresh
     * one and loads in between return null.
     */
    public synchronized void clearCache()
    {
        if (null != dataCache)
        {
            dataCache.clear() ;
            dataCache = null ;
        }
    }

    // Picture state of one user; fields are guarded by lock.
    private class PictureState
    {
        /**
         * The methods compare state against these numbers as bare literals, so the constants and
         * the literals must stay in step.
         */
        public static final int STATE_UNDEFINED = 0;
        public static final int STATE_LOADED = 2;
        public static final int STATE_EMPTY = 3;
        public static final int STATE_REQUESTED = 4;
        public static final int STATE_CHECKSUM_KNOWN = 5;
        public static final int STATE_ERROR = 6;
        /**
         * Guards every other field; callers synchronize on it before calling any method.
         */
        private final Object lock;
        private User uid;
        private int state;
        private EIMTypePicture type;
        /**
         * Icon and bytes are held softly so memory pressure can drop them; getPictureData rebuilds
         * the icon from the bytes and the bytes from the DataCache.
         */
        private Reference iconRef;
        private Reference dataRef;
        private EIMChecksum checksum;
        /**
         * Time of the last request in milliseconds, read only while the state is REQUESTED.
         */
        private long requestTime;

        public EIMChecksum getChecksum()
        {
        	return checksum;
        }
        
        private PictureState(User uid) {
            lock = new Object();
            state = 0;
            type = EIMTypePicture.UNKNOWN;
            checksum = null;
            this.uid = uid;
        }

        public void setType(EIMTypePicture type)
        {
        	this.type = type;
        }
        /**
         * With null data only the checksum is tracked: null clears everything to EMPTY, a
         * different checksum drops the data and returns to UNDEFINED, and an equal one changes
         * nothing. With data it stores the bytes softly, marks LOADED and clears the icon so it is
         * rebuilt from the new bytes.
         */
        public void update(byte[] data, EIMChecksum checksum, boolean hasUncheckedData)
        {
            if(null == data)
            {
                if(null == checksum)
                {
                    state = 3;
                    this.checksum = null;
                    iconRef = null;
                    dataRef = null;
                } else
                if(false == checksum.equals(this.checksum))
                {
                    this.checksum = checksum;
                    state = 0;
                    iconRef = null;
                    dataRef = null;
                }
                return;
            }
            if(null == checksum)
            {
                if(logPicture)
                    logInfo("Received data without checksum - creating one");
                // Without a supplied checksum, one is computed from the data with algorithm 1, so
                // later comparisons have a value to use.
                this.checksum = EIMChecksum.createFromData(data, 1);
            } else
            {
                this.checksum = checksum;
            }
      
            // Only fresh data from handlePicture goes into the DataCache; data restored from the
            // cache passes false, so it is not written back.
            if (hasUncheckedData)
            	cacheData(uid, data) ;
            dataRef = new SoftReference(data);
            
            iconRef = null;
            state = 2;
        }

        private void setIcon(Icon icon)
        {
            iconRef = new SoftReference(icon);
        }

        /**
         * The icon is tried first, and the bytes are read only when it is gone. If their soft
         * reference was cleared they are reloaded from the DataCache and passed through update. If
         * the cache has nothing, update gets null data and either leaves the state alone or clears
         * it to EMPTY when no checksum is known.
         */
        public IEIMPictureData getPictureData()
        {

            Icon icon = null;
            if(null != iconRef)
                icon = (Icon)iconRef.get();
              
            byte data[] = null;
            if(null == icon && null != dataRef)        
            {
                data = (byte[])dataRef.get();
                
                if (null == data)
                {
                	data = loadCachedData(uid) ;
                    update(data, checksum, false);
                }

            }

            PictureData result;
            if(null == icon)
            {
                result = new PictureData(type, data, checksum, caps);
                // A new icon is kept only when there were bytes to build it from.
                if(null != data)
                    setIcon(result.getIcon());
            } else
            {
                // With a live icon the bytes are not fetched, so the result carries null data
                // alongside the icon.
                result = new PictureData(type, data, icon, checksum, caps);
            }
            return result;
        }
    }

}
