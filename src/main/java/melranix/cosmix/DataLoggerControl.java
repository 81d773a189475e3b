package melranix.cosmix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The data logger: the log file, the logging interval and Start/Stop, and a chart of the rate
 * over time.
 */
public class
DataLoggerControl
    extends JPanel
    implements ActionListener
{
    JTextField fileTF = new JTextField("cosmixer.log", 20);
    JTextField intervalTF = new JTextField("10", 4);
    JButton startStop = new JButton("Start");
    // Open while logging
    FileWriter stream;
    // The first write on this line that failed
    IOException failure;
    TimeSeriesCollection rates = new TimeSeriesCollection(new TimeSeries("Counter C"));

    public DataLoggerControl() {
	super(new BorderLayout());
	JPanel controls = new JPanel();
	controls.add(new JLabel("Log file"));
	controls.add(fileTF);
	controls.add(new JLabel("Interval [s]"));
	controls.add(intervalTF);
	startStop.addActionListener(this);
	controls.add(startStop);
	add(controls, BorderLayout.NORTH);
	add(new ChartPanel(ChartFactory.createTimeSeriesChart("Rate", "Time", "Rate [Hz]", rates)), BorderLayout.CENTER);
    }

    // Start opens the file to append to, Stop closes it
    public void actionPerformed(ActionEvent e) {
	try {
	    if (stream == null) {
		stream = new FileWriter(fileTF.getText(), true);
		startStop.setText("Stop");
	    } else {
		startStop.setText("Start");
		FileWriter file = stream;
		stream = null;
		file.close();
	    }
	} catch (IOException ex) {
	    System.out.println("Logging exception: " + ex.getMessage());
	}
    }

    public boolean isLogging() { return stream != null; }

    // In seconds: 10 when the text is not a number, and at least 1
    public int getLoggingInterval() {
	try {
	    return Math.max(1, Integer.parseInt(intervalTF.getText().trim()));
	} catch (NumberFormatException ex) {
	    return 10;
	}
    }

    public FileWriter getStream() { return stream; }

    // Begins a line with the time
    public void writeTimestamp(Date now) {
	try {
	    stream.write(String.format("%1$tF %1$tT , ", now));
	} catch (IOException ex) {
	    fail(ex);
	}
    }

    // A write that failed; flush acts on it when the line ends
    public void fail(IOException ex) {
	if (failure == null) failure = ex;
    }

    // Ends the line. After a failed write it stops the logging and tells the user why.
    public void flush() {
	try {
	    stream.write("\n");
	    stream.flush();
	} catch (IOException ex) {
	    fail(ex);
	}
	if (failure != null) {
	    actionPerformed(null);
	    JOptionPane.showMessageDialog(this, "Logging stopped: " + failure.getMessage(), "Data logger", JOptionPane.ERROR_MESSAGE);
	    failure = null;
	}
    }

    public void updateCharts(Date now, double rate, int series) {
	rates.getSeries(series).addOrUpdate(new Second(now), rate);
    }
}
