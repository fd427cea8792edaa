package com.zalrelix.eim;

/**
 * Status and connection constants.
 */
public interface IEIMStatus
{
	/** User offline */
	public final static int OFFLINE = 0;
	
	/** User online */
	public final static int ONLINE = 1;
	
	/** User is away */
	public final static int AWAY = 2;
	
	/** User is idle */
	public final static int IDLE = 3;
	
	/**
	 * User will be back later.
	 */
	public final static int BRB = 4;
	
	/** User is on phone */
	public final static int ONPHONE = 5;
	
	/** User is at lunch */
	public final static int ATLUNCH = 6;
	
	/**
	 * User is busy.
	 */
	public final static int BUSY = 7;
	
	/** User is not at home */
	public final static int NOT_AT_HOME = 8;
	
	/** User not at desk */
	public final static int NOT_AT_DESK = 9;
	
	/** User is not in office */
	public final static int NOT_IN_OFFICE = 10;
	
	/** User on vacation */
	public final static int ON_VACATION = 11;
	
	/** User stepped out */
	public final static int STEPPED_OUT = 12;
	
	/** Custom status is set */
	public final static int CUSTOM_AWAY = 13;
	
	/** Do not disturb */
	public final static int DND = 14;
	
	/** User is invisible */
	public final static int INVISIBLE = 15;
	
	/** User not available */
	public final static int NA = 16;
	
	/** User is occupied */
	public final static int OCCUPIED = 17;
	
	/** User is free to chat */
	public final static int FREE_TO_CHAT = 18;	
	
	/** Connection is being established */
	public final static int CONNECTING = 0x2710;
	/** Connection is being closed */
	public final static int DISCONNECTING = 0x2711;
}
