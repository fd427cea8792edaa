/*
 * Records every callback a registration gives its listener in public lists and maps, so a test can
 * read pages, errors and validation results after each call. The constructor subscribes before
 * anything runs. start() creates and starts a registration and fails unless its state is
 * InProgress. validate() clears the validation map, calls validateParam and then checks the map
 * straight away, so the listener must have been called before validateParam returns. Static
 * helpers look up a page's key by its uid and read or set values through it.
 */
package com.zalrelix.eim.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a registration told its listener, and short ways to fill its pages.
 */
public final class RegisterEvents implements IEIMListenerRegister {

    public final IEIMRegisterAccount registration;
    public final List<IEIMPageRegister> pages = new ArrayList<IEIMPageRegister>();
    public final List<EIMErrorRegister> errors = new ArrayList<EIMErrorRegister>();
    public final List<Throwable> causes = new ArrayList<Throwable>();
    /**
     * Holds the error reported for each key uid during the last validate call; the error may be
     * null.
     */
    public final Map<EIMKeyAccount.Uid, EIMErrorRegister> validated = new HashMap<EIMKeyAccount.Uid, EIMErrorRegister>();
    public final Map<EIMKeyAccount.Uid, Object> updated = new HashMap<EIMKeyAccount.Uid, Object>();

    public RegisterEvents(final IEIMRegisterAccount registration) {
        this.registration = registration;
        // Subscribing here, before startRegistration, lets the first page and any start error be
        // recorded.
        registration.addListener(this);
    }

    /**
     * A registration from EIMManagerAccount.createRegister, started on the service's default
     * connection.
     */
    public static RegisterEvents start(final IEIMRegisterAccount.Uid uid) {
        final RegisterEvents events = new RegisterEvents(EIMManagerAccount.createRegister(uid.getUid()));
        events.registration.startRegistration(null);
        if (IEIMRegisterAccount.State.InProgress != events.registration.getState()) {
            // causes holds the throwables handed to onError, so the failure shows why the start
            // did not happen.
            throw new AssertionError("not started: " + events.causes);
        }
        return events;
    }

    public IEIMPageRegister last() {
        // Throws IndexOutOfBoundsException if no page has been received yet.
        return pages.get(pages.size() - 1);
    }

    public static EIMKeyAccount key(final IEIMPageRegister page, final EIMKeyAccount.Uid uid) {
        return page.getListParam().getKey(uid);
    }

    public static Object value(final IEIMPageRegister page, final EIMKeyAccount.Uid uid) {
        return page.getParamValue(key(page, uid));
    }

    /**
     * Sets values by key uid, given as uid, value, uid, value, ...
     */
    public static void fill(final IEIMPageRegister page, final Object... values) throws EIMExceptionValidateParam {
        for (int i = 0; i < values.length; i += 2) {
            // Values must come in uid and value pairs; an odd count makes values[i + 1] throw
            // ArrayIndexOutOfBoundsException, and a uid that is not an EIMKeyAccount.Uid fails the
            // cast.
            page.setParamValue(key(page, (EIMKeyAccount.Uid) values[i]), values[i + 1]);
        }
    }

    /**
     * Checks a value of the page with the server; returns the error the listener was given.
     */
    public EIMErrorRegister validate(final IEIMPageRegister page, final EIMKeyAccount.Uid uid, final Object value)
            throws EIMExceptionValidateParam {
        // Clearing first stops a result from an earlier call from satisfying the check below.
        validated.clear();
        registration.validateParam(page, key(page, uid), value);
        // containsKey rather than a null test, because the recorded error can itself be null.
        if (!validated.containsKey(uid)) {
            throw new AssertionError("not validated: " + causes);
        }
        return validated.get(uid);
    }

    public void onReceivePage(final IEIMPageRegister page) {
        pages.add(page);
    }

    public void onParamValidated(final IEIMPageRegister page, final EIMKeyAccount key, final Object value,
                                 final EIMErrorRegister error) {
        // A later callback for the same key uid replaces the earlier entry.
        validated.put(key.getUid(), error);
    }

    public void onParamUpdated(final IEIMPageRegister page, final EIMKeyAccount key, final Object value) {
        updated.put(key.getUid(), value);
    }

    public void onParamKeyUpdated(final IEIMPageRegister page, final EIMKeyAccount keyOld, final EIMKeyAccount keyNew) {
    }

    public void onError(final EIMErrorRegister error, final Throwable cause) {
        errors.add(error);
        causes.add(cause);
    }
}
