/*
 * Holds a thread priority value and offers a slider from 1 to 10, built on first request, that
 * writes its integer position back into the value when it fires.
 */
package com.sun.media.controls;

import com.sun.media.ui.SliderComp;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.control.IThreadPriorityControl;

/**
* Default implementation of a IThreadPriorityControl.
*/

public class ThreadPriorityAdapter implements IThreadPriorityControl, ActionListener {
	/**
	 * Starts at 5, the middle of the slider's 1 to 10 scale; setThreadPriority does not clamp.
	 */
	protected int value = 5;
	protected SliderComp sliderComp;

	public int getThreadPriority() {
		return value;
	}

	public void setThreadPriority(int value) {
		this.value = value;
	}

	public String getName() {
		return "Thread priority";
	}

	public Component getControlComponent() {
		if (sliderComp == null) {
			sliderComp = new SliderComp(getName(), 1.0F, 10.0F, value);
			sliderComp.setActionListener(this);
		}
		return sliderComp;
	}

	/** Takes the new priority from the slider. */
	public void actionPerformed(ActionEvent ae) {
		if (this.sliderComp != null) {
			setThreadPriority(sliderComp.getIntValue());
		}
	}
}
