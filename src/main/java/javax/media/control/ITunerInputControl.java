/*
 * A Control for input count, current input number and per-input type, whose setters return an int.
 */
package javax.media.control;

import javax.media.Control;

public interface ITunerInputControl extends Control
{
	public int getInputCount();

	public int getInputNo();

	public int setInputNo( int nInputNo );

	public int getInputType( int inputNo );

	public int setInputType( int inputNo, int nType );
}
