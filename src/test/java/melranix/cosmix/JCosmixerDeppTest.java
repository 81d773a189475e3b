/*
 * Tests the JCosmixerDepp window by seeding its stored preferences, starting it through main,
 * driving its Swing controls on the event thread and checking the bytes it writes to the board or
 * the values it shows. The board is reached only through harness helpers: written reads back bytes
 * sent to an address and offset, and poke plants counter bytes for the program to read. State is
 * shared across tests through the static frame, component and preferences node, so the tests must
 * not rely on one another's order.
 */
package melranix.cosmix;

import static cbsw.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class JCosmixerDeppTest {

	static Preferences prefs;
	static JFrame frame;
	static JCosmixerDepp cosmixer;
	/**
	 * Captured once at startup, before any test changes a setting, so the start-up check still
	 * holds whichever test runs first.
	 */
	static int[] thresholdAtStart, streamsAtStart;

	@BeforeClass
	public static void start() throws Exception {
		reset();
		prefs = Preferences.userRoot().node("melranix/cosmix/JCosmixerDepp");
		// Seeded before main runs so the program has these values to send at start: threshold 1000
		// is 0x03E8, which appears below as the bytes 0xE8, 0x03.
		prefs.putInt("threshold3", 1000);
		prefs.putInt("stretch2", 7);
		prefs.putInt("coincidence_mask4", 5);
		JCosmixerDepp.main(new String[0]);
		frame = find(null, JFrame.class, "JCosmixerDepp");
		cosmixer = find(frame, JCosmixerDepp.class, null);
		thresholdAtStart = written(0x60, 0, 3);
		streamsAtStart = written(0x10, 68, 10);
	}

	// The count (0) or rate (1) shown by a counter
	static String text(String counter, int field) throws Exception {
		return ((JTextField)find(frame, JPanel.class, counter).getComponent(field)).getText();
	}

	@Test
	public void startSendsTheStoredSettings() throws Exception {
		assertArrayEquals(new int[] {0xE8, 0x03, 0x08}, thresholdAtStart);
		// Offsets 68 to 71 hold the per-stream stretch, so stretch2 = 7 sits third, and offsets 72
		// to 77 hold the inverted coincidence masks, so mask4 = 5 becomes 0xFA at offset 76.
		assertArrayEquals(new int[] {1, 1, 7, 1, 0xFC, 0xFC, 0xFC, 0xFC, 0xFA, 0xFC}, streamsAtStart);
	}

	@Test
	public void thresholdSliderSendsAndShowsMillivolts() throws Exception {
		JPanel stream0 = find(frame, JPanel.class, "Stream 0");
		JSlider slider = find(stream0, JSlider.class, null);
		edt(() -> slider.setValue(65));
		assertArrayEquals(new int[] {65, 0, 0}, written(0x60, 0, 3));
		assertArrayEquals(new int[] {0x01, 0x01, 0x18, 0x00}, written(0x10, 64, 4));
		assertEquals("54.0", find(stream0, JTextField.class, "Vth [mV]").getText().trim());
	}

	@Test
	public void stretchFieldSendsItsNumber() throws Exception {
		JTextField stretch = find(find(frame, JPanel.class, "Stream 1"), JTextField.class, "Nstr [20ns]");
		enter(stretch, "9");
		assertEquals(9, written(0x10, 69, 1)[0]);
		// Non-numeric text propagates the parse error and leaves the stored value at the last good
		// number.
		assertThrows(NumberFormatException.class, () -> enter(stretch, "x"));
		assertEquals(9, prefs.getInt("stretch1", 0));
	}

	@Test
	public void coincidenceCheckBoxSendsTheInvertedMask() throws Exception {
		click(find(frame, JPanel.class, "Coincidence 0"), "2");
		// Ticking box 2 turns the stored mask into 7, and the inverted low byte sent to offset 72
		// is 0xF8.
		assertEquals(0xF8, written(0x10, 72, 1)[0]);
		assertEquals(7, prefs.getInt("coincidence_mask0", 0));
	}

	@Test
	public void countersRatesAndChart() throws Exception {
		poke(true, 0x10, 16, 5, 0, 0, 0);
		waitFor("Counter A", () -> text("Counter A", 0).equals("0000000005"));
		// Offsets 20 to 23 carry 0x2710, which is 10000 for Counter B, while Counter A must keep
		// showing 5.
		poke(true, 0x10, 16, 0, 0, 0, 0x80, 0x10, 0x27, 0, 0);
		waitFor("Counter B", () -> text("Counter B", 0).equals("0000010000"));
		assertEquals("0000000005", text("Counter A", 0));
		ActionEvent tick = new ActionEvent(this, 0, null);
		edt(() -> {
			poke(true, 0x10, 24, 0, 0, 0, 0);
			cosmixer.ticks = 99;
			cosmixer.actionPerformed(tick);
		});
		// Between the two ticks the count at offset 24 rises by 0x0400, or 1024, over about half a
		// second, so the charted rate is expected to exceed 500 Hz.
		Thread.sleep(500);
		edt(() -> {
			poke(true, 0x10, 24, 0, 4, 0, 0);
			cosmixer.ticks = 299;
			cosmixer.actionPerformed(tick);
		});
		double rate = find(null, DataLoggerControl.class, null).rates.getSeries(0).getValue(0).doubleValue();
		assertTrue(rate > 500);
		assertEquals(String.format("%1$7.2g Hz", rate), text("Counter C", 1));
	}

	@Test
	public void dataLoggerWritesALineEachInterval() throws Exception {
		click(frame, "Log data...");
		DataLoggerControl logger = find(find(null, JFrame.class, "Data logger"), DataLoggerControl.class, null);
		File log = new File(System.getenv("ADEPT_STUB") + ".log");
		log.delete();
		edt(() -> {
			logger.fileTF.setText(log.getPath());
			logger.intervalTF.setText("1");
		});
		click(logger, "Start");
		waitFor("two lines", () -> log.exists() && Files.readAllLines(log.toPath()).size() >= 2);
		click(logger, "Stop");
		List<String> lines = Files.readAllLines(log.toPath());
		// Each line must be a timestamp followed by six counts, each ending in " , ".
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d , (\\d+ , ){6}"));
		assertFalse(logger.isLogging());
	}

	@Test
	public void muteAndUnmute() throws Exception {
		// The mute button carries no text, so it is found by the empty label.
		JButton mute = find(frame, JButton.class, "");
		Icon unmuted = mute.getIcon();
		edt(() -> mute.doClick(0));
		assertNotSame(unmuted, mute.getIcon());
		edt(() -> mute.doClick(0));
		assertSame(unmuted, mute.getIcon());
	}

	@Test
	public void exitClosesTheBoardAndReopenOpensIt() throws Exception {
		poke(true, 0x10, 36, 42, 0, 0, 0);
		waitFor("Counter F", () -> text("Counter F", 0).equals("0000000042"));
		// Closing the window is expected to raise SecurityException with exit status 0. After
		// that, a new count of 43 must not show until Reopen is clicked.
		assertThrows(SecurityException.class, () -> edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))));
		assertEquals(0, exitStatus);
		poke(true, 0x10, 36, 43, 0, 0, 0);
		Thread.sleep(500);
		assertEquals("0000000042", text("Counter F", 0));
		click(frame.getRootPane(), "Reopen");
		waitFor("the reopened board", () -> text("Counter F", 0).equals("0000000043"));
	}
}
