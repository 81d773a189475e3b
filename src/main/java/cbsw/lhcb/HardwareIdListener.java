/*
 * Stores the text of the chosen Devices menu item as the hardwareId preference, which the panel
 * constructor reads once at startup.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

class HardwareIdListener implements ActionListener {
		final JPDMDBDepp owner;
		HardwareIdListener(JPDMDBDepp owner) {this.owner = owner;}
		public void actionPerformed(ActionEvent evt) {
		JMenuItem mi = (JMenuItem)evt.getSource();
		owner.typePrefs.put("hardwareId", mi.getText());
	}
}
