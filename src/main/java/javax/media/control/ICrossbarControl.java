package javax.media.control;

import com.sun.media.CrossbarPinInfo;

import javax.media.Control;

public interface ICrossbarControl extends Control
{
	public int getInputPinCount();

	public int getOutputPinCount();

	public CrossbarPinInfo getPinInfo( int nPin, boolean bIn );

	public boolean canRouteTo( int nOutPin, int nInPin );

	/**
	 * The output pin comes first, then the input pin, as in canRouteTo.
	 */
	public boolean route( int nOutPin, int nInPin );
}
