package javax.media.control;

import com.sun.media.CrossbarPinInfo;

import javax.media.Control;

public interface ICrossbarControl extends Control
{
	public int getInputPinCount();

	public int getOutputPinCount();

	public CrossbarPinInfo getPinInfo( int nPin, boolean bIn );

	public boolean canRouteTo( int nInPin, int nOutPin );

	/**
	 * The input pin comes first, then the output pin, as in canRouteTo.
	 */
	public boolean route( int nInPin, int nOutPin );
}
