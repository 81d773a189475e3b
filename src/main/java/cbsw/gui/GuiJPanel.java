package cbsw.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel whose settings live in preferences: typePrefs is the node it is given, prefs its child
 * of the given name (the same node for "").
 */
public class GuiJPanel extends JPanel {

	public Preferences typePrefs;
	public Preferences prefs;

	public GuiJPanel(Preferences typePrefs, String name) {
		super();
		this.typePrefs = typePrefs;
		prefs = typePrefs.node(name);
	}

	/**
	 * A text field showing the property's stored text. With repeat set, each Enter stores the raw
	 * text under the field's name. With a colLabel the field is put in a panel of that title.
	 */
	public JTextField makeTF(String property, String prefDeflt, int width, String colLabel, String toolTip, boolean repeat) {
		JTextField tf = new JTextField(prefs.get(property, prefDeflt), width);
		tf.setName(property);
		if(repeat) {
			tf.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					JTextField tf = (JTextField) evt.getSource();
					prefs.put(tf.getName(), tf.getText());
				}
			});
		}
		tf.setToolTipText(toolTip);
		if(colLabel != null) {
			JPanel panel = new JPanel();
			panel.setBorder(BorderFactory.createTitledBorder(colLabel));
			panel.add(tf);
		}
		return tf;
	}

	/**
	 * A check box showing the property's stored selection. With repeat set, each click stores the
	 * selection under the box's name.
	 */
	public JCheckBox makeCheckBox(String property, String label, boolean deflt, boolean repeat) {
		JCheckBox cb = new JCheckBox(label, prefs.getBoolean(property, deflt));
		cb.setName(property);
		if(repeat) {
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					JCheckBox cb = (JCheckBox) evt.getSource();
					prefs.putBoolean(cb.getName(), cb.isSelected());
				}
			});
		}
		return cb;
	}
}
