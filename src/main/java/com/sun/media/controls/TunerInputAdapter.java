/*
 * Tracks which of a fixed number of tuner inputs is current and whether each one is fed by cable
 * or antenna. The setters clamp their arguments and, once getControlComponent has built the two
 * combo boxes, push the new state into them. Combo action events flow back through actionPerformed
 * into the same setters.
 */
package com.sun.media.controls;

import java.awt.Component;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.media.control.ITunerInputControl;
import javax.swing.JComboBox;

/**
* Default implementation of a ITunerInputControl.
*/
public class TunerInputAdapter implements ITunerInputControl, ActionListener {

	/**
	 * The type constants double as indexes into TUNER_TYPES and typesCombo, so 0 shows Cable and 1
	 * shows Antenna.
	 */
	static final int TUNER_INPUT_UNSUPPORTED = -1;
	static final int TUNER_INPUT_CABLE = 0;
	static final int TUNER_INPUT_ANTENNA = 1;

	static final String[] TUNER_TYPES = {
	"Cable", "Antenna"
};

protected int inputNo = 0;
protected Vector inputTypes; // inputTypes.elementAt(inputNo) instanceof Integer
protected int count;
protected boolean settable;
protected JComboBox inputsCombo;
protected JComboBox typesCombo;
Panel controlsPanel;

public TunerInputAdapter(int inputCount
) {
	count = inputCount;
	settable = count > 0;
	inputTypes = new Vector(inputCount);

	// Every input starts as cable.
	for (int i = 0; i < inputCount; i++) {
		inputTypes.add(new Integer(TUNER_INPUT_CABLE));
	}
}

public int getInputCount() {
	return count;
};

public int getInputNo() {
	return inputNo;
}

/**
 * With no inputs nothing changes and the current number comes back; otherwise the value is
 * clamped, e.g. with 3 inputs 7 becomes 2 and -4 becomes 0.
 */
public int setInputNo(int newValue) {
	if (settable) {
		if (newValue < 0) { newValue = 0;
		}
		if (newValue >= count) { newValue = count - 1;
		}
		inputNo = newValue;
		if (inputsCombo != null) {
			inputsCombo.setSelectedIndex(newValue);
		}
		if (typesCombo != null) {
			typesCombo.setSelectedIndex(getInputType(newValue));
		}
	}
	return inputNo;
}

public int getInputType(int inputNo) {
	try {
		// Any failure, such as an index outside the vector, gives TUNER_INPUT_UNSUPPORTED.
		return ((Integer) inputTypes.elementAt(inputNo)).intValue();
	} catch (Throwable t) {
		return TUNER_INPUT_UNSUPPORTED;
	}
}

public int setInputType(int inputNo, int inputType) {
	try {
		// The type is clamped to 0..1, so 5 becomes antenna; an out-of-range input number makes
		// set throw, and the method returns -1.
		if (inputType < TUNER_INPUT_CABLE) { inputType = TUNER_INPUT_CABLE;
		}
		if (inputType > TUNER_INPUT_ANTENNA) { inputType = TUNER_INPUT_ANTENNA;
		}
		inputTypes.set(inputNo, new Integer(inputType));
		if (typesCombo != null && inputNo == this.inputNo) {
			typesCombo.setSelectedIndex(inputType);
		}
		return inputType;
	} catch (Throwable t) {
		return -1;
	}
}

protected String getInputsComboName() {
	return "Tuner Input:";
}

protected String getTypesComboName() {
	return "Type:";
}

public Component getControlComponent() {
	if (count > 0) {
		if (inputsCombo == null) {
			// Items are Integers 0 to count-1, so a combo index equals the input number.
			Integer[] inputs = new Integer[count];
			int i;
			for (i = 0; i < count; i++) {
				inputs[i] = new Integer(i);
			}
			inputsCombo = new JComboBox(inputs);
			inputsCombo.addActionListener(this);
		}
		if (typesCombo == null) {
			typesCombo = new JComboBox(TUNER_TYPES);
			typesCombo.addActionListener(this);
		}
		if (controlsPanel == null) {
			controlsPanel = new Panel();
			controlsPanel.add(new Label(getInputsComboName()));
			controlsPanel.add(inputsCombo);
			controlsPanel.add(new Label(getTypesComboName()));
			controlsPanel.add(typesCombo);
		}

		// Reselecting on each call shows state that was set while the combos did not yet exist.
		inputsCombo.setSelectedIndex(getInputNo());
		typesCombo.setSelectedIndex(getInputType(inputNo));
		return controlsPanel;
	} else {
		return null;
	}
}

/** Listen for events from inputsCombo/typesCombo. */
public void actionPerformed(ActionEvent ae) {
	if (ae.getSource() == inputsCombo) {
		this.setInputNo(inputsCombo.getSelectedIndex());
	} else if (ae.getSource() == typesCombo) {
		this.setInputType(this.getInputNo(), typesCombo.getSelectedIndex());
	}
}
}
