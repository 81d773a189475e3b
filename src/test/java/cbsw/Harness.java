package cbsw;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.security.Permission;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/** Drives the programs' windows and reads and writes the board stand-in's image (ADEPT_STUB). */
public class Harness {

	public interface Check { boolean ok() throws Exception; }
	public interface Step { void run() throws Exception; }

	static final int IMAGE = 16*65536;
	/** The status the program last passed to System.exit on the event thread; -1 for none. */
	public static int exitStatus = -1;

	/** Drops the stored preferences, and keeps System.exit on the event thread from ending the JVM. */
	public static void reset() throws Exception {
		for(String node : new String[] {"cbsw", "melranix", "RICHTB", "Hardware"}) Preferences.userRoot().node(node).removeNode();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) {
				// JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) asks too; only an exit is stopped
				if(!SwingUtilities.isEventDispatchThread() || StackWalker.getInstance().walk(s -> s.noneMatch(f -> f.getMethodName().equals("exit")))) return;
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	static RandomAccessFile image() throws Exception {
		RandomAccessFile f = new RandomAccessFile(System.getenv("ADEPT_STUB"), "rw");
		if(f.length() < 2*IMAGE) f.setLength(2*IMAGE);
		return f;
	}

	/** The n bytes the board was written from addr of the buffer at base. */
	public static int[] written(int base, int addr, int n) throws Exception {
		try(RandomAccessFile f = image()) {
			int[] bytes = new int[n];
			f.seek((base>>4)*65536 + addr);
			for(int i = 0; i < n; i++) bytes[i] = f.read();
			return bytes;
		}
	}

	/** Puts bytes in the written image (readSide false) or in what the board reports. */
	public static void poke(boolean readSide, int base, int addr, int... bytes) throws Exception {
		try(RandomAccessFile f = image()) {
			f.seek((readSide ? IMAGE : 0) + (base>>4)*65536 + addr);
			for(int b : bytes) f.write(b);
		}
	}

	public static void waitFor(String what, Check check) throws Exception {
		for(long end = System.currentTimeMillis() + 10000; !check.ok(); Thread.sleep(50)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	/** Runs on the event thread and throws what the step throws there. */
	public static void edt(Step step) throws Exception {
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		if(thrown[0] != null) throw thrown[0];
	}

	/**
	 * Waits for the component of the type whose name, text, title or border title is key (any for
	 * null), inside in or else in any window, menus included.
	 */
	public static <T extends Component> T find(Container in, Class<T> type, String key) throws Exception {
		Object[] found = new Object[1];
		waitFor(type.getSimpleName() + " " + key, () -> {
			edt(() -> {
				for(Component c : in == null ? Window.getWindows() : new Component[] {in}) {
					if(found[0] == null && c.isDisplayable()) found[0] = search(c, type, key);
				}
			});
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	static Object search(Component c, Class<?> type, String key) {
		String border = c instanceof JComponent && ((JComponent)c).getBorder() instanceof TitledBorder
				? ((TitledBorder)((JComponent)c).getBorder()).getTitle() : null;
		String text = c instanceof AbstractButton ? ((AbstractButton)c).getText() : c instanceof Frame ? ((Frame)c).getTitle() : null;
		if(type.isInstance(c) && (key == null || key.equals(c.getName()) || key.equals(text) || key.equals(border))) return c;
		Component[] children = c instanceof JMenu ? ((JMenu)c).getMenuComponents() : c instanceof Container ? ((Container)c).getComponents() : new Component[0];
		for(Component child : children) {
			Object found = search(child, type, key);
			if(found != null) return found;
		}
		return null;
	}

	public static void click(Container in, String key) throws Exception {
		AbstractButton b = find(in, AbstractButton.class, key);
		edt(() -> b.doClick(0));
	}

	/** Types text and Enter into the field. */
	public static void enter(JTextField tf, String text) throws Exception {
		edt(() -> {
			tf.setText(text);
			tf.postActionEvent();
		});
	}

	/** Clicks a button that opens a file chooser, then chooses each file in turn. */
	public static void clickAndChoose(Container in, String key, File... files) throws Exception {
		AbstractButton b = find(in, AbstractButton.class, key);
		SwingUtilities.invokeLater(() -> b.doClick(0));
		for(File file : files) {
			JFileChooser[] jfc = new JFileChooser[1];
			waitFor("a file chooser", () -> (jfc[0] = find(null, JFileChooser.class, null)).isShowing());
			edt(() -> {
				jfc[0].setSelectedFile(file);
				jfc[0].approveSelection();
			});
			waitFor("the chooser to close", () -> !jfc[0].isShowing());
		}
	}
}
