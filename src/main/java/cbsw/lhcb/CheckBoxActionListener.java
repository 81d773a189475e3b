package cbsw.lhcb;

import cbsw.instrument.adept.JniAdeptDepp;
import cbsw.lhcb.JPDMDBDepp.DeppBuffer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class CheckBoxActionListener implements ActionListener {
	final JPDMDBDepp owner;
	// Byte 3 of CONFIG as the check boxes set it
	int bits = 0;
	CheckBoxActionListener(JPDMDBDepp owner) {this.owner = owner;}
	public void actionPerformed(ActionEvent evt) {
		JCheckBox cb= (JCheckBox) evt.getSource();
		try {
		for (int i=0; i<8; i++) {
			if(cb.getName().equals("cb"+i)) {
				// Checkbox "cbi" sets or clears only its own bit of byte 3 of CONFIG; the bits the
				// other checkboxes set stay. A failed write leaves the bits and the checkbox as
				// they were.
				int b = (cb.isSelected()) ? bits | 1<<i : bits & ~(1<<i);
				owner.depp.putByte(DeppBuffer.CONFIG.base, 3, b);
				bits = b;
			}
		}
	} catch (JniAdeptDepp.DeppException de) {
		cb.setSelected(!cb.isSelected());
		System.out.println("CheckBoxActionListener.actionPerformed(): Depp exception for check box "+cb.getName());
	}
	}
}
