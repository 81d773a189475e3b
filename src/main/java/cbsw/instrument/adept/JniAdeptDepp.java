package cbsw.instrument.adept;

import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A board reached through the DEPP register interface of Digilent's Adept runtime. The native
 * library JniAdeptDepp passes each call on to the runtime's DMGR and DEPP calls.
 */
public class JniAdeptDepp {

	static {
		System.loadLibrary("JniAdeptDepp");
	}

	public static class DeppException extends Exception {
		public DeppException(String message) {
			super(message);
		}
	}

	String connectionName;
	// The runtime's handle; 0 while the board is not open
	int hif = 0;

	/**
	 * When openAL is not null it is fired once a second, so that it can reopen a board that
	 * dropped out.
	 */
	public JniAdeptDepp(String connectionName, ActionListener openAL) {
		this.connectionName = connectionName;
		if(openAL != null) new Timer(1000, openAL).start();
	}

	public void open() throws DeppException {
		int h = dmgrOpen(connectionName);
		check(h != 0, "DmgrOpen");
		hif = h;
		try {
			check(deppEnable(hif), "DeppEnable");
		} catch (DeppException de) {
			close();
			throw de;
		}
	}

	// Opens the board, printing a failure instead of throwing it
	public void connect() {
		try {
			open();
		} catch (DeppException de) {
			System.out.println("Cannot open " + connectionName + ": " + de.getMessage());
		}
	}

	public void close() {
		if(hif == 0) return;
		deppDisable(hif);
		dmgrClose(hif);
		hif = 0;
	}

	public boolean OK() {
		return hif != 0;
	}

	// addrData holds address/value pairs
	public void put(byte[] addrData) throws DeppException {
		check(deppPutRegSet(handle(), addrData, addrData.length/2), "DeppPutRegSet");
	}

	public void push(byte addr, byte[] data) throws DeppException {
		check(deppPutRegRepeat(handle(), addr, data), "DeppPutRegRepeat");
	}

	public void pop(byte addr, byte[] data) throws DeppException {
		check(deppGetRegRepeat(handle(), addr, data), "DeppGetRegRepeat");
	}

	// Writes value at offset of the buffer at base: base and base+1 take the offset, base+2 the value
	public void putByte(int base, int offset, int value) throws DeppException {
		put(new byte[] {(byte)base, (byte)offset, (byte)(base+1), (byte)(offset>>8), (byte)(base+2), (byte)value});
	}

	// Writes data from offset on in the buffer at base
	public void putBytes(int base, int offset, byte[] data) throws DeppException {
		put(new byte[] {(byte)base, (byte)offset, (byte)(base+1), (byte)(offset>>8)});
		push((byte)(base+2), data);
	}

	private int handle() throws DeppException {
		if(hif == 0) throw new DeppException(connectionName + " is not open");
		return hif;
	}

	private void check(boolean ok, String call) throws DeppException {
		if(!ok) throw new DeppException(call + " failed, error " + dmgrGetLastError());
	}

	private static native int dmgrOpen(String name);
	private static native boolean dmgrClose(int hif);
	private static native int dmgrGetLastError();
	private static native boolean deppEnable(int hif);
	private static native boolean deppDisable(int hif);
	private static native boolean deppPutRegSet(int hif, byte[] addrData, int nPairs);
	private static native boolean deppPutRegRepeat(int hif, byte addr, byte[] data);
	private static native boolean deppGetRegRepeat(int hif, byte addr, byte[] data);
}
