package com.zalrelix.eim.model;

import com.zalrelix.eim.dev.EIMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Thread-safe listener set. Notification walks a snapshot, so listeners may register or unregister
 * while it runs.
 */
public class ListenerRegistry {
    private final Set listeners = new HashSet();

    public interface ListenerAction {
        void invoke(final Object listener);
    }

    /**
     * Register a listener.
     * Registering a listener that is already registered does nothing
     * except logging a warning.
     *
     * @param listener the listener to register.
     * @throws NullPointerException in case a null pointer is passed in as
     *                              the notification listener.
     */
    public final void register(final Object listener)
            throws NullPointerException {
        if (null == listener) {
            throw new NullPointerException("listener");
        }

        synchronized (listeners) {
            // A duplicate is not added twice; it is only logged.
            if (false == listeners.add(listener)) {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL, "Listener already exists: " + listener);
            }
        }
    }

    /**
     * Unregister a listener.
     */
    public final void unregister(final Object listener) {
        // Null is rejected here as in register; removing an unknown listener only logs.
        if (null == listener) {
            throw new NullPointerException("listener");
        }

        synchronized (listeners) {
            if (false == listeners.remove(listener)) {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL, "Listener does not exist: " + listener);
            }
        }
    }

    /*
      Get an enumeration of the current listeners.
     */
    public final Enumeration getListeners() {
        synchronized (listeners) {
            if (0 < listeners.size()) {
                // The copy is taken under the lock, so later changes do not affect an enumeration
                // already returned.
                return Collections.enumeration(new ArrayList(listeners));
            }
        }
        return com.zalrelix.eim.util.ByteUtil.emptyEnumeration();
    }

    public final boolean isEmpty() {
        boolean result;
        synchronized (listeners) {
            result = (listeners.size() <= 0);
        }
        return result;
    }

    /**
     * Listeners are called outside the lock, in HashSet order, which is unspecified. An exception
     * from one is logged and the rest are still notified.
     */
    protected final void notifyListeners(final ListenerAction action) {
        final Enumeration enumeration = getListeners();

        while (enumeration.hasMoreElements()) {
            final Object listener = enumeration.nextElement();
            try {
                action.invoke(listener);
            } catch (Exception e) { // includes NullPointerException
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL, "Exception in notifying listener", e);
            }
        }
    }

}
