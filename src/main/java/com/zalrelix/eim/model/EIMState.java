package com.zalrelix.eim.model;

/**
 * The online state for a user, each with a description and a main status value.
 */
public enum EIMState
{
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	OFFLINE("Offline", 0),
   /**
    * Presence states use main statuses 0 to 18, and the two intermediate states use 10000 and
    * 10001. Each value must stay unique, since fromMainStatus returns the first match.
    */
   ONLINE("Online", 1),
   AWAY("Away", 2),
   IDLE("Idle", 3),
   BRB("Be Right Back", 4),
   ONPHONE("On Phone", 5),
   ATLUNCH("At Lunch", 6),
   BUSY("Busy", 7),
   NOT_AT_HOME("Not at Home", 8),
   NOT_AT_DESK("Not at Desk", 9),
   NOT_IN_OFFICE("Not in Office", 10),
   ON_VACATION("On Vacation", 11),
   STEPPED_OUT("Stepped Out", 12),
   CUSTOM_AWAY("Custom Away", 13),
   DND("DND", 14),
   INVISIBLE("Invisible", 15),
   NA("NA", 16),
   OCCUPIED("Occupied", 17),
   FREE_TO_CHAT("Free to chat", 18),
   // Intermediate states, not presence states
   CONNECTING("Connecting...", 10000),
   DISCONNECTING("Disconnecting...", 10001);

	private static final int DEFAULT_MAIN_STATUS = 2;

	private final String description;
	private final int mainStatus;

	EIMState(final String descr, final int mainStatus)
	{
		description = descr;
		this.mainStatus = mainStatus;
	}

	/**
	 * Returns the string representation of the state.
	 * @return state descriptor
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns main state.
	 * @return main state value
	 */
	public int toMainStatus()
	{
		return mainStatus;
	}

	/**
	 * Returns <code>true</code> if this state is one of the away states.
	 * @return <code>true</code> if away state
	 */
	public boolean isAway()
	{
		// IDLE and CUSTOM_AWAY count as away. ONLINE, OFFLINE, DND, INVISIBLE, FREE_TO_CHAT and
		// the intermediate states do not.
		switch (this)
		{
			case AWAY:
			case CUSTOM_AWAY:
			case IDLE:
			case BRB:
			case ONPHONE:
			case ATLUNCH:
			case BUSY:
			case NOT_AT_HOME:
			case NOT_AT_DESK:
			case NOT_IN_OFFICE:
			case ON_VACATION:
			case STEPPED_OUT:
			case NA:
			case OCCUPIED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns <code>true</code> if main state is one of the intermediate
	 * states.
	 * @param mainStatus the main state be checked for being intermediate
	 * @return <code>true</code> if the main state corresponds to one of the
	 * intermediate values otherwise <code>false</code>
	 */
	public static final boolean isIntermediate(final int mainStatus)
	{
		return (CONNECTING.mainStatus == mainStatus)
			|| (DISCONNECTING.mainStatus == mainStatus);
	}

	/**
	 * Returns <code>true</code> if the status is one of the intermediate
	 * values.
	 */
	public boolean isIntermediate()
	{
		return EIMState.isIntermediate(mainStatus);
	}

	/**
	 * Returns true if the main status is online and false in the other case
	 * @param mainStatus the main state be checked for being online
	 * @return true if the main state is online and false in the other case
	 */
	public static final boolean isOnline(final int mainStatus)
	{
		// Any value other than 0 and the intermediate ones counts as online. That includes away
		// states, INVISIBLE and values no state uses, e.g. 50.
		return (OFFLINE.mainStatus != mainStatus)
			&& (false == isIntermediate(mainStatus));
	}

	/**
	 * Returns <code>true</code> if main status is online or false in other
	 * wise.
	 */

	public final boolean isOnline()
	{
		return EIMState.isOnline(mainStatus);
	}

	/**
	 * Returns whether <code>mainStatus</code> represents a presence state,
	 * i.e. any state but offline, idle and the intermediate ones.
	 * @param mainStatus the mainStatus to be tested for a presence status value
	 * @return <code>true</code> for presence status values otherwise <code>false</code>
	 */
	public static final boolean isPresence(final int mainStatus)
	{
		// Like isOnline but also excludes IDLE: isOnline(3) is true, isPresence(3) is false.
		return (OFFLINE.mainStatus != mainStatus)
			&& (IDLE.mainStatus != mainStatus)
			&& (false == isIntermediate(mainStatus));
	}

	/**
	 * Returns <code>true</code> if status is one of presence states,
	 * otherwise <code>false</code>
	 * @see #isPresence(int)
	 */
	public final boolean isPresence()
	{
		return EIMState.isPresence(mainStatus);
	}

	public final boolean isIdle()
	{
		return this == IDLE;
	}

	public final boolean isConnect()
	{
		// Only ONLINE and CONNECTING qualify; AWAY is online but is not a connect state.
		return ONLINE == this || CONNECTING == this;
	}

	public final boolean isDisconnect()
	{
		return OFFLINE == this || DISCONNECTING == this;
	}

	// OVERRIDDEN METHODS FROM BASE CLASSES
	// ----------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getDescription();
	}

	// STATIC METHODS
	// -------------------------------------------------------------------------
	/**
	 * Returns the key related to the <code>mainStatus</code> value.
	 * @param mainStatus eim status code
	 * @return corresponding key in the enumeration
	 * @throws IllegalArgumentException
	 */
	public static final EIMState fromMainStatus(final int mainStatus)
	{
		final EIMState[] keys = EIMState.values();
		for (int i = 0, count = keys.length; i < count; ++i)
		{
			if (keys[i].toMainStatus() == mainStatus) { return keys[i]; }
		}
		// Reached for a value no state has, e.g. 19 or 9999.
		throw new IllegalArgumentException("Unknown status: " + mainStatus);
	}

	/**
	 * Returns all states but the intermediate ones.
	 * @return value set
	 */
	public static final EIMState[] getListValueSet()
	{
		final EIMState[] keys = EIMState.values();
		// The minus 2 must equal the number of intermediate states. With fewer, filling overruns
		// the array; with more, the trailing slots stay null.
		final EIMState[] set = new EIMState[keys.length - 2];
		// Keeps declaration order, so the result runs from OFFLINE through FREE_TO_CHAT.
		for (int i = 0, n = 0; i < keys.length; i++)
		{
			final EIMState key = keys[i];
			if (false == key.isIntermediate())
			{
				set[n++] = key;
			}
		}
		return set;
	}
}
