/*
 * Non-modal window that shows formatted log output from loggers whose names start with either of
 * two package prefixes. Every five seconds a daemon thread attaches a shared MemoryHandler to any
 * such logger it has not yet seen, then pushes and flushes that handler. Records then pass through
 * a StreamHandler into a pipe, which LogWorker reads line by line and appends to the text area on
 * the event thread.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Basic Log Console Window
 **/
public class LogConsoleDialog extends JDialog implements ActionListener {
    private static final Logger logger = Logger.getLogger
	(LogConsoleDialog.class.getName());
    
    /**
     * Runs until the writing side of the pipe is closed, returning null, or until a read fails,
     * returning the IOException.
     */
    class LogWorker extends SwingWorker<Throwable, String> {
	InputStream is;
	
	LogWorker (InputStream is) {
	    this.is = is;
	}
	
	@Override
	    protected Throwable doInBackground () {
	    try {
		BufferedReader br = new BufferedReader
		    (new InputStreamReader (is));
		String line;
		while ((line = br.readLine()) != null) {
		    publish (line);
		}
	    }
	    catch (IOException ex) {
		logger.log(Level.SEVERE, "Log stream", ex);
		return ex;
	    }
	    return null;
	}
	
	@Override
	    protected void process (List<String> mesg) {
	    for (String s : mesg) {
		area.append(s+"\n");
	    }
	    // Moving the caret to the end keeps the scroll position on the newest line.
	    area.setCaretPosition(area.getText().length());
	}
    }
    
    private JTextArea area;
    private MemoryHandler memHandler;
    private ScheduledExecutorService poller;
    private Set<String> loggers = new HashSet<String>();
    
    public LogConsoleDialog (Frame owner) {
	super (owner, false);
	initGUI ();
	try {
	    initLog ();
	}
	catch (IOException ex) {
	    // If the pipe can't be set up, the dialog still opens, but with no log feed.
	    logger.log(Level.SEVERE, "Can't init logger", ex);
	}
    }
    
    /**
     * Turns parent delegation back on for the same loggers, so their records reach parent handlers
     * again; the memory handler stays attached.
     */
    public void resetLogHandlers () {
	LogManager logman = LogManager.getLogManager();
	Enumeration<String> en = logman.getLoggerNames();
	while (en.hasMoreElements()) {
	    String logname = en.nextElement();
	    Logger logger = logman.getLogger(logname);
	    if (logger != null) {
		if (logname.startsWith("gov.nih.ncgc")
		    || logname.startsWith("tripod")) {
		    logger.setUseParentHandlers(true);
		}
	    }
	}
    }
    
    protected void pollHandlers () {
	LogManager logman = LogManager.getLogManager();
	Enumeration<String> en = logman.getLoggerNames();
	while (en.hasMoreElements()) {
	    String logname = en.nextElement();
	    Logger logger = logman.getLogger(logname);
	    if (logger != null) {
		if (logname.startsWith("gov.nih.ncgc")
		    || logname.startsWith("tripod")) {
		    // Applied again on every poll, so records from these loggers keep going only to the
		    // console.
		    logger.setUseParentHandlers(false);
		    // Existing handlers are swapped out only the first time a logger name is seen; a
		    // handler added to that logger later is left in place.
		    if (!loggers.contains(logname)) {
			Handler[] handlers = logger.getHandlers();
			for (Handler h : handlers) {
			    logger.removeHandler(h);
			}
			logger.addHandler(memHandler);
			loggers.add(logname);
		    }
		}
	    }
	}
    }
    
    protected void initLog () throws IOException {
        PipedInputStream stream = new PipedInputStream ();
        // The StreamHandler buffers its output, so text reaches the pipe only when it is flushed,
        // which the second scheduled task does.
        StreamHandler handler = new StreamHandler (new PipedOutputStream (stream),
						   new SimpleFormatter ());
	new LogWorker (stream).execute();
	
	// Holds up to 100 records; with push level ALL, every published record is pushed to the stream
	// handler at once.
	memHandler = new MemoryHandler (handler, 100, Level.ALL);

	poller = Executors.newSingleThreadScheduledExecutor
	    (new ThreadFactory () {
		public Thread newThread (Runnable r) {
		    Thread t = new Thread (r);
		    // Daemon threads keep the poller from holding the JVM open.
		    t.setDaemon(true);
		    return t;
		}
	    });

	// poll for new loggers in system
	poller.scheduleAtFixedRate
	    (new Runnable () {
		public void run () {
		    pollHandlers ();
		}
	    }, 0, 5, TimeUnit.SECONDS);
	
	poller.scheduleAtFixedRate
	    (new Runnable () {
		public void run () {
		    memHandler.push();
		    memHandler.flush();
		}
	    }, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public void dispose () {
	if (poller != null) {
	    // Stops both scheduled tasks.
	    poller.shutdown();
	}
	super.dispose();
    }
    
    protected void initGUI () {
        JPanel pane = new JPanel (new BorderLayout (0, 2));
        pane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	pane.add(new JScrollPane
		 (area = new JTextArea (15, 30)));
	area.setEditable(false);
	
	JPanel bp = new JPanel (new GridLayout (1, 2, 2, 0));
	JButton btn;
	bp.add(btn = new JButton ("Clear"));
	btn.addActionListener(this);
	bp.add(btn = new JButton ("Close"));
	btn.addActionListener(this);
	JPanel bbp = new JPanel ();
	bbp.add(bp);
	pane.add(bbp, "South");
	
	getContentPane().add(pane);
	pack();
    }
    
    public void actionPerformed (ActionEvent e) {
	String cmd = e.getActionCommand();
	// The commands are the button labels, compared without regard to case.
	if (cmd.equalsIgnoreCase("clear")) {
	    area.setText(null);
	}
	else if (cmd.equalsIgnoreCase("close")) {
	    // Hiding leaves polling and log capture running; only dispose stops the poller.
	    setVisible (false);
	}
    }
}
