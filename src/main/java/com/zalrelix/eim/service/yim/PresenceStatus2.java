/*
 * Holds a YIM presence as an immutable value: a PresenceStatus, an away marker (0 on, 1 busy, 2
 * idle), optional status text and an idle-since time. fromPresence maps an engine PresenceStatus
 * to it, folding states that have no direct YIM code into CUSTOM with a marker and text.
 * toProtocolCode turns it into the numeric YIM code, and toPresence builds an engine status back
 * from that code. equals and hashCode use only the state and the marker.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMState;

import java.util.Date;
import java.util.EnumSet;

public final class PresenceStatus2
    {
    private final PresenceStatus state;
    private final int            awayState;
    private final String         statusText;
    private final Date           idleSince;

    /**
     * States mapped to a custom YIM status
     */
    static final EnumSet AWAY_STATES = EnumSet.of (
        EIMState.AWAY,
        EIMState.BRB,
        EIMState.ONPHONE,
        EIMState.ATLUNCH,
        EIMState.NOT_AT_HOME,
        EIMState.NOT_AT_DESK,
        EIMState.NOT_IN_OFFICE,
        EIMState.ON_VACATION,
        EIMState.STEPPED_OUT,
        EIMState.CUSTOM_AWAY,
        EIMState.DND,
        EIMState.NA,
        EIMState.OCCUPIED,
        EIMState.FREE_TO_CHAT);

    public PresenceStatus2 (PresenceStatus state)
        {
        // Marker 0, no text and no idle time.
        this (state, 0/*on*/, null, null);
        }

    public PresenceStatus2 (PresenceStatus state, int awayState, String statusText, Date idleSince)
        {
        // A null state is refused, but a marker that does not fit the state is not: it is logged
        // and reset to 0. Busy is kept only on CUSTOM, idle only on IDLE or CUSTOM, and any other
        // value, such as 5, always becomes 0.
        if (null==state) throw new NullPointerException ("state");

        switch (awayState)
            {
            case 0/*on*/  :
                break;
            case 1/*busy*/:
                if (PresenceStatus.CUSTOM!=state)
                    {
                    final EIMLogger logger = EIMLogger.getLogger ();
                    logger.traceWarn (EIMLogger.Loc.YIM_PROTO, "Busy marker has no meaning on state "+state);
                    awayState = 0/*on*/;
                    }
                break;
            case 2/*idle*/:
                if (PresenceStatus.IDLE!=state && PresenceStatus.CUSTOM!=state)
                    {
                    final EIMLogger logger = EIMLogger.getLogger ();
                    logger.traceWarn (EIMLogger.Loc.YIM_PROTO, "Idle marker has no meaning on state "+state);
                    awayState = 0/*on*/;
                    }
                break;
            default             :
                {
                final EIMLogger logger = EIMLogger.getLogger ();
                logger.traceWarn (EIMLogger.Loc.YIM_PROTO, "Unknown away state: "+awayState);
                awayState = 0/*on*/;
                }
            }

        this.state      = state;
        this.awayState  = awayState;
        this.statusText = statusText;
        this.idleSince  = idleSince;
        }

    public PresenceStatus getState ()
        {
        return state;
        }

    public int getAwayState ()
        {
        return awayState;
        }

    public String getStatusText ()
        {
        return statusText;
        }

    public Date getIdleSince ()
        {
        return idleSince;
        }

    /**
     * Text and idle time are ignored, so two statuses that differ only in their message are equal;
     * hashCode mixes the same two fields so that it stays consistent with this.
     */
    @Override
    public boolean equals (Object o)
        {
        if (this==o) return true;
        if (o==null || getClass ()!=o.getClass ()) return false;

        final PresenceStatus2 other = (PresenceStatus2)o;

        if (awayState!=other.awayState) return false;
        if (state    !=other.state    ) return false;

        return true;
        }

    @Override
    public int hashCode ()
        {
        int result = state.hashCode ();
                      {
                      result = 31*result+awayState;
                      }
        return result;
        }

    @Override
    public String toString ()
        {
        final StringBuffer buf = new StringBuffer (128);
        buf.append (state);
        buf.append (", stateAway=").append (awayState);

        if (null!=statusText) buf.append (", text='").append (statusText).append ('\'');
        if (null!=idleSince ) buf.append (", timeStampIdle ='").append (idleSince).append ('\'');

        return buf.toString ();
        }

    /**
     * Get YIM status
     *  @param  status from EIM engine
     *  @return YIM status
     */
    static final PresenceStatus2 fromPresence (com.zalrelix.eim.model.PresenceStatus status)
        {
        // Blank message text is treated as no text, which decides below whether the IDLE, BUSY and
        // ONLINE states become CUSTOM.
        final com.zalrelix.eim.model.Message message = status.getMessage ();
        String              text;
        if (null!=message)
            {
            text = message.getText ();
            if (text.trim ().length ()<=0) text = null;
            }
        else
            {
            text = null;
            }

        final int            awayState;
        final PresenceStatus state;

        final EIMState eimState = status.getState ();
        switch (eimState)
            {
            case OFFLINE     :
                awayState = 0/*on*/;
                state     = PresenceStatus.OFFLINE;
                break;
            case INVISIBLE   :
                awayState = 0/*on*/;
                state     = PresenceStatus.INVISIBLE;
                break;
            // With text, IDLE becomes CUSTOM with marker 2 and BUSY becomes CUSTOM with marker 1;
            // without text they keep their own YIM states.
            case IDLE        :
                awayState = 2/*idle*/;
                state     = null!=text ? PresenceStatus.CUSTOM : PresenceStatus.IDLE;
                break;
            case BUSY        :
                if (null!=text)
                    {
                    awayState = 1/*busy*/;
                    state     = PresenceStatus.CUSTOM;
                    }
                else
                    {
                    awayState = 0/*on*/;
                    state     = PresenceStatus.BUSY;
                    }
                break;
            case FREE_TO_CHAT:
            case AWAY        :
            case BRB         :
            case ONPHONE     :
            case ATLUNCH     :
            case NOT_AT_HOME :
            case NOT_AT_DESK :
            case NOT_IN_OFFICE:
            case STEPPED_OUT :
            case ON_VACATION:
            case DND         :
            case NA          :
            case OCCUPIED    :
            case CUSTOM_AWAY :
                // FREE_TO_CHAT keeps marker 0 and every other listed state gets busy. When there
                // is no message the state's own description becomes the text, so "AWAY" with no
                // message is sent as CUSTOM, busy, with that description.
                awayState = EIMState.FREE_TO_CHAT==eimState ? 0/*on*/ : 1/*busy*/;
                state     = PresenceStatus.CUSTOM;
                if (null==text) text = status.getState ().getDescription ();
                break;
            case ONLINE      :
                awayState = 0/*on*/;
                state     = null!=text ? PresenceStatus.CUSTOM : PresenceStatus.AVAILABLE;
                break;
            default          :
                // Any engine state not listed above is refused.
                throw new IllegalArgumentException ("Unknown status: "+status);
            }

        return new PresenceStatus2 (state, awayState, text, status.getIdleTime ());
        }

    /**
     * Get presence state corresponding to this status.
     *  @return YIM protocol code
     */
    public final int toProtocolCode ()
        {
        // Fixed states map straight to codes. CUSTOM is resolved by its marker, so CUSTOM with
        // marker 2 gives 3 (idle), and any state not listed throws IllegalStateException.
        int code;
        switch (state)
            {
            case AVAILABLE    : code =  1/*online*/       ; break;
            case AUTOAWAY     : code =  2/*away*/         ; break;
            case IDLE         : code =  3/*idle*/         ; break;
            case BRB          : code =  4/*brb*/          ; break;
            case ONPHONE      : code =  5/*phone*/        ; break;
            case OUTTOLUNCH   : code =  6/*lunch*/        ; break;
            case BUSY         : code =  7/*busy*/         ; break;
            case NOTATHOME    : code =  8/*not at home*/  ; break;
            case NOTATDESK    : code =  9/*not at desk*/  ; break;
            case NOTINOFFICE  : code = 10/*not in office*/; break;
            case ONVACATION   : code = 11/*vacation*/     ; break;
            case STEPPEDOUT   : code = 12/*stepped out*/  ; break;
            case INVISIBLE    : code = 15/*invisible*/    ; break;
            case OFFLINE      : code =  0/*offline*/      ; break;
            case CUSTOM       :
                switch (awayState)
                    {
                    case 0/*on*/  : code = 1/*online*/; break;
                    case 2/*idle*/: code = 3/*idle*/  ; break;
                    case 1/*busy*/: code = 7/*busy*/  ; break;
                    default             :
                        throw new IllegalStateException ("Invalid away state: "+awayState);
                    }
                break;
            default: throw new IllegalStateException ("Invalid state: "+state);
            }
        return code;
        }

    /**
     * Create EIM status corresponding to this status.
     *  @return EIM status
     */
    public final com.zalrelix.eim.model.PresenceStatus toPresence ()
        {
        // Goes through toProtocolCode, so a CUSTOM busy status with text "Meeting" comes back as
        // code 7 with a plain-text "Meeting" message and the same idle time.
        return new com.zalrelix.eim.model.PresenceStatus (this.toProtocolCode (), statusText==null ? null : new com.zalrelix.eim.model.Message (statusText, "plain"), null, null, idleSince);
        }
    }
