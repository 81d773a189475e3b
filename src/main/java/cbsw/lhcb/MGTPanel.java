/*
 * Controls one MGT of one DB client, with settings kept in preferences under
 * DBJP.<idClient>/MGT.<iMGT>. The widgets made in the constructor are keyed to preference names,
 * and Send reads those preferences, not the widgets. It packs them into an 8-byte word at the bit
 * positions given by PdmdbGbt and writes the word to CONFIG at offset 8*iMGT+16. So MGT 0 writes
 * bytes 16 to 23 and MGT 1 writes bytes 24 to 31.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.JniAdeptDepp;
import cbsw.lhcb.JPDMDBDepp.DeppBuffer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.BitSet;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MGTPanel extends GuiJPanel implements ActionListener {

	// Fields for each panel
	JniAdeptDepp depp;
	int iMGT;
	
	// MGT Mapping
	public enum PdmdbGbt {
		
		/**
		 * Each constant is (byte index, first bit, width), and a field starts at bit
		 * 8*index+offset of the word.
		 */
		RXRESET(3,0,1),
		TXRESET(4,0,1),
		TXD0(8,0,8),
		TXD1(9,0,8),
		TXD2(10,0,8),
		TXD3(11,0,8),
		
		RXPOL(0,1,1),
		TXPOL(1,1,1),
		RXPRBSSEL(0,4,3),
		TXPRBSSEL(1,4,3),
		LOOPBACK(2,0,3),
		PRECURSOR(3,0,5),
		POSTCURSOR(4,0,5),
		DIFFCTRL(5,0,4),
		
		/**
		 * The bitslip flags share byte 6, bits 0 to 3, and the bitslip count takes bits 0 to 5 of
		 * byte 7.
		 */
		BSENABLE(6,0,1),
		BSCTRL(6,1,1),
		BSRUN(6,2,1),
		BSODDRSTEN(6,3,1),
		BSNBR(7,0,6);
		
		int index, offset, size;
		PdmdbGbt(int index, int offset, int size) {
			this.index = index;
			this.offset = offset;
			this.size = size;
		}
	}

	// A fast routine to put members of PdmdbGbt to the BitSet
	public void set(BitSet bitS, String prefKey, PdmdbGbt pdmdbGbt) {
		// Copies only the low size bits of the stored int and only ever sets bits. For example,
		// PRECURSOR with stored value 37 (binary 100101) and size 5 sets bits 24 and 26 and drops
		// bit 5.
		int value = prefs.getInt(prefKey, 0);
		for (int i=0; i<pdmdbGbt.size; i++) {
			if((value & (1<<i)) != 0) {
				bitS.set(8*pdmdbGbt.index+pdmdbGbt.offset+i);
			}
		}
	}
	

	public MGTPanel(JniAdeptDepp depp, int idClient, int iMGT) {
		// Two panels with the same client and MGT numbers share one preferences node and so share
		// their settings.
		super(Preferences.userNodeForPackage(JPDMDBDepp.DBJP.class).node("DBJP."+ idClient).node("MGT."+ iMGT), "");
		this.depp = depp;
		this.iMGT = iMGT;
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets.set(0, 0, 0, 0);
		gbc.weightx=1.0; gbc.weighty=1.0;

		setBorder(BorderFactory.createTitledBorder("MGT."+ this.iMGT));

		// Some elements
		JCheckBox cb;
		JTextField tf;
		JPanel jp;

		// The keys given here must match those read in actionPerformed, and so must the defaults;
		// bitslip enable defaults to true in both places.
		cb = makeCheckBox("rx.polarity", "rxPol", false, true);
		gbc.gridwidth = 1;
		add(cb, gbc);
		
		cb = makeCheckBox("tx.polarity", "txPol", false, true);
		gbc.gridwidth = 1;
		add(cb, gbc);
		
		tf = makeTF("rx.prbssel", "0", 2, "PRBS Rx", "PRBS RX Select", true);
		gbc.gridwidth = 1;
		// Adds the container returned by getParent of the text field, not the field itself.
		add(tf.getParent(), gbc);
		
		tf = makeTF("tx.prbssel", "0", 2, "PRBS Tx", "PRBS TX Select", true);
		// REMAINDER ends a grid row, so the rows are polarity and PRBS, then loopback, cursors and
		// diff, then the bitslip panel, then Send.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(tf.getParent(), gbc);
				
		tf = makeTF("loopback", "0", 2, "Loopback", "Loopback mode", true);
		gbc.gridwidth = 1;
		add(tf.getParent(), gbc);
		
		tf = makeTF("tx.precursor", "0", 2, "Precursor", "Precursor", true);
		gbc.gridwidth = 1;
		add(tf.getParent(), gbc);
		
		tf = makeTF("tx.postcursor", "0", 2, "Postcursor", "Postcursor", true);
		gbc.gridwidth = 1;
		add(tf.getParent(), gbc);
		
		tf = makeTF("tx.diffctrl", "0", 2, "Diff ctrl", "Differential control", true);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(tf.getParent(), gbc);
		
		jp = new JPanel();
		jp.setBorder(BorderFactory.createTitledBorder("Bitslip"));
		cb = makeCheckBox("rx.bitslip.enable", "Enable", true, true);
		jp.add(cb);
		cb = makeCheckBox("rx.bitslip.ctrl", "Ctrl", false, true);
		jp.add(cb);
		cb = makeCheckBox("rx.bitslip.run", "Run", false, true);
		jp.add(cb);
		cb = makeCheckBox("rx.bitslip.oddrsten", "OddRstEn", false, true);
		jp.add(cb);
		tf = makeTF("rx.bitslip.nbr", "0", 2, "Nbr", "Nbr", true);
		jp.add(tf.getParent());
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jp, gbc);
		
		JButton jb = new JButton("Send");
		jb.addActionListener(this);
		jb.setActionCommand("send");
		gbc.gridwidth = 1;
		add(jb, gbc);

	}

	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		
		if(command.equals("send")) {
			
			// 64 bits, one per bit of the 8-byte word.
			BitSet bs = new BitSet(8*8);
			
			if(prefs.getBoolean("rx.polarity", false)) bs.set(8*PdmdbGbt.RXPOL.index+PdmdbGbt.RXPOL.offset);
			if(prefs.getBoolean("tx.polarity", false)) bs.set(8*PdmdbGbt.TXPOL.index+PdmdbGbt.TXPOL.offset);
			
			if(prefs.getBoolean("rx.bitslip.enable", true)) bs.set(8*PdmdbGbt.BSENABLE.index+PdmdbGbt.BSENABLE.offset);
			if(prefs.getBoolean("rx.bitslip.ctrl", false)) bs.set(8*PdmdbGbt.BSCTRL.index+PdmdbGbt.BSCTRL.offset);
			if(prefs.getBoolean("rx.bitslip.run", false)) bs.set(8*PdmdbGbt.BSRUN.index+PdmdbGbt.BSRUN.offset);
			if(prefs.getBoolean("rx.bitslip.oddrsten", false)) bs.set(8*PdmdbGbt.BSODDRSTEN.index+PdmdbGbt.BSODDRSTEN.offset);
			
			set(bs, "loopback", PdmdbGbt.LOOPBACK);
			set(bs, "rx.prbssel", PdmdbGbt.RXPRBSSEL);
			set(bs, "tx.prbssel", PdmdbGbt.TXPRBSSEL);
			
			set(bs, "tx.precursor", PdmdbGbt.PRECURSOR);
			set(bs, "tx.postcursor", PdmdbGbt.POSTCURSOR);
			set(bs, "tx.diffctrl", PdmdbGbt.DIFFCTRL);
			
			set(bs, "rx.bitslip.nbr", PdmdbGbt.BSNBR);
			
			byte b[] = new byte[8];
			// toByteArray puts bit n in byte n/8 at bit n%8, which matches 8*index+offset. It is
			// only as long as the highest set byte, so the fixed array pads the rest with zeros,
			// and an empty set leaves all eight bytes zero.
			System.arraycopy(bs.toByteArray(), 0, b, 0, bs.toByteArray().length);

			try {
				// A failed write is only printed, and the stored preferences stay as they are.
				depp.putBytes(DeppBuffer.CONFIG.base, 8*iMGT+16, b);
			} catch (JniAdeptDepp.DeppException de) {
				System.out.println("MGTPanel.actionPerformed(): Depp exception for command "+command);
			}

		}
	}

}
