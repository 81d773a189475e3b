/*
 * Starts the JPDMDBDepp program once against the board image and drives its windows through
 * Harness, checking the bytes its controls write and the preferences they store. The setup stores
 * one status table's settings and the read-side bytes that table should show, before main builds
 * the windows. The tests share the one running program, so closeAndExit reopens the board it
 * closes.
 */
package cbsw.lhcb;

import static cbsw.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class JPDMDBDeppTest {

	static JPDMDBDepp pdmdb;

	@BeforeClass
	public static void start() throws Exception {
		reset();
		// The same node GbtxDepp.load uses: the package node of JPDMDBDepp plus the class's simple
		// name.
		Preferences typePrefs = Preferences.userRoot().node("cbsw/lhcb/JPDMDBDepp");
		typePrefs.putInt("base.1", 0x30);
		typePrefs.putInt("size.1", 6);
		typePrefs.putInt("width.1", 4);
		typePrefs.put("title.1", "Status 1");
		Preferences.userRoot().node("Hardware/Xilinx/pdm").put("connectionName", "PDM");
		poke(true, 0x30, 0, 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC);
		JPDMDBDepp.main(new String[0]);
		pdmdb = find(null, JPDMDBDepp.class, null);
	}

	@Test
	public void statusTablesShowTheBuffersThePreferencesName() throws Exception {
		JTable table = find(find(null, JPanel.class, "Status 1"), JTable.class, null);
		// Size 6 at width 4 gives (6 + 4 - 1)/4 = 2 rows and 4 + 1 = 5 columns; row 1 starts at
		// address 4, and its column 2 is data[5], 0xBC.
		assertEquals(2, table.getRowCount());
		assertEquals(5, table.getColumnCount());
		assertEquals("0004", table.getValueAt(1, 0));
		assertEquals("BC", table.getValueAt(1, 2));
		poke(true, 0x30, 1, 0xEF);
		waitFor("the table to read again", () -> "EF".equals(table.getValueAt(0, 2)));
	}

	@Test
	public void toggleButtonsWriteTheirBit() throws Exception {
		click(null, "tog3");
		// tog3 is expected to set bit 3, 1 << 3 = 0x08.
		assertEquals(0x08, written(0x80, 0, 1)[0]);
	}

	@Test
	public void checkBoxesKeepEachOthersBits() throws Exception {
		click(null, "cb1");
		click(null, "cb4");
		// cb1 and cb4 give 0x02 | 0x10 = 0x12; clicking cb1 again clears only its own bit, leaving
		// 0x10.
		assertEquals(0x12, written(0x80, 3, 1)[0]);
		click(null, "cb1");
		assertEquals(0x10, written(0x80, 3, 1)[0]);
	}

	@Test
	public void writeAllGbtxLoadsAndSendsEachDevice() throws Exception {
		File[] gbt = new File[3];
		for(int i = 0; i < 3; i++) {
			gbt[i] = File.createTempFile("gbtx" + i, ".gbt");
			Files.writeString(gbt[i].toPath(), "A" + i + "\n");
		}
		poke(false, 0x80, 0, 0);
		clickAndChoose(null, "writeAllGBTX", gbt);
		// Each file holds one value, so the last load sends size 5 + 1 - 2 = 4 and its value 0xA2
		// at offset 5.
		waitFor("the last device", () -> written(0xC0, 5, 1)[0] == 0xA2);
		assertArrayEquals(new int[] {4, 0, 1, 0, 0}, written(0xC0, 0, 5));
		// Offset 0 was cleared beforehand, so reading 2 there shows the SMBWRITE code that xfer
		// writes.
		waitFor("the transfer", () -> written(0x80, 0, 1)[0] == 2);
	}

	@Test
	public void actionsWindowIsShownAndDismissed() throws Exception {
		click(pdmdb.getRootPane(), "Actions...");
		assertTrue(pdmdb.actionsJF.isShowing());
		click(null, "dismiss");
		assertFalse(pdmdb.actionsJF.isShowing());
	}

	@Test
	public void mgtPanelSendsItsSettings() throws Exception {
		JPanel mgt1 = find(find(null, JFrame.class, "DB core 0"), JPanel.class, "MGT.1");
		click(mgt1, "rx.polarity");
		enter(find(mgt1, JTextField.class, "loopback"), "3");
		click(mgt1, "Send");
		assertArrayEquals(new int[] {0x02, 0, 3, 0, 0, 0, 0x01, 0}, written(0x80, 24, 8));
		assertTrue(Preferences.userRoot().node("cbsw/lhcb/DBJP.0/MGT.1").getBoolean("rx.polarity", false));
	}

	@Test
	public void devicesMenuStoresTheHardwareId() throws Exception {
		click(pdmdb.getRootPane(), "pdm");
		assertEquals("pdm", pdmdb.typePrefs.get("hardwareId", ""));
	}

	@Test
	public void closeAndExit() throws Exception {
		for(String item : new String[] {"Close", "Close and exit", "Exit"}) {
			JMenuItem mi = find(pdmdb.getRootPane(), JMenuItem.class, item);
			exitStatus = -1;
			// Harness's security manager turns the System.exit call into a SecurityException,
			// which edt rethrows, and records status 0.
			assertThrows(SecurityException.class, () -> edt(() -> mi.doClick(0)));
			assertEquals(0, exitStatus);
			assertFalse(pdmdb.depp.OK());
		}
		// Reopened so that tests running afterward find the board open.
		pdmdb.depp.open();
	}
}
