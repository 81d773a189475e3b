package cbsw.lhcb;

import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;
import cbsw.lhcb.JPDMDBDepp.DeppBuffer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;

// Panel to write the GBTX: Load sends a Gbt file through the SMB write buffer, Read asks for a read,
// and the table shows the SMB read buffer.
public class GbtxDepp extends JPanel {

	public enum Trigger {
		SMBREAD, SMBWRITE
	}

	final JniAdeptDepp depp;
	final int device;
	// Bases of the SMB write and read buffers, and where in the config buffer xfer writes its code
	int smbWrite = DeppBuffer.GBTXSMB.base, smbRead = DeppBuffer.GBTXSMBRD.base, configBase = DeppBuffer.CONFIG.base, configOffset = 0;

	public GbtxDepp(String title, JniAdeptDepp depp, int device) {
		super(new BorderLayout());
		this.depp = depp;
		this.device = device;
		setBorder(BorderFactory.createTitledBorder(title));
		JPanel buttons = new JPanel();
		JButton button = new JButton("Load");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				load();
				xfer(JPDMDBDepp.Trigger.SMBWRITE);
			}
		});
		buttons.add(button);
		button = new JButton("Read");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				xfer(JPDMDBDepp.Trigger.SMBREAD);
			}
		});
		buttons.add(button);
		add(buttons, BorderLayout.NORTH);
	}

	public void setDeppSmbBase(int write, int read) {
		smbWrite = write;
		smbRead = read;
	}

	public void setDeppConfigBase(int base, int offset) {
		configBase = base;
		configOffset = offset;
	}

	// The status table is made when the panel is first shown, once its callers have set the bases
	public void addNotify() {
		super.addNotify();
		if(getComponentCount() > 1) return;
		JTable table = new GuiTable(depp, smbRead, 64).makeStatusTable(8);
		table.setPreferredScrollableViewportSize(new Dimension(320, 80));
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	// Read the GBTX configuration from a Gbt file, and write it in the PDM
	void load() {
		
		// This is the same node JPDMDBDepp's constructor passes to GuiJPanel, so the remembered GBT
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
			byte[] bitS = { (byte)smbWrite, 0, (byte)(smbWrite+1), 0 };
			// These two address/value writes go out before the payload is pushed to the data port. If
			// push fails, they have already been written.
			depp.put(bitS);
			depp.push((byte)(smbWrite+2), byteLines);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JniAdeptDepp.DeppException de) {
			System.out.println("Depp exception");
		}
		
	}
	
	// Execute the xfer command
	void xfer(JPDMDBDepp.Trigger trigger) {
		// Three address/value pairs are written in one put, in this order. A DeppException is
		// dropped, so a failed transfer is not reported.
		try {
			// Prepare the xfer command
			byte xfer[] = new byte[6];
			xfer[0] = (byte)configBase; xfer[1] = (byte)configOffset; // SET_ADDR
			xfer[2] = (byte)(configBase+1); xfer[3] = (byte)(configOffset>>8); // SET_NBR_BYTES
			// SMBWRITE sends 2; any other trigger sends 1.
			xfer[4] = (byte)(configBase+2); xfer[5] = (trigger == JPDMDBDepp.Trigger.SMBWRITE) ? (byte)2:(byte)1; // TRANSFER
			depp.put(xfer);
		} catch (JniAdeptDepp.DeppException de) {
		}
	}

}
