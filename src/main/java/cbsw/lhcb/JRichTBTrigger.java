/*
 * Runs a Swing control panel for a trigger board reached through a JniAdeptDepp link, which it
 * polls and configures by register reads and writes. A Swing timer calls actionPerformed every 200
 * ms; each tick reads all ten counters and the gate status byte, and every hundredth tick also
 * recomputes the counter rates. Buttons and text fields route back to the same actionPerformed,
 * which saves each setting to Preferences and then writes it to the board. initTrigger replays the
 * saved settings onto the board at startup and again after usbOpenAL reopens the device. The
 * shadow fields switches and gateMask hold the whole byte for registers whose bits are changed one
 * at a time.
 */
package cbsw.lhcb;

import melranix.cosmix.JCosmixerDepp;

import cbsw.gui.CellArray;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JRichTBTrigger extends JFrame implements ActionListener {
    Preferences rootPrefs ;
    /**
     * Node for the panel settings: trigger source, LED flag, db0..db7 gate flags, deadtime, pulse
     * delay, counter and button labels, and the chosen hardwareId.
     */
    Preferences prefs ;
    /**
     * Separate node shared with run settings: the elog logging options, the autolog flag and
     * RunControl.trigsource.
     */
    Preferences runprefs = Preferences.userRoot().node("RICHTB") ;
    JFrame cosmixerFrame ;

    private Timer timer ;
    /**
     * Timer events counted so far; every 100th one triggers a rate update.
     */
    private int ticks ;
    /**
     * Timer period in milliseconds, so 100 ticks come to about 20 s.
     */
    private int sleepyTime = 200 ;

    /**
     * Static so the inner panels and listeners all talk to the one device link made in the
     * constructor.
     */
    private  static JniAdeptDepp usb = null;
    private  static boolean isUsbOpen = false;

    final static int nCounters = 10 ;

    /**
     * Shadow of the byte written to register 3; setAuxBits edits single bits here and then writes
     * the whole byte, so the other bits keep their values. It starts at 0 on each run.
     */
    private int switches ;
    /**
     * Shadow of the byte written to register 1, where a set bit disables that gate. Like switches,
     * it starts at 0 on each run and is written whole by setGates.
     */
    private int gateMask ;
    private CellArray gateCA ;
    private JRadioButton dbRB[] ;
    private JRadioButton trgRB[] ;
    private JRadioButton ledRB ;
    private CountersPanel countersPanel ;

    /**
     * Shows the one cosmixer frame built in the constructor; closing that frame only hides it, so
     * the menu item brings back the same instance.
     */
    ActionListener cosmixerAL = new ActionListener() {
    	public void actionPerformed( ActionEvent e ) {
    		cosmixerFrame.setVisible( true ) ;
    	}
    } ;

    /**
     * Builds a packed but hidden frame around a JCosmixerDepp panel, which shares the given device
     * link and fills the frame's own menu bar.
     */
    public JFrame makeCosmixerFrame( JniAdeptDepp usb ) {
        JFrame cosmixerFrame = new JFrame("JCosmixerDepp") ;
        Container cosmixerContainer = cosmixerFrame.getContentPane() ;
        cosmixerContainer.setLayout(new BorderLayout());
        JMenuBar cosmixerMenuBar = new JMenuBar();
        cosmixerFrame.setJMenuBar(cosmixerMenuBar);
        JCosmixerDepp cosmixerPanel = new JCosmixerDepp( cosmixerMenuBar, usb ) ;
        cosmixerContainer.add( cosmixerPanel, BorderLayout.NORTH ) ;
        cosmixerFrame.pack();
        return cosmixerFrame ;
    }

    /**
     * Passed to the JniAdeptDepp constructor. When usb.OK() is false it closes and reopens the
     * link and then calls initTrigger, so the board gets the saved settings again after a
     * reconnect.
     */
    ActionListener usbOpenAL = new ActionListener() {
    	public void actionPerformed( ActionEvent e ) {
    		if( usb.OK() ) return ;
    		try {
        		if( !usb.OK() ) usb.close() ;
        		if( !usb.OK() ) usb.open() ;
        		initTrigger() ;
    		} catch( JniAdeptDepp.DeppException ex ) {
    			System.out.println( "usbOpenAL(): Exception opening device" ) ;
    		}
    	}
    } ;

    /**
     * Reads the gate status byte and lights cell i of gateCA when bit i is set. Example: a byte of
     * 0x05 turns on cells 0 and 2 and turns off the rest. On a device error the cells keep their
     * last state.
     */
    private void updateGateCA() {
        byte buf1[] = new byte[1] ;
        byte cmd[] = { 0, 0x2e, 1, 0 } ;
        try {
            // read gate status bits
            usb.put( cmd ) ;
            usb.pop( (byte)2, buf1 ) ;
            for( int i=0 ; i<8 ; i++ ) {
                if( (buf1[0] & (1<<i)) == 0 ) {
                    gateCA.setCellOff( i, 0 ) ;
                } else {
                    gateCA.setCellOn( i, 0 ) ;
                }
            }
        } catch( JniAdeptDepp.DeppException ex ) {
        }
    }

    /**
     * One counter display: a count field and a rate field stacked in a two-row grid. It holds the
     * last count read and the start of the current rate interval.
     */
    private class CounterPanel extends JPanel {
        private int id ;
        private int count = 0 ;
        private int lastCount = 0 ;
        private double rate = 0.0 ;
        private int lastRateCount = 0 ;
        private long lastRateTime = 0 ;
        private JTextField countTF, rateTF ;

        public CounterPanel( int id, String title, int fontSize, Color color ){
            super() ;
            this.id = id ;
            this.setLayout( new GridLayout( 2, 1 ) ) ;
            this.setBorder( BorderFactory.createTitledBorder( title ) ) ;
            countTF = new JTextField( String.format( "%1$010d", count ) ) ;
            countTF.setColumns( 10 );
            countTF.setBackground(Color.darkGray);
            countTF.setFont(new Font( "Monospaced", Font.BOLD, fontSize ) ) ;
            countTF.setForeground( color ) ;
            countTF.setHorizontalAlignment(SwingConstants.RIGHT ) ;
            countTF.setEditable(false);
            this.add( countTF ) ;
            rateTF = new JTextField( ) ;
            rateTF.setColumns( 10 );
            rateTF.setBackground(Color.darkGray);
            rateTF.setFont(new Font( "Monospaced", Font.BOLD, fontSize ) ) ;
            rateTF.setForeground( color ) ;
            rateTF.setHorizontalAlignment(SwingConstants.RIGHT ) ;
            rateTF.setEditable(false);
            this.add( rateTF ) ;
        }

        /**
         * Reads counter id from address id*4 (counter 3 is at 12) as four bytes, least significant
         * first. It updates the display only when the value fits in a positive int.
         */
        public void updateCount() {
            byte buf[] = new byte[4] ;
            byte cmd[] = { 0, (byte)(id*4), 1, 0 } ;
            try {
                usb.put( cmd ) ;
                usb.pop( (byte)2, buf ) ;
                // Each byte prints as two unsigned hex digits, most significant first. Example:
                // bytes {0x10, 0x27, 0, 0} give "00002710", which parses to 10000.
                String s = String.format( "%1$02x%2$02x%3$02x%4$02x", buf[3], buf[2], buf[1], buf[0] ) ;
                // With the top bit clear the eight hex digits stay within the int range, so
                // parseInt cannot overflow. A read with the top bit set is ignored, and count
                // keeps its previous value.
                if( (buf[3] & 0x80) == 0 ) {
                    count = Integer.parseInt( s, 16 ) ;
                    countTF.setText( String.format( "%1$010d", count ) ) ;
                    // The first read starts the first rate interval
                    if( lastRateTime == 0 ) { lastRateCount = count ; lastRateTime = System.currentTimeMillis() ; }
                }
            } catch( JniAdeptDepp.DeppException ex ) {
            }
        }

        /**
         * Called for every counter with the same now, so all rates cover the same interval. This
         * call closes the current interval and opens the next one at now.
         */
        public void updateRate( Date now ) {
            long time = now.getTime() ;
            // Rate in Hz is counts per millisecond times 1000. Example: 500 new counts over 20000
            // ms gives 25.0 Hz. A zero time step yields 0.0 rather than a division by zero. The
            // first interval runs from the first count read.
            rate = ((time - lastRateTime)==0 )?0.0:(1000.0*(count-lastRateCount))/(time - lastRateTime) ;
            rateTF.setText( String.format( "%1$7.2g Hz", rate ) ) ;
            lastRateCount = count ;
            lastRateTime = time ;
        }

        public int getCount() {
            return( count ) ;
        }
        public double getRate() {
            return( rate ) ;
        }
    }

    /**
     * Writes the saved trigger source, LED flag, gate enables, deadtime and pulse delay to the
     * board. The defaults apply when a key is missing: source 0, LED off, all gates on, deadtime
     * 255 and delay 100.
     */
    public void initTrigger() {
        System.out.println( "initTrigger()" ) ;
        int sel = prefs.getInt( "trgsrc", 0 ) ;
        setTriggers( sel ) ;
        boolean led_en = prefs.getBoolean( "led_en", false ) ;
        // The LED bit is only ever set here, never cleared. A false flag leaves bit 6 as it is in
        // switches.
        if( led_en ) setAuxBits( 1<<6, 1<<6 ) ;
        for( int i=0 ; i<8 ; i++ ) {
            int mask = 1<<i ;
            boolean gateEnabled = prefs.getBoolean( "db"+i, true ) ;
            if( gateEnabled) {
                // enable gate
                setGates( 0, mask ) ;
             } else {
                 // disable gate
                 setGates( mask, mask ) ;
            }
        }
        int deadtime = prefs.getInt( "deadtime", 255 ) ;
        setDeadtime( deadtime ) ;
        int delay = prefs.getInt( "pulse_delay", 100 ) ;
        setPulseDelay( delay ) ;

    }

    /**
     * Saves only the chosen device name. The connection is made in the constructor, so the choice
     * takes effect on the next start.
     */
    ActionListener deviceAL = new ActionListener() {
    	public void actionPerformed( ActionEvent ae ) {
		    JMenuItem jmi = (JMenuItem) ae.getSource();
		    String hardwareId = jmi.getText();
		    prefs.put( "hardwareId", hardwareId );
		}
    } ;

    ActionListener exitAL = new ActionListener() {
    	public void actionPerformed( ActionEvent ae ) {
    		usb.close() ;
        	System.exit( 0 );
    	}
    } ;

    /**
     * Loads a preferences XML file. The imported values take effect wherever the code reads prefs
     * again: at the next start, or in initTrigger after a reconnect.
     */
    ActionListener importAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = new JFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
            		"Preferences (XML)", "xml" );
            chooser.setFileFilter(filter);
            int returnVal = chooser.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                try( FileInputStream fis = new FileInputStream( chooser.getSelectedFile() ) ) {
                    // The XML names the nodes it writes, so it can write any node, including the
                    // Hardware/Xilinx device entries and the RICHTB logging settings.
                    Preferences.importPreferences(fis);
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (InvalidPreferencesFormatException e2) {
                    e2.printStackTrace();
                }
            }
		}
	};

    public JRichTBTrigger() {
        super( "JRichTBTrigger");
        // Both fields point to the same node path.
        rootPrefs = Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger");
        prefs = Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger") ;

        JMenuItem jmi ;
		getContentPane().setLayout(new BorderLayout());
		JMenuBar mainMenuBar = new JMenuBar();
        setJMenuBar(mainMenuBar);
		JMenu mainMenu = new JMenu( "Main" ) ;
        JMenu deviceMenu = new JMenu( "Devices" ) ;
        // Lists each child of Hardware/Xilinx as a menu item. If the store cannot be read, the
        // Devices menu stays empty.
        Preferences deviceNode = Preferences.userRoot().node("Hardware/Xilinx");
		try {
			String[] deviceNodes = deviceNode.childrenNames() ;
			for( String name : deviceNodes ) {
	            jmi = new JMenuItem( name ) ;
		        jmi.addActionListener( deviceAL ) ;
	            deviceMenu.add( jmi ) ;
			}
		} catch (BackingStoreException e) {
		}
        mainMenu.add( deviceMenu ) ;
        jmi = new JMenuItem( "Import..." ) ;
        jmi.addActionListener(importAL);
        mainMenu.add( jmi ) ;
        jmi = new JMenuItem( "Cosmixer" ) ;
        jmi.addActionListener(cosmixerAL);
        mainMenu.add( jmi ) ;
        jmi = new JMenuItem( "Exit" ) ;
        jmi.addActionListener( exitAL);
        mainMenu.add( jmi ) ;
        mainMenuBar.add( mainMenu ) ;

        // The counters live in their own frame, shown right away.
        JFrame countersFrame = new JFrame( "JRichTbTrigger Counters" ) ;
        countersPanel = new CountersPanel() ;
        countersFrame.getContentPane().add( countersPanel);
        countersFrame.pack() ;
        countersFrame.setVisible(true);


        // The saved hardwareId picks a node under Hardware/Xilinx, and its connectionName names
        // the device to open. The defaults are "default" and "Chimaera2".
        String hardwareId = prefs.get( "hardwareId", "default" ) ;
        Preferences hardwarePrefs = Preferences.userRoot().node("Hardware/Xilinx").node(hardwareId) ;
        String connectionName = hardwarePrefs.get( "connectionName", "Chimaera2" ) ;
        System.out.println( "Connecting to " + connectionName ) ;
        usb = new JniAdeptDepp( connectionName, usbOpenAL ) ;
        // A failed open is only logged. Construction goes on, and the register writes that follow
        // report their own exceptions.
        try {
            usb.open() ;
        } catch( JniAdeptDepp.DeppException ex ) {
            System.out.println( "Open error" ) ;
        }
        // initTrigger runs before initComponents, so the board takes on the same saved settings
        // that the buttons and fields will show.
        initTrigger() ;
        initComponents();
        pack();
        cosmixerFrame = makeCosmixerFrame( usb ) ;
        // The timer starts last because each tick uses gateCA, which initComponents creates. A
        // zero initial delay gives an immediate first poll. With coalescing off, ticks that pile
        // up are not merged, so each one still reads the device.
        timer = new Timer( sleepyTime, this ) ;
        timer.setInitialDelay( 0 );
        timer.setCoalesce( false );
        timer.start() ;
    }

    public void updateStatus() {
    }

	/**
	 * Posts an entry with the external elog program, with server, logbook, user and labels taken
	 * from runprefs. It does this only when the autolog flag is true. The process is started but
	 * not waited for, and an IOException is only printed.
	 */
	public void elog( String subject, String text, Boolean displayAlert ) {
		String server = runprefs.get( "logging.server", "logbook.example" ) ;
		String user = runprefs.get( "logging.user", "guest" ) ;
		String password = runprefs.get( "logging.password", "" ) ;
		String logbook = runprefs.get( "logging.logbook-name", "RICH+upgrade+testbeam" ) ;
		String systemName = runprefs.get( "logging.system-name", "Rich" ) ;
		String author = runprefs.get( "logging.author", "RICH TB robot" ) ;
		// A displayAlert of true passes "2" to -n; otherwise "1" is passed.
		String notify = displayAlert ? "2" : "1" ;
		// Passing an array to exec keeps each value as one argument, so spaces in the subject or
		// the HTML text do not split it.
		String[] cmd = { "elog", "-h", server, "-l", logbook, "-u", user,  password,
		                    "-x", "-a", "Subject="+subject, "-a", "System="+systemName, "-a", "Author="+author,
		                    "-n", notify, text } ;
		try {
			if( runprefs.getBoolean( "autolog", false ) ) {
				Runtime.getRuntime().exec( cmd ) ;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single handler for the timer and the main window controls, told apart by the action command.
	 */
	public void actionPerformed( ActionEvent a ) {
        String command = a.getActionCommand() ;
        Object target = a.getSource() ;
        // Timer events have no action command, so a null command marks a poll tick.
        if( command == null ) {
            ticks++ ;
            Date now = new Date() ;
            countersPanel.updateCount() ;
            // ticks counts from 0 and is incremented first, so the first rate update comes on tick
            // 100, about 20 s after start.
            if( (ticks % 100) == 0 ) countersPanel.updateRate( now );
            updateStatus();
            updateGateCA();
        } else if( command.startsWith("trgsrc.") ) {
            // Uses the text after "trgsrc.". Example: "trgsrc.9" selects source 9.
            int sel = Integer.decode( command.substring(7) ).intValue() ;
            prefs.putInt( "trgsrc", sel ) ;
            setTriggers( sel ) ;
            // Stores the full command string, such as "trgsrc.9", not the number.
            runprefs.put( "RunControl.trigsource", command ) ;
        } else if( command.equals("ledEn") ){
            prefs.putBoolean( "led_en", ledRB.isSelected() ) ;
            if( ledRB.isSelected() ) {
                setAuxBits( 1<<6, 1<<6 ) ;
            } else {
                setAuxBits( 0, 1<<6 ) ;
            }
        } else if( command.startsWith( "enDB" ) ) {
            // Example: "enDB5" gives bit 5 and mask 0x20. Values outside 0..7 are ignored.
            int bit = Integer.parseInt( command.substring( 4 ) ) ;
            if( (bit>=0) && (bit<8 ) ) {
                prefs.putBoolean( "db"+bit, dbRB[bit].isSelected() ) ;
                int mask = 1<<bit ;
                if( dbRB[bit].isSelected() ) {
                    setGates( 0, mask ) ;
                } else {
                    setGates( mask, mask ) ;
                }
            }
        } else if( command.equals( "triggerDeadtime") ) {
            // The source is the text field that fired the event. Its text is parsed as base 10 and
            // then clamped by setDeadtime.
            String str = ((JTextField)target).getText() ;
            int deadtime = Integer.parseInt( str, 10 ) ;
            setDeadtime( deadtime ) ;
        } else if( command.equals( "pulseDelay" ) ) {
            String str = ((JTextField)target).getText() ;
            int delay = Integer.parseInt( str, 10 ) ;
            setPulseDelay( delay ) ;
        }
	}

    /**
     * Clamps to 1..511, saves the clamped value and writes it as two bytes from address 6. It then
     * writes 0x80 to address 2.
     */
    private void setDeadtime( int deadtime ) {
        if( deadtime < 1 ) deadtime = 1 ;
        if( deadtime > 511 ) deadtime = 511 ;
        prefs.putInt( "deadtime", deadtime ) ;
        byte[] buf = new byte[2] ;
        // Little endian: 300 becomes bytes 0x2C and 0x01.
        buf[0] = (byte)(deadtime&0xff) ;
        buf[1] = (byte)((deadtime>>8)&0xff) ;
        try {
            usb.putBytes( 0, 6, buf ) ;
            usb.putByte( 0, 2, 0x80 ) ;
        } catch( JniAdeptDepp.DeppException ex ) {
            System.out.println( "deadtime exception: deadtime=" + deadtime ) ;
        }
    }

    /**
     * Clamps to 10..65535, saves the clamped value and writes it little endian from address 8.
     * Example: 1000 becomes 0xE8 then 0x03.
     */
    private void setPulseDelay( int delay ) {
        if( delay < 10 ) delay = 10 ;
        if( delay > 65535 ) delay = 65535 ;
        prefs.putInt( "pulse_delay", delay ) ;
        byte[] buf = new byte[2] ;
        buf[0] = (byte)(delay&0xff) ;
        buf[1] = (byte)((delay>>8)&0xff) ;
        try {
            usb.putBytes( 0, 8, buf ) ;
        } catch( JniAdeptDepp.DeppException ex ) {
            System.out.println( "pulseDelay exception: delay=" + delay ) ;
        }
    }

    /**
     * Writes only the low byte of sel to address 0. Callers save the selection themselves.
     */
    private void setTriggers( int sel ) {
        try {
            usb.putByte( 0, 0, sel&0xff ) ;
        } catch( JniAdeptDepp.DeppException ex ) {
            System.out.println( "setTriggers() exception: sel=" + sel ) ;
        }
    }

    /**
     * Clears the bits in mask, sets the bits in gate, and writes the low byte to address 1.
     * Example: from 0x00, setGates(0x08, 0x08) writes 0x08, and setGates(0, 0x08) clears it again.
     */
    private void setGates( int gate, int mask ) {
        gateMask &= ~mask ;
        gateMask |= gate ;
        try {
            usb.putByte( 0, 1, gateMask&0xff ) ;
        } catch( JniAdeptDepp.DeppException ex ) {
            System.out.println( "setGates() exception: bits=" + gate + " mask=" + mask ) ;
        }
    }

    /**
     * Same read-modify-write as setGates, applied to switches and register 3. Example:
     * setAuxBits(0x40, 0x40) turns on the LED bit and keeps the other bits.
     */
    private void setAuxBits( int bits, int mask ) {
        switches &= ~mask ;
        switches |= bits ;
        try {
            usb.putByte( 0, 3, switches&0xff ) ;
        } catch( JniAdeptDepp.DeppException ex ) {
            System.out.println( "setAuxBits() exception: bits=" + bits + " mask=" + mask ) ;
        }
    }

    private void toggleButtonBits( int bits ) {
        try {
            // The first byte carries the caller's bits, given in the existing comment below.
            byte[] buf = new byte[2] ;
            buf[0] = (byte)(bits&0xff) ;
            buf[1] = (byte)(switches&0xff) ;
            // Writes at address 2. The reset buttons pass 0x01 for all counters, 0x02 for the
            // pulser and 0x04 for beam. The second byte lands on the register 3 switch byte, so
            // it carries the switches as they are.
            usb.putBytes( 0, 2, buf ) ;
        } catch( JniAdeptDepp.DeppException ex ) {
            System.out.println( "toggleButtonBits() exception" ) ;
        }
    }

    /**
     * Holds the ten counter displays, a log button and three reset buttons. It handles its own
     * button events and forwards the poll and rate calls to each counter.
     */
    private class CountersPanel extends JPanel implements ActionListener {
        private CounterPanel[] counterPanel ;

        CountersPanel() {
            super() ;
            this.setLayout( new GridBagLayout() );
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            counterPanel = new CounterPanel[nCounters] ;
            counterPanel[0] = new CounterPanel( 0, prefs.get( "counter0_label", "Counter A" ), 32, Color.red ) ;
            counterPanel[1] = new CounterPanel( 1, prefs.get( "counter1_label", "Counter B" ), 32, Color.red ) ;
            counterPanel[2] = new CounterPanel( 2, prefs.get( "counter2_label", "Counter C" ), 32, Color.red ) ;
            counterPanel[3] = new CounterPanel( 3, prefs.get( "counter3_label", "Counter D" ), 32, Color.red ) ;
            counterPanel[4] = new CounterPanel( 4, prefs.get( "counter4_label", "Counter E" ), 32, Color.red ) ;
            counterPanel[5] = new CounterPanel( 5, prefs.get( "counter5_label", "Counter F" ), 32, Color.red ) ;
            counterPanel[6] = new CounterPanel( 6, prefs.get( "counter6_label", "Counter G" ), 32, Color.red ) ;
            counterPanel[7] = new CounterPanel( 7, prefs.get( "counter7_label", "Counter H" ), 32, Color.red ) ;
            counterPanel[8] = new CounterPanel( 8, prefs.get( "counter8_label", "Counter I" ), 32, Color.red ) ;
            counterPanel[9] = new CounterPanel( 9, prefs.get( "counter9_label", "Counter J" ), 32, Color.red ) ;
            // Columns alternate between width 1 and REMAINDER, which puts two counters on each
            // row: A B, C D and so on.
            gbc.gridwidth = 1 ;
            this.add( counterPanel[0], gbc ) ;
            gbc.gridwidth = GridBagConstraints.REMAINDER ;
            this.add( counterPanel[1], gbc ) ;
            gbc.gridwidth = 1 ;
            this.add( counterPanel[2], gbc ) ;
            gbc.gridwidth = GridBagConstraints.REMAINDER ;
            this.add( counterPanel[3], gbc ) ;
            gbc.gridwidth = 1 ;
            this.add( counterPanel[4], gbc ) ;
            gbc.gridwidth = GridBagConstraints.REMAINDER ;
            this.add( counterPanel[5], gbc ) ;
            gbc.gridwidth = 1 ;
            this.add( counterPanel[6], gbc ) ;
            gbc.gridwidth = GridBagConstraints.REMAINDER ;
            this.add( counterPanel[7], gbc ) ;
            gbc.gridwidth = 1 ;
            this.add( counterPanel[8], gbc ) ;
            gbc.gridwidth = GridBagConstraints.REMAINDER ;
            this.add( counterPanel[9], gbc ) ;
            JButton logCounters = new JButton( "Log counters" ) ;
            logCounters.setActionCommand( "logCounters" ) ;
            logCounters.addActionListener( this );
            gbc.gridwidth = 1 ;
            this.add( logCounters, gbc ) ;
            JPanel resetPanel = new JPanel() ;
            resetPanel.setBorder( BorderFactory.createTitledBorder( "Counter resets" ) ) ;
            JButton button = new JButton( "All" ) ;
            button.setActionCommand( "resetCounterAll" ) ;
            button.addActionListener( this );
            resetPanel.add( button ) ;
            button = new JButton( "Pulser" ) ;
            button.setActionCommand( "resetCounterPulser" ) ;
            button.addActionListener( this );
            resetPanel.add( button ) ;
            button = new JButton( "Beam" ) ;
            button.setActionCommand( "resetCounterBeam" ) ;
            button.addActionListener( this );
            resetPanel.add( button ) ;
            // The reset panel ends its row.
            gbc.gridwidth = GridBagConstraints.REMAINDER ;
            this.add( resetPanel, gbc ) ;
        }
        public int getCount( int id ) {
            return( counterPanel[id].getCount() ) ;
        }

        public void resetCounts() {
            toggleButtonBits( 0x01 ) ;
        }

        public void updateRate( Date now ) {
            for( int i=0 ; i<nCounters ; i++ ) counterPanel[i].updateRate( now ) ;
        }

        public void updateCount() {
            for( int i=0 ; i<nCounters ; i++ ) counterPanel[i].updateCount() ;
        }

        /**
         * Each reset button sends a single bit through toggleButtonBits. The log button posts the
         * current counts.
         */
        public void actionPerformed( ActionEvent a ) {
            String command = a.getActionCommand() ;
            if( command.equals("resetCounterAll" ) ) {
                toggleButtonBits( 0x01 ) ;
            } else if( command.equals("resetCounterPulser") ){
                toggleButtonBits( 0x02 ) ;
            } else if( command.equals("resetCounterBeam") ){
                toggleButtonBits( 0x04 ) ;
            } else if( command.equals("logCounters") ) {
                // Builds an HTML table of label and last count, one row per counter.
                StringBuffer logStr = new StringBuffer( "<table><tr><th>Counter</th><th>Count</th></tr>" ) ;
                for( int i=0 ; i<nCounters ; i++ ) {
                    int count = counterPanel[i].getCount() ;
                    // The default label matches the one given in the constructor. Example: i=2
                    // gives "Counter C".
                    String label = prefs.get( "counter"+i+"_label", "Counter " + (char)('A'+i) );
                    logStr.append( "<tr><td>" + label + "</td><td>" + count + "</td></tr>" ) ;
                }
                logStr.append( "</table>" ) ;
                elog( "Trigger counters", logStr.toString(), true ) ;
            }
        }
    }

	/**
	 * Builds the main window: trigger source and LED buttons, the gate status cells, the gate
	 * enable buttons, the deadtime and pulse delay fields, and two GbtxDepp panels that share the
	 * device link.
	 */
	private void initComponents() {
		Container c = getContentPane();
	    JPanel innerPanel = new JPanel();
	 
		innerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
        // Closing the window closes the device and exits through exitForm.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });
		// Sized 16, but only 0..4 and 8..13 are filled, so the other slots stay null. A saved
		// source outside these sets leaves no button selected.
		trgRB = new JRadioButton[16] ;
		JPanel trigsPanel = new JPanel() ;
		trigsPanel.setBorder( BorderFactory.createTitledBorder("Trigger source") ) ;
	    ButtonGroup trgSrcBG = new ButtonGroup() ;
	    int sel = prefs.getInt( "trgsrc", 0 ) ;
	    for( int i=0 ; i<5 ; i++ ) {
	        trgRB[i] = new JRadioButton( prefs.get( "trgsrc."+i+".label", "trg."+i ) ) ;
	        trgRB[i].setActionCommand( "trgsrc."+i ) ;
	        trgRB[i].addActionListener( this ) ;
	        trgSrcBG.add( trgRB[i] ) ;
	        trigsPanel.add( trgRB[i] ) ;
	        trgRB[i].setSelected( i==sel ) ;
	    }
	    for( int i=8 ; i<14 ; i++ ) {
            trgRB[i] = new JRadioButton( prefs.get( "trgsrc."+i+".label", "trg."+i ) ) ;
	        trgRB[i].setActionCommand( "trgsrc."+i ) ;
	        trgRB[i].addActionListener( this ) ;
	        trgSrcBG.add( trgRB[i] ) ;
	        trigsPanel.add( trgRB[i] ) ;
	        trgRB[i].setSelected( i==sel ) ;
	    }
	    ledRB = new JRadioButton( "LED" ) ;
	    ledRB.setSelected( prefs.getBoolean( "led_en", false ) ) ;
	    ledRB.setActionCommand( "ledEn" ) ;
	    ledRB.addActionListener( this ) ;
	    trigsPanel.add( ledRB ) ;
	    gbc.gridwidth = GridBagConstraints.REMAINDER ;
	    innerPanel.add( trigsPanel, gbc ) ;

	    JPanel gatePanel = new JPanel() ;
	    gatePanel.setBorder( BorderFactory.createTitledBorder("Gates") ) ;
	    // Eight cells in one row, kept up to date by updateGateCA on each tick.
	    gateCA = new CellArray( null, 8, 1, 20, 20 ) ;
	    gatePanel.add( gateCA ) ;
	    gbc.gridwidth = GridBagConstraints.REMAINDER ;
	    innerPanel.add( gatePanel, gbc ) ;

	    JPanel gatesPanel = new JPanel() ;
	    gatesPanel.setBorder( BorderFactory.createTitledBorder( prefs.get("connected-boards-border-label", "Connected DBs" ) ) );
	    dbRB = new JRadioButton[8] ;
	    for( int i=0 ; i<8 ; i++ ) {
	        dbRB[i] = new JRadioButton( prefs.get( "connected-board-label-"+i, "DB "+i ) ) ;
	        // A missing key counts as enabled, the same default that initTrigger uses.
	        dbRB[i].setSelected( prefs.getBoolean( "db"+i, true ) ) ;
	        dbRB[i].setActionCommand( String.format( "enDB%1$d", i ) ) ;
	        dbRB[i].addActionListener( this ) ;
	        gatesPanel.add( dbRB[i] ) ;
	    }
	    gbc.gridwidth = GridBagConstraints.REMAINDER ;
	    innerPanel.add( gatesPanel, gbc ) ;

	    gbc.gridwidth = 1 ;
	    // makeTF is given a column label, so the field comes back inside a titled panel. That
	    // panel is what gets added here, through getParent().
	    JTextField deadtimeTF = makeTF( new DecimalFormat( "#" ), "deadtime", "255", 10, "Deadtime", "Trigger deadtime", false ) ;
	    deadtimeTF.setActionCommand( "triggerDeadtime" ) ;
	    deadtimeTF.addActionListener(this);
	    JPanel panel = (JPanel)deadtimeTF.getParent();
	    innerPanel.add( panel, gbc ) ;

	    gbc.gridwidth = GridBagConstraints.REMAINDER ;
	    JTextField pulseDelayTF = makeTF( new DecimalFormat( "#" ), "pulse_delay", "100", 10, "Pulse delay", "Delay between pulses", false ) ;
	    pulseDelayTF.setActionCommand( "pulseDelay" ) ;
	    pulseDelayTF.addActionListener(this);
	    panel = (JPanel)pulseDelayTF.getParent();
	    innerPanel.add( panel, gbc ) ;

	    gbc.gridwidth = 1 ;
	    // These panels share the static device link. The base addresses are passed on as given.
	    GbtxDepp pdmdb0Gbtx = new GbtxDepp( "PDMDB0 VTRX I2C", usb, 2 ) ;
	    pdmdb0Gbtx.setDeppSmbBase( 0xc0, 0x40 ) ;
	    pdmdb0Gbtx.setDeppConfigBase( 0x00, 0x0e ) ;
	    innerPanel.add( pdmdb0Gbtx, gbc ) ;

	    gbc.gridwidth = GridBagConstraints.REMAINDER ;
	    GbtxDepp pdmdb1Gbtx = new GbtxDepp( "PDMDB1 VTRX I2C", usb, 2 ) ;
	    pdmdb1Gbtx.setDeppSmbBase( 0xa0, 0x20 ) ;
	    pdmdb1Gbtx.setDeppConfigBase( 0x00, 0x0f ) ;
	    innerPanel.add( pdmdb1Gbtx, gbc ) ;
	    c.add( innerPanel, BorderLayout.NORTH ) ;
	}

	/**
	 * Creates a formatted field filled with the saved value of property, or prefDeflt when none is
	 * saved. When repeat is true, Enter saves the text under that same key. With a non-null
	 * colLabel, the field is wrapped in a titled panel, which callers reach through getParent().
	 */
	public JTextField makeTF( Format format, 
			                  String property,
			                  String prefDeflt,
			                  int width,
			                  String colLabel,
			                  String toolTip,
			                  boolean repeat ) {
		JFormattedTextField tf ;
		JPanel panel;
        tf = new JFormattedTextField( format ) ;
        tf.setColumns( width ) ;
        tf.setText( this.prefs.get( property, prefDeflt ) ) ;
        // The name carries the preference key for the repeat listener.
        tf.setName( property ) ;
        if( repeat == true ) {
            tf.addActionListener( new ActionListener(){
            	public void actionPerformed( ActionEvent evt ) {
                    JTextField tf = ((JTextField)evt.getSource()) ;
                    prefs.put( tf.getName(), tf.getText() ) ;
            	}
            } ) ;
        }
        tf.setToolTipText( toolTip ) ;
        if( colLabel != null ){
            panel = new JPanel() ;
            panel.setBorder( BorderFactory.createTitledBorder( colLabel) ) ;
            panel.add( tf ) ;
        }
        return( tf ) ; 
	}

    /**
     * Closes the device link before the process exits.
     */
    private void exitForm(java.awt.event.WindowEvent evt) {
        usb.close() ;
        System.exit(0);
    }

	/**
	 * Tries the platform look and feel and keeps the default if that fails. The frame is then
	 * built on the Swing event thread.
	 */
	public static void main(String[] args) {
		String lfClassName;

		lfClassName = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(lfClassName);
		} catch (UnsupportedLookAndFeelException exc) {
			System.err.println("Warning: UnsupportedLookAndFeel: " + lfClassName);
		} catch (Exception exc) {
			System.err.println("Error loading " + lfClassName + ": " + exc);
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        JRichTBTrigger jRichTBTrigger = new JRichTBTrigger() ;
				jRichTBTrigger.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE) ;
				jRichTBTrigger.setVisible( true ) ;
		    }
		});
	}
}
