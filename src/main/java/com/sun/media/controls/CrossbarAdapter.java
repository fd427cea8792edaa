/*
 * Models a crossbar switch with fixed input and output pin counts, keeping one pin-info record per
 * pin; routing stores the chosen input number in the output pin's record. getControlComponent
 * lazily builds a panel with an output combo and an input combo. Choosing an output rebuilds the
 * input list through initInputsCombo, and choosing an input routes it to the selected output, so
 * actionPerformed keeps the view and the records in step.
 */
package com.sun.media.controls;

import com.sun.media.CrossbarPinInfo;

import java.awt.Component;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.media.control.ICrossbarControl;
import javax.swing.JComboBox;

public class CrossbarAdapter implements ICrossbarControl, ActionListener {
	protected Vector inputPinInfo;
	protected Vector outputPinInfo;
	protected int inputCount;
	protected int outputCount;
	protected boolean settable;
	protected JComboBox inputsCombo;
	protected JComboBox outputsCombo;
	Panel controlsPanel;

	public CrossbarAdapter(int inputCount, int outputCount) {
		this.inputCount = inputCount ;
		this.outputCount = outputCount ;
		// Only a crossbar with at least one pin on each side counts as settable;
		// getControlComponent applies the same test and returns null otherwise.
		settable = inputCount > 0 && outputCount > 0;
		inputPinInfo = new Vector(inputCount);
		int i;
		for (i = 0; i < inputCount; i++) {
			inputPinInfo.add(new CrossbarPinInfo());
		}
		outputPinInfo = new Vector(outputCount);
		for (i = 0; i < outputCount; i++) {
			outputPinInfo.add(new CrossbarPinInfo());
		}
	}

	public int getInputPinCount() {
		return inputCount;
	}

	public int getOutputPinCount() {
		return outputCount;
	}

	protected String getInputsComboName() {
		return "Input Pins:";
	}

	protected String getOutputsComboName() {
		return "Output Pins:";
	}

	/**
	 * Any index outside the vector, negative or too large, yields null rather than an exception.
	 */
	public CrossbarPinInfo getPinInfo(int pinNo, boolean isInputPin) {
		try {
			if (isInputPin) {
				return (CrossbarPinInfo) inputPinInfo.elementAt(pinNo);
			} else {
				return (CrossbarPinInfo) outputPinInfo.elementAt(pinNo);
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}	// getPinInfo()

	/**
	 * Any in-range pair is accepted.
	 */
	public boolean canRouteTo(int inputPin, int outputPin) {
		return inputPin >= 0 && outputPin >= 0 && inputPin < inputCount &&
		outputPin < outputCount ;
	}

	/**
	 * Only the output index is checked, by the lookup; the input number is stored as given, so
	 * false means only that outputPin is out of range.
	 */
	public boolean route(int inputPin, int outputPin) {
		try {
			((CrossbarPinInfo) outputPinInfo.elementAt(outputPin)).routedToPinNo =
			inputPin ;
			return true ;
		} catch (IndexOutOfBoundsException e) {
			return false ;
		}
	}

	protected void initInputsCombo() {
		int selectedOut = outputsCombo.getSelectedIndex();
		if (inputsCombo != null && outputsCombo != null && selectedOut > -1) {
			// Removing and adding items changes the selection and fires action events; detaching
			// the listener first keeps those from calling route with transient selections.
			inputsCombo.removeActionListener(this);
			inputsCombo.removeAllItems();
			CrossbarPinInfo pinInfo = getPinInfo(selectedOut, false);
			int routedTo = pinInfo.routedToPinNo;
			for (int i = 0; i < inputCount; i++) {
				if (canRouteTo(i, selectedOut)) {
					if ((pinInfo = getPinInfo(i, true)) != null) {
						int lastItem = inputsCombo.getItemCount();
						// Client properties map each combo position to its pin number, because
						// pins skipped by canRouteTo or getPinInfo make positions differ from pin
						// numbers.
						inputsCombo.putClientProperty(new Integer(lastItem), new Integer(i));
						inputsCombo.addItem(pinInfo.pinType);
						if (i == routedTo) {
							inputsCombo.setSelectedIndex(lastItem);
						}
					}
				}
			}
			inputsCombo.addActionListener(this);
		}
	}

	public Component getControlComponent() {
		if (inputCount > 0 && outputCount > 0) {
			if (outputsCombo == null) {
				String[] inputs = new String[outputCount];
				CrossbarPinInfo pinInfo;
				for (int i = 0; i < outputCount; i++) {
					if (null != (pinInfo = getPinInfo(i, false))) {
						inputs[i] = pinInfo.pinType;
					}
				}
				outputsCombo = new JComboBox(inputs);
				outputsCombo.addActionListener(this);
			}
			if (inputsCombo == null) {
				inputsCombo = new JComboBox();
				inputsCombo.addActionListener(this);
			}
			if (controlsPanel == null) {
				controlsPanel = new Panel();
				controlsPanel.add(new Label(getOutputsComboName()));
				controlsPanel.add(outputsCombo);
				controlsPanel.add(new Label(getInputsComboName()));
				controlsPanel.add(inputsCombo);
			}
			initInputsCombo(); // Route() may have changed it.
			return controlsPanel;
		} else {
			return null;
		}
	}

	// ActionListener:
	public void actionPerformed(java.awt.event.ActionEvent ae) {
		if (ae.getSource() == outputsCombo) {
			initInputsCombo();
		} else if (ae.getSource() == inputsCombo) {
			int inputIndex = inputsCombo.getSelectedIndex();
			int outputIndex = outputsCombo.getSelectedIndex();
			if (inputIndex > -1 && outputIndex > -1) {
				// Output combo items follow pin order, so that index is the pin number; the input
				// index goes through the client-property map.
				int inputNo = ((Integer)
				inputsCombo.getClientProperty(new Integer(inputIndex))).intValue();
				if (inputNo > -1) {
					route(inputNo, outputIndex);
}
}
}
}
}
