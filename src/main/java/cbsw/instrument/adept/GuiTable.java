package cbsw.instrument.adept;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/**
 * The bytes of one board buffer from address 0, read when made and again once a second while the
 * board is OK. A failed read keeps the last values.
 */
public class GuiTable extends AbstractTableModel implements ActionListener {

	final JniAdeptDepp depp;
	final int base;
	final byte[] data;
	int width = 1;

	public GuiTable(JniAdeptDepp depp, int base, int size) {
		this.depp = depp;
		this.base = base;
		data = new byte[size];
		read();
		new Timer(1000, this).start();
	}

	// A table of width bytes to a row, each row led by its address
	public JTable makeStatusTable(int width) {
		this.width = width;
		return new JTable(this);
	}

	void read() {
		byte[] bytes = new byte[data.length];
		try {
			// The buffer's address registers, then its data port
			depp.put(new byte[] {(byte)base, 0, (byte)(base+1), 0});
			depp.pop((byte)(base+2), bytes);
		} catch (JniAdeptDepp.DeppException de) {
			return;
		}
		System.arraycopy(bytes, 0, data, 0, data.length);
		fireTableDataChanged();
	}

	public void actionPerformed(ActionEvent e) {
		if(depp.OK()) read();
	}

	public int getRowCount() {
		return (data.length + width - 1)/width;
	}

	public int getColumnCount() {
		return width + 1;
	}

	public String getColumnName(int column) {
		return column == 0 ? "Address" : "+" + (column - 1);
	}

	public Object getValueAt(int row, int column) {
		int i = row*width + column - 1;
		if(column == 0) return String.format("%04X", row*width);
		return i < data.length ? String.format("%02X", data[i]) : "";
	}
}
