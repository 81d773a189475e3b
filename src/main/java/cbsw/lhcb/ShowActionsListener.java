/*
 * Shows the owner's packed actions window when "Actions..." is chosen from the Main menu.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowActionsListener implements ActionListener {
	final JPDMDBDepp owner;
	ShowActionsListener(JPDMDBDepp owner) {this.owner = owner;}
	public void actionPerformed(ActionEvent evt) {
		owner.actionsJF.setVisible(true);
	}
}
