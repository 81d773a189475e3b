/*
 * Builds the main control panel, which opens one JniAdeptDepp link and shares it with three
 * GbtxDepp panels, an actions window and one frame per DB core. The constructor first reads the
 * stored hardwareId and looks up the connection name under Hardware/Xilinx, then connects, and
 * only after that builds the widgets that use depp. The listener classes get this panel as their
 * owner and reach depp, vtrx, vttx, actionsJF and typePrefs directly, so all of these are set
 * before any menu or button can fire. main waits one second, sets the system look and feel, and
 * wraps the panel in an exit-on-close frame.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JPDMDBDepp extends GuiJPanel {

	/**
	 * The number of DB core frames; it sizes dbJF and dbJP and bounds the frame loop.
	 */
	final int nDB = 1;

	JFrame[] dbJF = new JFrame[nDB];
	DBJP[] dbJP = new DBJP[nDB];

	JniAdeptDepp depp;
	GbtxDepp vtrx;
	GbtxDepp[] vttx = new GbtxDepp[2];
	JFrame actionsJF;

	/**
	 * Byte base addresses on the link. CONFIG at 0x80 is written at fixed offsets: byte 0 by the
	 * toggle buttons, byte 3 by the check boxes, and from byte 16 by the MGT panels.
	 */
	public enum DeppBuffer {
		STATUS(0), CONFIG(0x80), GBTXSMBRD(0x40), GBTXSMB(0xC0);
		int base;
		DeppBuffer(int base) {this.base = base;}
	}
	
	/**
	 * Holds the same CONFIG and GBTXSMB bases as DeppBuffer.
	 */
	public enum DeppBase {
		CONFIG(0x80), GBTXSMB(0xC0); // Base buffer for sockets (GBTX)
		int base;
		DeppBase(int base) {this.base = base;}
	}

	/**
	 * Passed to GbtxDepp.xfer; the button listener uses SMBWRITE.
	 */
	public enum Trigger {
		SMBREAD, SMBWRITE
	}
	
	// This panel displays the registers for the GBTX
	public class DBJP extends JPanel {

		int iDB;
		/**
		 * Six register tables, filled in order by the constructor loop.
		 */
		GuiTable[] guiTables = new GuiTable[6];

		public DBJP(int iDB) {
			super();
			this.iDB = iDB;
			for(int n = 0; n< 6; n++) {
				// Table n takes base.n, size.n, width.n and title.n from typePrefs, with defaults
				// 0, 64, 2 and "Buffer n", so with no stored values all six tables get base 0 and
				// size 64. As an inner class it uses the outer depp, so it must be built after the
				// connection is made.
				guiTables[n] = new GuiTable(depp,
						typePrefs.getInt("base."+n, 0),
						typePrefs.getInt("size."+n, 64));
				JTable table = guiTables[n].makeStatusTable(typePrefs.getInt("width."+n, 2));
				table.setPreferredScrollableViewportSize(new Dimension(120,400));
				JScrollPane tableScrollPane = new JScrollPane(table);
				JPanel panel = new JPanel();
				panel.add(tableScrollPane);
				panel.setBorder(
						BorderFactory.createTitledBorder(
								typePrefs.get("title."+n, "Buffer "+n)
								)
						);
				add(panel);
			}
		}

	}

	/**
	 * Ends the JVM without closing the depp link, unlike the Close items.
	 */
	ActionListener exitAL = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}

	};

	public JPDMDBDepp(JMenuBar menuBar) {

		// Preferences are the user node for package cbsw.lhcb, with a child named "JPDMDBDepp".
		super(Preferences.userNodeForPackage(JPDMDBDepp.class).node(JPDMDBDepp.class.getSimpleName()), "");

		// The board of the hardwareId preference, opened before the DB core frames read it
		String hardwareId = typePrefs.get("hardwareId", "default");
		// Read from Hardware/Xilinx/<hardwareId>, defaulting to "Chimaera2". It is read only here,
		// so a hardwareId stored later from the Devices menu counts only for the next
		// construction.
		depp = new JniAdeptDepp(Preferences.userRoot().node("Hardware/Xilinx").node(hardwareId).get("connectionName", "Chimaera2"), null);
		depp.connect();

		// The GBTX panels, on the default bases
		vtrx = new GbtxDepp("VTRX", depp, 2);
		// The third GbtxDepp argument is 2 for VTRX and 0 or 1 for the two VTTX panels.
		add(vtrx);
		for(int i=0; i<vttx.length; i++) {
			vttx[i] = new GbtxDepp("VTTX "+i, depp, i);
			add(vttx[i]);
		}

		// The actions window, hidden until shown from the menu
		actionsJF = new JFrame("Actions");
		// Eight columns and any number of rows: the toggles fill the first row, the check boxes
		// the second, and Write, Dismiss and the text field the third.
		JPanel actionsJP = new JPanel(new GridLayout(0, 8));
		ButtonActionListener buttonAL = new ButtonActionListener(this);
		CheckBoxActionListener checkBoxAL = new CheckBoxActionListener(this);
		// The listeners dispatch on the component name, not the label, so names must keep the
		// "tog"+i and "cb"+i forms.
		for(int i=0; i<8; i++) actionsJP.add(makeButton("Toggle "+i, "tog"+i, buttonAL));
		for(int i=0; i<8; i++) {
			JCheckBox cb = new JCheckBox("Bit "+i);
			cb.setName("cb"+i);
			cb.addActionListener(checkBoxAL);
			actionsJP.add(cb);
		}
		actionsJP.add(makeButton("Write all GBTX", "writeAllGBTX", buttonAL));
		actionsJP.add(makeButton("Dismiss", "dismiss", buttonAL));
		JTextField tf = new JTextField(6);
		tf.addActionListener(new TextFieldActionListener(this));
		actionsJP.add(tf);
		actionsJF.getContentPane().add(actionsJP);
		// Packed but not shown; the "Actions..." item makes it visible.
		actionsJF.pack();

		// The menu bar
		JMenu mainMenu = new JMenu("Main");
		JMenu deviceMenu = new JMenu("Devices");
		HardwareIdListener hardwareIdAL = new HardwareIdListener(this);
		try {
			// Each child node of Hardware/Xilinx becomes a Devices item. If childrenNames throws,
			// the exception is swallowed and the Devices menu stays empty.
			for(String name : Preferences.userRoot().node("Hardware/Xilinx").childrenNames()) {
				JMenuItem mi = new JMenuItem(name);
				mi.addActionListener(hardwareIdAL);
				deviceMenu.add(mi);
			}
		} catch (BackingStoreException e) {
		}
		mainMenu.add(deviceMenu);
		JMenuItem mi = new JMenuItem("Actions...");
		mi.addActionListener(new ShowActionsListener(this));
		mainMenu.add(mi);
		mi = new JMenuItem("Close");
		mi.addActionListener(new CloseDeppListener(this));
		mainMenu.add(mi);
		mi = new JMenuItem("Close and exit");
		mi.addActionListener(new CloseDeppExitListener(this));
		mainMenu.add(mi);
		JMenuItem exitMI = new JMenuItem("Exit"); 
		exitMI.addActionListener(exitAL);
		mainMenu.add(exitMI);
		menuBar.add(mainMenu);

		// One frame per DB core
		for(int iDB=0; iDB<nDB; iDB++) {
			// Each DB frame gets its own empty menu bar, the register panel in the centre and the
			// two MGT panels to the south, and is shown at once.
			dbJF[iDB] = new JFrame("DB core "+iDB);
			JMenuBar menuBarDB = new JMenuBar();
			dbJF[iDB].setJMenuBar(menuBarDB);
			dbJP[iDB] = new DBJP(iDB);
			dbJF[iDB].getContentPane().add(dbJP[iDB]);
			JPanel mgtJP = new JPanel();
			mgtJP.add(new MGTPanel(depp, iDB, 0));
			mgtJP.add(new MGTPanel(depp, iDB, 1));
			dbJF[iDB].getContentPane().add(mgtJP, BorderLayout.SOUTH);
			dbJF[iDB].pack();
			dbJF[iDB].setVisible(true);

		}

	}

	JButton makeButton(String label, String name, ActionListener al) {
		JButton b = new JButton(label);
		// The name is what ButtonActionListener compares.
		b.setName(name);
		b.addActionListener(al);
		return b;
	}

	public static void main(String[] args) {

		try {
			Thread.sleep(1000); // Wait to the depp to become ready
		} catch (InterruptedException ex) {
			System.err.println("Warning: "+ex.getMessage());
		}

		// Try to use the system look and feel
		String sys = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(sys);
		} catch (UnsupportedLookAndFeelException ex1) {
			// Not installed on this platform
			System.err.println("Warning: UnsupportedLookAndFeel: "+sys);
		}
		catch (Exception ex2) {
			// Some other problem
			System.err.println("Error loading "+sys+": "+ex2);
		}

		// The main window
		JFrame mainFrame = new JFrame("JPDMDBDepp");
		// Closing the main window ends the JVM without closing the depp link.
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container mainPane = mainFrame.getContentPane();
		mainPane.setLayout(new BorderLayout());

		// A menubar
		JMenuBar menuBar = new JMenuBar();
		mainFrame.setJMenuBar(menuBar);

		// The main panel
		JPDMDBDepp mP = new JPDMDBDepp(menuBar);
		mainPane.add(mP, BorderLayout.NORTH);

		// Now finish main windows
		mainFrame.pack();
		mainFrame.setVisible(true);

	}

}
