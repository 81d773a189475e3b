/*
 * Starts JRichTBTrigger once against the board image and checks, through its windows, the bytes
 * its controls write at buffer 0, the counters it reads back, the preferences it keeps and how it
 * handles the board. The setup stores a trigger source and deadtime, fills the written side with
 * bytes the program must overwrite, and records what start wrote and showed before any test
 * changes it. The counter window is found by its title and read through text.
 */
package cbsw.lhcb;

import static cbsw.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cbsw.gui.CellArray;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class JRichTBTriggerTest {

	static Preferences prefs;
	static JRichTBTrigger trigger;
	static JFrame counters;
	static int[] atStart;
	static boolean[] shownAtStart;

	@BeforeClass
	public static void start() throws Exception {
		reset();
		prefs = Preferences.userRoot().node("cbsw/lhcb/JRichTBTrigger");
		prefs.putInt("trgsrc", 4);
		prefs.putInt("deadtime", 300);
		Preferences.userRoot().node("Hardware/Xilinx/tb").put("connectionName", "TB");
		// Offset 1 starts as 0xFF, so the 0 expected there later shows the program wrote it at
		// start.
		poke(false, 0, 0, 0, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0);
		JRichTBTrigger.main(new String[0]);
		trigger = find(null, JRichTBTrigger.class, "JRichTBTrigger");
		atStart = written(0, 0, 10);
		shownAtStart = new boolean[] {find(trigger, JRadioButton.class, "trg.4").isSelected(),
				find(trigger, JRadioButton.class, "DB 7").isSelected(), find(trigger, JRadioButton.class, "LED").isSelected()};
		counters = find(null, JFrame.class, "JRichTbTrigger Counters");
	}

	// The count (0) or rate (1) shown by a counter
	static String text(String counter, int field) throws Exception {
		return ((JTextField)find(counters, JPanel.class, counter).getComponent(field)).getText();
	}

	@Test
	public void startPushesStoredSettingsAndWhatTheWindowShows() throws Exception {
		// Offset 0 holds trgsrc 4, and offsets 6 and 7 hold the deadtime 300 low byte first, 0x2C
		// then 0x01.
		assertArrayEquals(new int[] {4, 0, 0x80, 0, 0, 0, 0x2c, 0x01, 100, 0}, atStart);
		assertArrayEquals(new boolean[] {true, true, false}, shownAtStart);
	}

	@Test
	public void triggerSourceLedAndGates() throws Exception {
		click(trigger, "trg.9");
		assertEquals(9, written(0, 0, 1)[0]);
		// Choosing source 9 writes 9 at offset 0 and also stores trgsrc.9 in the RICHTB node.
		assertEquals("trgsrc.9", Preferences.userRoot().node("RICHTB").get("RunControl.trigsource", ""));
		click(trigger, "LED");
		assertEquals(0x40, written(0, 3, 1)[0]);
		click(trigger, "DB 2");
		// DB 2 sets bit 2, 0x04, at offset 1 and stores db2 as false.
		assertEquals(0x04, written(0, 1, 1)[0]);
		assertFalse(prefs.getBoolean("db2", true));
		click(trigger, "DB 2");
		click(trigger, "LED");
		assertEquals(0, written(0, 1, 1)[0]);
		assertEquals(0, written(0, 3, 1)[0]);
	}

	@Test
	public void deadtimeAndPulseDelayAreClamped() throws Exception {
		JTextField deadtime = find(trigger, JTextField.class, "deadtime");
		poke(false, 0, 2, 0);
		enter(deadtime, "600");
		// 600 is written as 511, 0x01FF, and offset 2, cleared just before, is set to 0x80 again.
		assertArrayEquals(new int[] {0xFF, 0x01}, written(0, 6, 2));
		assertEquals(0x80, written(0, 2, 1)[0]);
		enter(find(trigger, JTextField.class, "pulse_delay"), "5");
		// A pulse delay of 5 is written as 10.
		assertArrayEquals(new int[] {10, 0}, written(0, 8, 2));
		// The NumberFormatException thrown on the event thread reaches the test through edt, and
		// the stored deadtime stays 511.
		assertThrows(NumberFormatException.class, () -> enter(deadtime, "abc"));
		assertEquals(511, prefs.getInt("deadtime", 0));
	}

	@Test
	public void countersRatesAndGateCells() throws Exception {
		// 0x10, 0x27, 0, 0 at offset 12 is 0x2710 = 10000, shown zero-padded to ten digits.
		poke(true, 0, 12, 0x10, 0x27, 0, 0);
		// 0x05 has bits 0 and 2 set; x = 10, 30 and 50 sample the first three cells, so the first
		// and third must be green and the second not.
		poke(true, 0, 0x2e, 0x05);
		waitFor("Counter D", () -> text("Counter D", 0).equals("0000010000"));
		CellArray cells = find(trigger, CellArray.class, null);
		BufferedImage image = new BufferedImage(160, 20, BufferedImage.TYPE_INT_RGB);
		waitFor("gate cells", () -> {
			edt(() -> cells.paint(image.getGraphics()));
			return image.getRGB(10, 10) == Color.green.getRGB() && image.getRGB(30, 10) != Color.green.getRGB() && image.getRGB(50, 10) == Color.green.getRGB();
		});
		ActionEvent tick = new ActionEvent(this, 0, null);
		edt(() -> { for(int i = 0; i < 100; i++) trigger.actionPerformed(tick); });
		Thread.sleep(500);
		edt(() -> {
			// The count rises by 1024, to 0x2B10, after about 500 ms; poking inside edt keeps
			// timer ticks from running between the poke and the 100 calls.
			poke(true, 0, 12, 0x10, 0x2b, 0, 0);
			for(int i = 0; i < 100; i++) trigger.actionPerformed(tick);
		});
		String rate = text("Counter D", 1);
		assertTrue(rate, rate.endsWith(" Hz") && Double.parseDouble(rate.replace("Hz", "")) > 100);
	}

	@Test
	public void counterResets() throws Exception {
		click(trigger, "LED");
		click(counters, "All");
		// With LED on, the All reset writes 1 at offset 2 while offset 3 keeps the LED bit 0x40.
		assertArrayEquals(new int[] {1, 0x40}, written(0, 2, 2));
		click(trigger, "LED");
		click(counters, "Pulser");
		// Pulser writes 2 and Beam writes 4 at offset 2.
		assertEquals(2, written(0, 2, 1)[0]);
		click(counters, "Beam");
		assertEquals(4, written(0, 2, 1)[0]);
	}

	@Test
	public void logCountersWritesAnElogEntry() throws Exception {
		File log = new File(System.getenv("ELOG_LOG"));
		log.delete();
		Preferences.userRoot().node("RICHTB").putBoolean("autolog", true);
		// 7 at offset 0 of the read side becomes Counter A's count, which the log entry must
		// carry.
		poke(true, 0, 0, 7, 0, 0, 0);
		waitFor("Counter A", () -> text("Counter A", 0).equals("0000000007"));
		click(counters, "Log counters");
		waitFor("the elog entry", () -> log.exists() && Files.readString(log.toPath()).contains("<td>Counter A</td><td>7</td>"));
		assertTrue(Files.readString(log.toPath()).contains("Subject=Trigger counters\nSystem=Rich\n"));
	}

	@Test
	public void devicesMenuStoresTheHardwareId() throws Exception {
		click(trigger, "tb");
		assertEquals("tb", prefs.get("hardwareId", ""));
	}

	@Test
	public void importLoadsAPreferencesFile() throws Exception {
		Preferences node = Preferences.userRoot().node("Hardware/Xilinx/imported");
		node.put("connectionName", "Imported");
		File xml = File.createTempFile("prefs", ".xml");
		try(FileOutputStream out = new FileOutputStream(xml)) {
			node.exportSubtree(out);
		}
		// The node is exported and then removed, so only the import can bring it back.
		node.removeNode();
		clickAndChoose(trigger, "Import...", xml);
		waitFor("the imported node", () -> Preferences.userRoot().node("Hardware/Xilinx/imported").get("connectionName", "").equals("Imported"));
	}

	@Test
	public void cosmixerMenuShowsItsWindow() throws Exception {
		click(trigger, "Cosmixer");
		assertTrue(find(null, JFrame.class, "JCosmixerDepp").isShowing());
	}

	@Test
	public void gbtxPanelsLoadAndRead() throws Exception {
		File gbt = File.createTempFile("vtrx", ".gbt");
		poke(false, 0, 0x0e, 0);
		Files.writeString(gbt.toPath(), "1FF\n12\n34\n");
		clickAndChoose(find(trigger, GbtxDepp.class, "PDMDB0 VTRX I2C"), "Load", gbt);
		waitFor("the GBTX bytes", () -> written(0, 0x0e, 1)[0] == 2);
		assertArrayEquals(new int[] {6, 0, 2, 0, 0, 0xFF, 0x12, 0x34}, written(0xC0, 0, 8));
		GbtxDepp pdmdb1 = find(trigger, GbtxDepp.class, "PDMDB1 VTRX I2C");
		poke(true, 0x20, 9, 0xAB);
		click(pdmdb1, "Read");
		assertEquals(1, written(0, 0x0f, 1)[0]);
		JTable table = find(pdmdb1, JTable.class, null);
		waitFor("the SMB read buffer", () -> "AB".equals(table.getValueAt(1, 2)));
	}

	@Test
	public void droppedBoardIsReopenedWithTheSettings() throws Exception {
		GbtxDepp panel = find(trigger, GbtxDepp.class, "PDMDB0 VTRX I2C");
		int trgsrc = prefs.getInt("trgsrc", 0);
		// Closing on the event thread drops the board; it is expected to be reopened and trgsrc
		// written again over the 0xEE poked at offset 0.
		edt(() -> panel.depp.close());
		poke(false, 0, 0, 0xEE);
		waitFor("the board to reopen", () -> panel.depp.OK() && written(0, 0, 1)[0] == trgsrc);
	}

	@Test
	public void exitClosesTheBoard() throws Exception {
		GbtxDepp panel = find(trigger, GbtxDepp.class, "PDMDB0 VTRX I2C");
		JMenuItem exit = find(trigger, JMenuItem.class, "Exit");
		boolean[] open = {true};
		assertThrows(SecurityException.class, () -> edt(() -> {
			try {
				exit.doClick(0);
			} finally {
				// Read in finally because the click ends in the SecurityException raised for
				// System.exit.
				open[0] = panel.depp.OK();
			}
		}));
		assertFalse(open[0]);
		assertEquals(0, exitStatus);
		// The board is expected to come back open for the tests that follow.
		waitFor("the board to reopen", () -> panel.depp.OK());
	}
}
