package cbsw.lhcb;

import cbsw.instrument.adept.JniAdeptDepp;
import cbsw.lhcb.JPDMDBDepp.DeppBuffer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class CheckBoxActionListener implements ActionListener {
	final JPDMDBDepp owner;
	CheckBoxActionListener(JPDMDBDepp owner) {this.owner = owner;}
	public void actionPerformed(ActionEvent evt) {
		JCheckBox cb= (JCheckBox) evt.getSource();
		try {
		for (int i=0; i<8; i++) {
			if(cb.getName().equals("cb"+i)) {
				// Checkbox "cbi" writes only its own bit to byte 3 of CONFIG, either 1<<i or 0,
				// which clears any bit another checkbox set.
				int b = (cb.isSelected()) ? 1<<i : 0;
				owner.depp.putByte(DeppBuffer.CONFIG.base, 3, b);
			}
		}
	} catch (JniAdeptDepp.DeppException de) {
	}
	}
}
