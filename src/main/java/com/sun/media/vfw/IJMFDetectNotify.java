/*
 * Declares one notify callback that takes an int type code and an arbitrary object, plus int type
 * constants and boxed Integer action constants.
 */
package com.sun.media.vfw;

public interface IJMFDetectNotify
{
	public static final int TYPE_MESSAGE = 0;
	public static final int TYPE_ACTION = 1;
	public static final int TYPE_MESSAGE_FORMAT = 2;

	public static final Integer ACTION_STARTED = new Integer( 0 );
	public static final Integer ACTION_STOPPED = new Integer( 1 );
	public static final Integer ACTION_CANCELED = new Integer( 2 );
	public static final Integer ACTION_WORKING = new Integer( 3 );

	public void notify( int nType, Object msg );
}
