package com.zalrelix.eim.conference;

/**
 * The manner of conference initialization, either by invitation or by request.
 *
 */
public enum EIMTypeConference {
    /** The conference was created on request. */
    RequestCreate,
    /** The conference was created on invitation. */
    Invited
}
