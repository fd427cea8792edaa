package javax.media.control;

import javax.media.Control;

/** The thread priority may be changed through this control.
 */
public interface IThreadPriorityControl extends Control
{
	public int getThreadPriority();

	public void setThreadPriority( int nPriority );
}
