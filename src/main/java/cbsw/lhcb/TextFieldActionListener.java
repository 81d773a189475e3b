/*
 * On Enter, parses the actions field's text as a decimal integer; non-numeric text makes parseInt
 * throw NumberFormatException.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class TextFieldActionListener implements ActionListener {
	final JPDMDBDepp owner;
	TextFieldActionListener(JPDMDBDepp owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent evt) {
		JTextField tf = (JTextField)evt.getSource();
		Integer.parseInt(tf.getText());
	}
}
