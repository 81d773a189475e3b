package melranix.cosmix;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.JniAdeptDepp;

import java.applet.Applet;
import java.applet.AudioClip;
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
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class
JCosmixerDepp
    extends GuiJPanel
    implements ActionListener
{
    Preferences rootPrefs;

    private Timer timer;
    int ticks;
    int sleepyTime = 200;		// milliseconds
    private static JniAdeptDepp depp;
    private static boolean isMuted = false;
    static final int nCoincidences = 6;
    static final int nStreams = 4;

    // These are inner classes
    public class
    CoincidenceSetupPanel
	extends JPanel
        implements ActionListener
    {
	int index;
	// Each bit of a coincidence mask corresponds to a stream index.
	int mask;
	JCheckBox[] streamCB;

	public CoincidenceSetupPanel(int n) {
	    super();
	    index = n;
	    streamCB = new JCheckBox[nStreams];
	    mask = prefs.getInt(String.format("coincidence_mask%1$d", index), 0x0003);
	    setLayout( new GridLayout(1, nStreams) );
	    setBorder( BorderFactory.createTitledBorder(String.format("Coincidence %d", index)) );
	    for (int i = 0; i < nStreams; i++) {
		streamCB[i] = new JCheckBox(String.format("%d", i), false);
		streamCB[i].setSelected((mask & 1<<i) != 0);
		streamCB[i].addActionListener(this);
		streamCB[i].setToolTipText("Select to include stream in coincidence");
		add(streamCB[i]);
	    }
	    // Load the GUI first, then send the bits if we're connected
	    if (depp.OK()) sendCoincidenceMask();
	}

	public void sendCoincidenceMask() {
	    try {
		// WARNING: the coincidence mask is inverted from what you might expect: a
		// coincidence group level trigger will be achieved if all streams where the mask is zero
		// are true.
		depp.putByte(0x10, 72+index, ~mask);
	    }
	    // Errors are ignored here; the user has nothing to act on.
	    catch (JniAdeptDepp.DeppException ex) {
	    }
	}
	public void actionPerformed(ActionEvent e) {
	    for (int i = 0; i < nStreams; i++) {
		// A checked box includes the stream in the coincidence, so set its bit in the mask.
		mask = streamCB[i].isSelected() ? (mask | 1<<i) : (mask & ~(1<<i));
	    }
	    prefs.putInt(String.format("coincidence_mask%1$d", index), mask); // record the changes
	    sendCoincidenceMask();  // send the changes to the Cosmixer right away.	    
	}
    }

    public class
    ThresholdPanel
	extends JPanel
	implements ChangeListener, ActionListener
    {
	JSlider bar;
	JTextField text, stretchTF, delayTF;
	int index;
	int threshold, stretch, delay;

	public ThresholdPanel(int n) {
	    super();
	    index = n;
	    setLayout( new GridBagLayout() );
	    setBorder( BorderFactory.createTitledBorder(String.format("Stream %1$d", index)) );
	    
	    GridBagConstraints c = new GridBagConstraints();
	    c.fill = GridBagConstraints.BOTH;
	    c.anchor = GridBagConstraints.CENTER;
	    c.insets = new Insets(1, 1, 1, 1);  // padding around items
	    c.weightx = 1.0;  // set to 0.0 to prevent horizontal scaling

	    bar = new JSlider();
	    // Slider range 0 to 4095 matches the two-byte threshold sent by sendTHold.
	    bar.setMaximum(4095);
	    bar.setMajorTickSpacing(512);
	    bar.createStandardLabels(512);
	    bar.setPaintLabels(true);
	    bar.setPaintTicks(true);
	    bar.addChangeListener(this);
	    bar.setBorder(BorderFactory.createTitledBorder("Threshold"));
	    add(bar, c);

	    text = new JTextField();
	    text.setEditable(false);
	    text.setFont(new Font("Monospaced", Font.BOLD, 28));
	    text.setHorizontalAlignment(JTextField.CENTER);
	    text.setBorder(BorderFactory.createTitledBorder("Vth [mV]"));
	    add(text, c);

	    stretchTF = new JTextField();
	    stretchTF.setEditable(true);
	    stretchTF.setFont(new Font("Monospaced", Font.BOLD, 28));
	    stretchTF.setHorizontalAlignment(JTextField.CENTER);
	    stretchTF.addActionListener(this);
	    stretchTF.setActionCommand("stretch");
	    stretchTF.setBorder(BorderFactory.createTitledBorder("Nstr [20ns]"));
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    add(stretchTF, c);
	    c.gridwidth = 1;

	    threshold = prefs.getInt(String.format("threshold%1$d", index), 64);
	    // The change listener is already attached, so this setValue fires stateChanged whenever
	    // the value differs from the slider's current one. That stores and sends the threshold
	    // before the depp.OK() check below, and the text set next replaces the reading it wrote.
	    bar.setValue(threshold);
	    // DAC counts to millivolts
	    Double mv = 3400*threshold/4096.;
	    text.setText(String.format("%1$5.1f", mv));	    
	    // Try to send threshold to firmware, if Depp connection is open
	    if (depp.OK()) sendTHold();

	    stretch = prefs.getInt(String.format("stretch%1$d", index), 1);
	    // Reads the same key as a raw string, so the field shows exactly what was stored.
	    stretchTF.setText(prefs.get(String.format("stretch%1$d", index), "1"));	    
	    // Try to send stretch to firmware, if Depp connection is open
	    if (depp.OK()) sendStretch();

	}

	public void setValue(int value) {
	    threshold = value;
	    prefs.putInt(String.format("threshold%1$d", index), threshold); // record the changes
	    bar.setValue(threshold);
	    // DAC counts to millivolts
	    Double mv = 3400*threshold/4096.;
	    text.setText(String.format("%1$5.1f", mv));	    
	}

	public void sendTHold() {
	    try {
		byte[] datum = new byte[3];
		datum[0] = (byte)(threshold  & 0xFF);
		datum[1] = (byte)((threshold>>8) & 0xFF);
		datum[2] = (byte)((index&0x1) << 3);  // select threshold bank 0 or 1
		depp.putBytes(0x60, 0, datum);
		// Send bit to turn on trigger broadcaster
		byte[] trigger = new byte[2];
		trigger[0] = 0x18;
		// Sent as low byte, high byte, then bank select: streams 0 and 2 give 0x00, streams 1 and
		// 3 give 0x08. Threshold 1000 (0x03E8) goes out as {0xE8, 0x03, bank}.
		trigger[1] = 0x00;
		depp.putBytes(0x10, 66, trigger);
		// Streams 0 and 1 use group 1; streams 2 and 3 use group 2.
		int group = index<2 ? 1 : 2;
		depp.putByte(0x10, 65, group); // Set ECL[4] or ECL[5] hooked to stream 0 or 1 for group trigger
		depp.putByte(0x10, 64, 0x01); // Enable trigger group
	    } catch (JniAdeptDepp.DeppException ex) {
	    }
	}

	public void sendStretch() {
	    try {
		// Only the low 8 bits are sent, so a stretch of 300 reaches the register as 44. Streams 0
		// to 3 use registers 68 to 71.
		depp.putByte(0x10, 68+index, stretch&0xFF);
	    }  catch (JniAdeptDepp.DeppException ex) {}
	}

	public void stateChanged(ChangeEvent e) {
	    threshold = bar.getValue(); // integer value
	    prefs.putInt(String.format("threshold%1$d", index), threshold); // record the changes
	    // DAC counts to millivolts
	    Double mv = 3400*threshold/4096.;
	    text.setText(String.format("%1$5.1f", mv));
	    sendTHold();  // send the changes to the Cosmixer right away.
	}

	public void actionPerformed(ActionEvent e) {
	    if (e.getActionCommand().equals("stretch")) {
		// Text that is not an integer throws NumberFormatException here, before anything is stored
		// or sent.
		stretch = Integer.parseInt(((JTextField)e.getSource()).getText());
		prefs.putInt(String.format("stretch%1$d", index), stretch); // record the changes
		sendStretch();  // send the changes to the Cosmixer right away.
	    }
	}
    }

    public class
    CounterPanel
	extends JPanel
        implements ActionListener
    {
	int id, count = 0, lastCount = 0;
	double rate = 0;
	int lastRateCount = 0;
	long lastRateTime = 0;
	JTextField countTF;
	JTextField rateTF;
	boolean playSoundOnChange;

	public CounterPanel(int n, String name, int fontSize, Color fontColor, boolean doPlaySoundOnChange) {
	    super();
	    id = n;
	    playSoundOnChange = doPlaySoundOnChange;
	    setLayout( new GridLayout(2,1) );  // 2x1 grid.  2 rows, 1 column.
	    setBorder( BorderFactory.createTitledBorder(name) );

	    final int width = 10;
	    countTF = new JTextField();
	    countTF.setColumns(width);
	    countTF.setBackground(Color.darkGray);
	    countTF.setFont(new Font("Monospaced", Font.BOLD, fontSize));
	    countTF.setForeground(fontColor);
	    countTF.setHorizontalAlignment(JTextField.RIGHT);
	    add(countTF);
	    
	    rateTF = new JTextField();
	    rateTF.setColumns(width);
	    rateTF.setBackground(Color.darkGray);
	    rateTF.setFont(new Font("Monospaced", Font.BOLD, fontSize));
	    rateTF.setForeground(fontColor);
	    rateTF.setHorizontalAlignment(JTextField.RIGHT);
	    add(rateTF);
	}

	public void actionPerformed(ActionEvent e) {

	}

	public void updateCount() {
	    byte[] data = new byte[4];
	    try {
		// Counter registers start at 16+4*ID. They are 32 bit
		// values read back LSB first.
		byte put[] = { 16, (byte)(16+4*id), 17, 0 };
		depp.put(put);
		depp.pop( (byte)18, data );
	    } catch (JniAdeptDepp.DeppException ex)  {
		// After a failure the timer keeps calling; the count shown stays the last one read.
		depp.close();  // close the connection on error
		return;
	    }
	    // Bytes are joined most significant first into eight hex digits, e.g. {0x10, 0x27, 0, 0}
	    // gives "00002710" = 10000. A value of 0x80000000 or more does not fit parseInt, so the
	    // previous count is kept.
	    if ((data[3] & 0x80) == 0) count = Integer.parseInt(String.format("%1$02x%2$02x%3$02x%4$02x", data[3], data[2], data[1], data[0]), 16);
	    // The first read starts the first rate interval
	    if (lastRateTime == 0) { lastRateCount = count; lastRateTime = System.currentTimeMillis(); }
	    // See whether we need to make some noise
	    if (playSoundOnChange && !isMuted && count != lastCount) audioClip.play();
	    lastCount = count;
	    // Update the JTextField
	    countTF.setText(String.format("%1$010d", count));
	}

	public void updateRate(Date now) {
	    long time = now.getTime();
	    // Called every 100 ticks, about 20 s at 200 ms. For example, 400 counts over 20000 ms
	    // gives 1000*400/20000 = 20 Hz. The first call measures from the first count read. Zero
	    // elapsed time reports 0 rather than dividing.
	    rate = time - lastRateTime == 0 ? 0 : 1000.0*(count - lastRateCount)/(time - lastRateTime);
	    rateTF.setText(String.format("%1$7.2g Hz", rate));
	    lastRateCount = count;
	    lastRateTime = time;
	}

	// Accessor
	public int getCount() { return count; }
	public double getRate() { return rate; }
	
	// Clear functions
	public void clear() { count = 0; lastCount = 0; }

	public void writeData(FileWriter file) {
	    try {
		file.write(String.format("%1$d , ", count));
	    } catch (IOException ex) {
		dataLoggerControl.fail(ex);
	    }
	}
    }

    ActionListener usbOpenAL = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		if (depp.OK()) return;
		try {
		    // Closing first clears any half-open state before reopening.
		    if (!depp.OK()) depp.close();
		    if (!depp.OK()) depp.open();
		} catch (JniAdeptDepp.DeppException ex)  { 
		    System.out.println("usbOpenAL(): Exception opening device");
		}
	    }
    };

    private DataLoggerControl dataLoggerControl;
    private JFrame logDataFrame;
    private CounterPanel[] counterPanel;
    private javax.swing.JLabel			MainLabel;
    private JButton				LogData;
    private JButton				mute;
    private ThresholdPanel[] thresholdPanel;
    private CoincidenceSetupPanel[] coPanels;

    private URL audioURL;
    private AudioClip audioClip;
    private ImageIcon mutedIcon;
    private ImageIcon unmutedIcon;

    public JCosmixerDepp(JMenuBar menubar, JniAdeptDepp jniDepp) {
        // Call the base class constructor
        super(Preferences.userNodeForPackage(JCosmixerDepp.class).node("JCosmixerDepp"), "");

	rootPrefs = Preferences.userNodeForPackage(JCosmixerDepp.class).node("JCosmixerDepp");
	setLayout(new BorderLayout());

	// Must be set before initComponents, because the panel constructors call depp.OK() and send
	// settings. The field is static, so the last constructed instance's connection serves every
	// panel.
	depp = jniDepp;

	initComponents();

	// Reopens a board closed after a failed read
	JMenu deviceMenu = new JMenu("Device");
	JMenuItem reopen = new JMenuItem("Reopen");
	reopen.addActionListener(usbOpenAL);
	deviceMenu.add(reopen);
	menubar.add(deviceMenu);

	// Started only after initComponents, so counterPanel and dataLoggerControl exist before the
	// first tick.
	timer = new Timer(sleepyTime, this);
        timer.setInitialDelay(0);
        // Without coalescing, each delay produces its own event, so tick counts track elapsed time
        // for the rate and logging periods.
        timer.setCoalesce(false);
        timer.start();

    }

    public void actionPerformed(ActionEvent e) {
	// Timer events run on the event dispatch thread and carry no action command.
	if (e.getActionCommand() == null) {
	    ticks++;
	    java.util.Date now = new Date();
	    for (int id = 0; id <6; id++)  counterPanel[id].updateCount();
	    if (ticks%100 == 0)  for (int id = 0; id < 6; id++)  counterPanel[id].updateRate(now);

	    // With sleepyTime 200 this is 5 ticks per second times the interval, e.g. 10 s gives 50
	    // ticks. The interval must be at least 1, because 0 makes the modulo below divide by zero.
	    // Integer division also means sleepyTime above 1000 gives 0.
	    int updatePeriod = 1000/sleepyTime*dataLoggerControl.getLoggingInterval();

	    // If logging, write the running line to the stream file
	    if (ticks%updatePeriod == 0 && dataLoggerControl.isLogging()) {
		dataLoggerControl.writeTimestamp(now);
		for (int id = 0; id < 6; id++) counterPanel[id].writeData(dataLoggerControl.getStream());
		dataLoggerControl.flush();
	    }

	    // Update the chart every 60 seconds.
	    // About 1000/sleepyTime ticks per second.
	    updatePeriod = 1000/sleepyTime*60;
	    if (ticks%updatePeriod == 0) {
		// Send the counter C rate data
		dataLoggerControl.updateCharts(now, counterPanel[2].getRate(), 0); 
	    }
	}
    }

    private void initComponents()
    {
	try {
	    // Icons must be loaded before makeButtonPanel, which builds the mute button from
	    // unmutedIcon. Any failure skips the remaining loads in this block.
	    java.net.URL url = melranix.cosmix.JCosmixerDepp.class.getResource("muted24.gif");
	    mutedIcon = new ImageIcon(url);
	    url = melranix.cosmix.JCosmixerDepp.class.getResource("unmuted24.gif");
	    unmutedIcon = new ImageIcon(url);
	    audioURL = melranix.cosmix.JCosmixerDepp.class.getResource("ding.wav");
	    audioClip = Applet.newAudioClip(audioURL);
	} catch (Exception ex) {
	    System.out.println("AudioClip exception");
	}

	MainLabel = new javax.swing.JLabel();
	LogData = new javax.swing.JButton();

	thresholdPanel = new ThresholdPanel[nStreams];
	thresholdPanel[0] = new ThresholdPanel(0);
	thresholdPanel[1] = new ThresholdPanel(1);
	thresholdPanel[2] = new ThresholdPanel(2);
	thresholdPanel[3] = new ThresholdPanel(3);

	counterPanel = new CounterPanel[6];
	counterPanel[0] = new CounterPanel(0, "Counter A", 24, Color.yellow, false); 
	counterPanel[1] = new CounterPanel(1, "Counter B", 24, Color.yellow, false); 
	counterPanel[2] = new CounterPanel(2, "Counter C", 24, Color.yellow, false); 
	counterPanel[3] = new CounterPanel(3, "Counter D", 24, Color.yellow, false); 
	counterPanel[4] = new CounterPanel(4, "Counter E", 24, Color.yellow, false); 
	counterPanel[5] = new CounterPanel(5, "Counter F", 24, Color.yellow, false); 

	logDataFrame = new JFrame("Data logger");
	dataLoggerControl = new DataLoggerControl();
	logDataFrame.getContentPane().add(dataLoggerControl);
	logDataFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	logDataFrame.pack();

        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);
        
        GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.NONE;
	c.anchor = GridBagConstraints.CENTER;
	c.insets = new Insets(0,0,0,0);  // padding around items
	c.weightx = 1.0;  // set horizontal scale to 1.0
	c.weighty = 1.0;  // set vertical scale to 1.0

	MainLabel.setFont(new java.awt.Font("Comic Sans MS", Font.BOLD, 36));
	MainLabel.setHorizontalAlignment(JLabel.CENTER);
	MainLabel.setText("Cosmixer");
	c.gridwidth = GridBagConstraints.REMAINDER;  // specifies component is last in row
	gridbag.setConstraints(MainLabel, c);
	add(MainLabel);
        c.gridwidth = 1; // reset gridwidth
        
	c.fill = GridBagConstraints.NONE;
	c.anchor = GridBagConstraints.CENTER;

	c.gridwidth = GridBagConstraints.REMAINDER;  // specifies component is last in row
	c.fill = GridBagConstraints.BOTH;
	// REMAINDER puts each stream panel on its own row.
	gridbag.setConstraints(thresholdPanel[0], c);
	add(thresholdPanel[0]);

	c.gridwidth = GridBagConstraints.REMAINDER;  // specifies component is last in row
	c.fill = GridBagConstraints.BOTH;
	gridbag.setConstraints(thresholdPanel[1], c);
	add(thresholdPanel[1]);

	c.gridwidth = GridBagConstraints.REMAINDER;  // specifies component is last in row
	c.fill = GridBagConstraints.BOTH;
	gridbag.setConstraints(thresholdPanel[2], c);
	add(thresholdPanel[2]);

	c.gridwidth = GridBagConstraints.REMAINDER;  // specifies component is last in row
	c.fill = GridBagConstraints.BOTH;
	gridbag.setConstraints(thresholdPanel[3], c);
	add(thresholdPanel[3]);

	// The counters, three to a row
	JPanel countersPanel = new JPanel(new GridLayout(2, 3));
	for (int id = 0; id < 6; id++) countersPanel.add(counterPanel[id]);
	c.gridwidth = GridBagConstraints.REMAINDER;  // specifies component is last in row
	gridbag.setConstraints(countersPanel, c);
	add(countersPanel);

	JPanel cp = makeButtonPanel();
	c.gridwidth = GridBagConstraints.REMAINDER;  // specifies component is last in row
	gridbag.setConstraints(cp, c);
	add(cp);
        c.gridwidth = 1; // reset gridwidth
        
	// Coincidence selection layout
	coPanels = new CoincidenceSetupPanel[nCoincidences];
	JPanel coincidencePanel = new JPanel();
	for (int i = 0; i < nCoincidences; i++) {
	    coPanels[i] = new CoincidenceSetupPanel(i);
	    coincidencePanel.add(coPanels[i]);
	}
	c.gridwidth = GridBagConstraints.REMAINDER;  // specifies component is last in row
	gridbag.setConstraints(coincidencePanel, c);
	add(coincidencePanel);
        c.gridwidth = 1; // reset gridwidth
    }

    private JPanel makeButtonPanel()
    {
	JPanel cp = new JPanel();
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	cp.setLayout(gridbag);
	c.fill = GridBagConstraints.BOTH;
	c.anchor = GridBagConstraints.CENTER;
	c.insets = new Insets(0,0,0,0);  // padding around items
	c.weightx = 1.0;  // set horizontal scale to 1.0
	c.weighty = 1.0;  // set vertical scale to 1.0

	LogData.setFont(new java.awt.Font("Comic Sans MS", Font.BOLD, 14));
	LogData.setText("Log data...");
	LogData.addActionListener
			(new ActionListener()
			 {
			     public void actionPerformed(ActionEvent evt)
			     {
				 LogDataActionPerformed(evt);
			     }
			 }
			 );
	gridbag.setConstraints(LogData, c);
	cp.add(LogData);

	mute = new JButton(unmutedIcon); 
	mute.addActionListener
	    (new ActionListener()
		{
		    public void actionPerformed(ActionEvent evt)
		    {
			MuteActionPerformed(evt);
		    }
		}
	     );
	c.gridwidth = GridBagConstraints.REMAINDER;  // specifies component is last in row
	gridbag.setConstraints(mute, c);
	cp.add(mute);

	return cp;
    }

    private void LogDataActionPerformed(ActionEvent evt)
    {
	logDataFrame.setVisible(true);
    }

    private void MuteActionPerformed(ActionEvent evt)
    {
	if (isMuted) {
	    mute.setIcon(unmutedIcon); 
	    isMuted = false;
	    // Plays once on unmuting as an audible confirmation; isMuted is static, so the setting is
	    // shared by all instances.
	    audioClip.play();
	}
	else {
	    mute.setIcon(mutedIcon);
	    isMuted = true;
	}
    }

    /** Exit the Application */
    private void exitForm(WindowEvent evt)
    {
	depp.close();
	System.exit(0);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        /* Create and display the form */
	javax.swing.SwingUtilities.invokeLater(new Runnable() {

                public void run() {
		    // Short pause before building the GUI
		    try {
			// Runs on the event dispatch thread, so the window stays absent for this second.
			Thread.sleep(1000);
		    } catch (InterruptedException e) {
			System.err.println("Warning: "+e.getMessage());
		    }

                    String lookAndFeel = javax.swing.UIManager.getSystemLookAndFeelClassName();
                    try {
			javax.swing.UIManager.setLookAndFeel(lookAndFeel);
                    } catch (javax.swing.UnsupportedLookAndFeelException unsuppLookAndFeelExc) {
                        System.err.println("Warning: UnsupportedLookAndFeel: " + lookAndFeel);
                    } catch (Exception ex) {
                        System.err.println("Error loading " + lookAndFeel + ": " + ex);
                    }

		    javax.swing.JFrame frame = new javax.swing.JFrame("JCosmixerDepp");

		    frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		    Container contentPane = frame.getContentPane();
		    contentPane.setLayout(new BorderLayout());
		    // Set up the menu bar.
		    javax.swing.JMenuBar menubar = new javax.swing.JMenuBar();
		    frame.setJMenuBar(menubar);

		    // Get the desired hardwareId to connect to.
		    Preferences root = Preferences.userNodeForPackage(JCosmixerDepp.class);
		    Preferences prefs = root.node("JCosmixerDepp");
		    // This is the same node the constructor uses, so the id saved there is read back here.
		    String hardwareId = prefs.get("hardwareId", "default"); // try to get what was used the last time we ran
		    // Try to get the connection name string
		    String connectionName = Preferences.userRoot().node("Hardware/Xilinx").node(hardwareId).get("connectionName", "Chimaera2");
		    System.out.println("Connecting to "+connectionName);
		    JniAdeptDepp depp = new JniAdeptDepp(connectionName, null);
		    // Connected before the panel is built, so the constructors' depp.OK() checks can send
		    // the stored settings.
		    depp.connect();
		    // Build the main panel
		    final JCosmixerDepp cosmixer = new JCosmixerDepp(menubar, depp);
		    contentPane.add(cosmixer, BorderLayout.NORTH);
		    frame.addWindowListener(new java.awt.event.WindowAdapter() {
			    public void windowClosing(WindowEvent evt) {
				cosmixer.exitForm(evt);
			    }
			});

		    frame.pack();
		    frame.setVisible(true);
		}
	    }
	    );
    }
}
