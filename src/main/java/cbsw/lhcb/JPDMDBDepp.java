package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JPDMDBDepp extends GuiJPanel {

	/**
	 * Sizes the dbJF and dbJP arrays; the constructor opens one frame for each entry.
	 */
	final int nDB = 1;

	JFrame[] dbJF = new JFrame[nDB];
	DBJP[] dbJP = new DBJP[nDB];

	public enum DeppBuffer {
		STATUS(0), CONFIG(0x80), GBTXSMBRD(0x40), GBTXSMB(0xC0);
		int base;
		DeppBuffer(int base) {this.base = base;}
	}
	
	public enum DeppBase {
		CONFIG(0x80), GBTXSMB(0xC0); // Base buffer for sockets (GBTX)
		int base;
		DeppBase(int base) {this.base = base;}
	}

	public enum Trigger {
		SMBREAD, SMBWRITE
	}
	
	// static class to write the GBTX
	public static class GbtxDepp {

		public enum Trigger {
			SMBREAD, SMBWRITE
		}

		// Read the GBTX configuration from a Gbt file, and write it in the PDM
		static void load(JniAdeptDepp depp, int device) {
			
			// This is the same node the constructor passes to GuiJPanel, so the remembered GBT
			// path is stored with the panel's other settings.
			final Preferences typePrefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node(JPDMDBDepp.class.getSimpleName());
			JFileChooser jfc = new JFileChooser(typePrefs.get("gbtx.path", "."));
			jfc.setFileFilter(new FileNameExtensionFilter("GBTX settings (GBT)","gbt"));
			if(jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
			// The path is stored before the file is read, so it is kept even if reading fails.
			typePrefs.put("gbtx.path", jfc.getSelectedFile().getAbsolutePath());
			try {
				BufferedReader br = new BufferedReader(new FileReader(jfc.getSelectedFile()));
				String line;
				// Bytes 0 to 4 hold the header filled in below; register values start at index 5.
				int index = 5;
				// Room for 5 header bytes plus at most 366 register bytes.
				byte[] byteLines = new byte[371];
				do {
					line = br.readLine();
					if(line == null) break;
					// Each line holds one hexadecimal value and only its low 8 bits are kept, so
					// "1FF" becomes 0xFF. A line that is not hex throws NumberFormatException,
					// which is not caught here.
					int value = Integer.parseInt(line, 16);
					byteLines[index++] = (byte) (value & 255);
					// Lines after the 366th are ignored; a shorter file sends fewer bytes.
					if(index >= 371) break; // GBTX has 366 registers
				} while(true);
				// The size counts every byte after the two size bytes: a full file gives 371 - 2 =
				// 369, an empty file gives 3 (header only).
				int payLoadSize = index - 2;
				// Low byte first: 369 is sent as 0x71, 0x01.
				byteLines[0] = (byte) (payLoadSize & 0xff);
				byteLines[1] = (byte) ((payLoadSize >> 8) & 255);
				// Only the low 8 bits of device are sent.
				byteLines[2] = (byte) (device & 255);
				byteLines[3] = 0; // Function = SMBWrite
				byteLines[4] = 0; // Controls: ERC, Inc, Op1, Op0
				// Activate the interruption
				byte[] bitS = { (byte)0xC0, 0, (byte)0xC1, 0 };
				// These two address/value writes go out before the payload is pushed to 0xC2. If
				// push fails, they have already been written.
				depp.put(bitS);
				depp.push((byte) 0xc2, byteLines);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JniAdeptDepp.DeppException de) {
				System.out.println("Depp exception");
			}
			
		}
		
		// Execute the xfer command
		static void xfer(JniAdeptDepp depp, Trigger trigger) {
			// Three address/value pairs are written in one put, in this order. A DeppException is
			// dropped, so a failed transfer is not reported.
			try {
				// Prepare the xfer command
				byte xfer[] = new byte[6];
				xfer[0] = (byte)0x80; xfer[1] = 0; // SET_ADDR
				xfer[2] = (byte)0x81; xfer[3] = 0; // SET_NBR_BYTES
				// SMBWRITE sends 2; any other trigger sends 1.
				xfer[4] = (byte)0x82; xfer[5] = (trigger == Trigger.SMBWRITE) ? (byte)2:(byte)1; // TRANSFER
				depp.put(xfer);
			} catch (JniAdeptDepp.DeppException de) {
			}
		}

	}
	
	// This panel displays the registers for the GBTX
	public class DBJP extends JPanel {

		int iDB;
		GuiTable[] guiTables = new GuiTable[6];

		public DBJP(int iDB) {
			super();
			this.iDB = iDB;
			// Six tables. Each one reads its base, size, width and title from preferences,
			// defaulting to 0, 64, 2 and "Buffer n".
			for(int n = 0; n< 6; n++) {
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

	ActionListener exitAL = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Exits at once. Unlike CloseDeppListener, this does not close the depp first.
			System.exit(0);
		}

	};

	public JPDMDBDepp(JMenuBar menuBar) {

		// The preference node is the package node plus "JPDMDBDepp".
		super(Preferences.userNodeForPackage(JPDMDBDepp.class).node(JPDMDBDepp.class.getSimpleName()), "");

		// The menu bar
		JMenu mainMenu = new JMenu("Main");
		JMenuItem exitMI = new JMenuItem("Exit"); 
		exitMI.addActionListener(exitAL);
		mainMenu.add(exitMI);
		menuBar.add(mainMenu);

		// One frame per DB core
		for(int iDB=0; iDB<nDB; iDB++) {
			dbJF[iDB] = new JFrame("DB core "+iDB);
			JMenuBar menuBarDB = new JMenuBar();
			dbJF[iDB].setJMenuBar(menuBarDB);
			dbJP[iDB] = new DBJP(iDB);
			dbJF[iDB].getContentPane().add(dbJP[iDB]);
			dbJF[iDB].pack();
			// The DB frames are shown while main is still building its own frame, so they appear
			// before it.
			dbJF[iDB].setVisible(true);

		}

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
			// This must run before any component is created; components made earlier keep the
			// previous look and feel. On failure only a message is printed and the default stays.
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
		// Closing this window ends the program. The DB core frames keep JFrame's default, which
		// only hides them.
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
