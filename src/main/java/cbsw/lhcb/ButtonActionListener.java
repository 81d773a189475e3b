/*
 * Handles the actions window's buttons by their component name. A "tog" button writes a one-hot
 * byte to CONFIG, "writeAllGBTX" loads and writes the VTRX and both VTTX devices over SMBus, and
 * "dismiss" hides the window.
 */
package cbsw.lhcb;

import cbsw.instrument.adept.JniAdeptDepp;
import cbsw.lhcb.JPDMDBDepp.DeppBuffer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class ButtonActionListener implements ActionListener {
		final JPDMDBDepp owner;
		ButtonActionListener(JPDMDBDepp owner) {this.owner = owner;}
		public void actionPerformed(ActionEvent evt) {
		JButton b = (JButton) evt.getSource();
		try {
			for(int i=0; i<8; i++) {
				// For "tog3" this writes 1<<3 = 8 to byte 0 of CONFIG, replacing the whole byte.
				// Each name matches at most one i.
				if(b.getName().equals("tog"+i)) owner.depp.putByte(DeppBuffer.CONFIG.base, 0, 1<<i);
			}
			if(b.getName().equals("writeAllGBTX")) {
				// Each device is loaded before its transfer is triggered. A DeppException from any
				// step skips the remaining steps and is printed.
				owner.vtrx.load();
				owner.vtrx.xfer(JPDMDBDepp.Trigger.SMBWRITE);
				owner.vttx[0].load();
				owner.vttx[0].xfer(JPDMDBDepp.Trigger.SMBWRITE);
				owner.vttx[1].load();
				owner.vttx[1].xfer(JPDMDBDepp.Trigger.SMBWRITE);
			} else if(b.getName().equals("dismiss")) {
				owner.actionsJF.setVisible(false);
			}
		} catch (JniAdeptDepp.DeppException de) {
			// The failure is only printed to standard output; nothing is retried or rolled back.
			System.out.println("ButtonActionListener.actionPerformed(): Depp exception for button "+b.getName());
		}
	}
}
