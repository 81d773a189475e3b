/*
 * Bound to the "Close" item: closes the owner's device link, then ends the JVM with status 0.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseDeppListener implements ActionListener {
		final JPDMDBDepp owner;
		CloseDeppListener(JPDMDBDepp owner) {this.owner = owner;}
		public void actionPerformed(ActionEvent evt) {
		owner.depp.close();
		System.exit(0);
	}
}
