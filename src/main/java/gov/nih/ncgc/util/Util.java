/*
 * Static helpers for a Swing desktop client: placing windows on screen, building hyperlink actions
 * that open a browser, loading icons from the classpath, making random hex strings, turning arrays
 * into comma-joined SQL value lists in bounded chunks, and copying bundled license entries into a
 * per-user file. The class keeps no per-instance state. The only shared state is the link URL
 * parsed once at class load and the Random used by randomHex. The three array converters share one
 * chunking scheme, and any value that is quoted goes through quote.
 */
package gov.nih.ncgc.util;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

import org.jdesktop.swingx.hyperlink.LinkModel;
import org.jdesktop.swingx.hyperlink.LinkModelAction;

public class Util {
    public static String NCGC_URL_TEXT = "http://www.chemcenter.example";
    /**
     * Stays null if parsing NCGC_URL_TEXT fails, because the static block below only prints the
     * error.
     */
    public static URL NCGC_URL;
    static {
	try {
	    NCGC_URL = new URL (NCGC_URL_TEXT);
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    private Util () {
    }

    /**
     * Uses the component's current size, so the component must already be sized (for example
     * packed) to end up centered. A component larger than the screen gets negative coordinates.
     */
    public static void centerComponent (Component c) {
        Dimension size = c.getSize ();
        Dimension screenSize = c.getToolkit ().getScreenSize ();
        c.setLocation ((screenSize.width - size.width) / 2, 
                       (screenSize.height - size.height) / 2); 
    }

    /**
     * The offsets are added to the parent's own x and y. For example, a parent at 100,50 sized
     * 400x300 and a child sized 200x100 put the child at 100+(400-200)/2 = 200 and 50+(300-100)/2
     * = 150.
     */
    public static void centerComponent (Component parent, Component child) {
        Dimension parentSize = parent.getSize ();
        Dimension childSize = child.getSize ();
        child.setLocation(parent.getX () + (parentSize.width - childSize.width) / 2,
                          parent.getY () + (parentSize.height - childSize.height)/2);
    }

    public static LinkModelAction createNcgcLinkAction (String text) {
	return createLinkAction (text, NCGC_URL);
    }
    
    /**
     * The link model's toString returns only its text, so renderers that call toString show the
     * label. On click, the URL is read from the action attached to the event's source button
     * rather than from the url parameter, so the source must be an AbstractButton carrying this
     * action. A failure to launch the browser is only printed.
     */
    public static LinkModelAction createLinkAction (String text, URL url) {
        return new LinkModelAction (new LinkModel (text, null, url) {
                public String toString () {
                    return getText ();
                }
            }) {
                public void actionPerformed (ActionEvent e) {
                    LinkModelAction link = (LinkModelAction)
                        ((AbstractButton)e.getSource()).getAction();
                    URL url = ((LinkModel)link.getTarget()).getURL();
                    try {
			BrowserLauncher launcher = new BrowserLauncher ();
			launcher.openURLinBrowser(url.toString());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
    }

    /**
     * Resolved through Class.getResource, so a name without a leading slash is looked up relative
     * to this class's package.
     */
    public static ImageIcon createImageIcon (String name) {
	return new ImageIcon (Util.class.getResource(name));
    }

    static String alpha = "ABCDEF0123456789";
    static Random rand = new Random ();
    /**
     * Each character is drawn independently from the sixteen symbols in alpha using the shared
     * Random. A len of zero or less yields an empty string.
     */
    public static String randomHex (int len) {
	StringBuffer sb = new StringBuffer ();
	for (int i = 0; i < len; ++i) {
	    sb.append(alpha.charAt(rand.nextInt(alpha.length())));
	}
	return sb.toString();
    }

    // single quotes inside the value are doubled for SQL literals
    private static String quote (String s) {
	// A null value is not escaped and is concatenated as the text null between the quotes.
	return "'" + (s == null ? s : s.replace("'", "''")) + "'";
    }

    /**
     * Always quotes each value; the three-argument form does the chunking.
     */
    public static String[] toSQL (int size, int[] L) {
	return toSQL (size, L, true);
    }

    // joins the values into comma separated chunks of at most size entries
    public static String[] toSQL (int size, int[] L, boolean quote) {
	// After size is checked, a null or empty L returns this empty array.
	String[] sl = new String[0];
	if (size == 0 || size < 0) {
	    throw new IllegalArgumentException
		("Invalid size argument: "+size);
	}

	if (L != null && L.length != 0) {
	    // nr is the ceiling of L.length/size, so 5 values with size 2 give (5+1)/2 = 3 chunks. If
	    // size is large enough for the sum to overflow int, nr is not positive and the else branch
	    // puts all values in one string.
	    int nr = (L.length+size-1)/size;
	    if (nr > 0) {
		sl = new String[nr];
		for (int i = 0, n = 0; i < nr; ++i) {
		    String s = String.valueOf(L[n]);
		    sl[i] = quote ? quote (s) : s;
		    // ++n runs before the size test, so when a chunk fills, n has already moved to the
		    // first value of the next chunk. For L = {1,2,3,4,5} and size 2 this gives '1','2'
		    // then '3','4' then '5'.
		    for (int j = 1; ++n < L.length && j < size;++j) {
			s = String.valueOf(L[n]);
			sl[i] += "," + (quote ? quote (s) : s);
		    }
		}		
	    }
	    else {
		sl = new String[1];
		String s = String.valueOf(L[0]);
		sl[0] = quote ? quote (s) : s;
		for (int i = 1; i < L.length; ++i) {
		    s = String.valueOf(L[i]);
		    sl[0] += "," + (quote ? quote (s) : s);
		}
	    }
	}

	return sl;
    }

    /**
     * Same chunking as the int form, but each element becomes text through String.valueOf, so null
     * elements become the word null.
     */
    public static <T> String[] toSQL (int size, T[] L, boolean quote) {
	String[] sl = new String[0];
	if (size == 0 || size < 0) {
	    throw new IllegalArgumentException
		("Invalid size argument: "+size);
	}

	if (L != null && L.length != 0) {
	    int nr = (L.length+size-1)/size;
	    if (nr > 0) {
		sl = new String[nr];
		for (int i = 0, n = 0; i < nr; ++i) {
		    String s = String.valueOf(L[n]);
		    sl[i] = quote ? quote (s) : s;
		    for (int j = 1; ++n < L.length && j < size;++j) {
			s = String.valueOf(L[n]);
			sl[i] += "," + (quote ? quote (s) : s);
		    }
		}		
	    }
	    else {
		sl = new String[1];
		String s = String.valueOf(L[0]);
		sl[0] = quote ? quote (s) : s;
		for (int i = 1; i < L.length; ++i) {
		    s = String.valueOf(L[i]);
		    sl[0] += "," + (quote ? quote (s) : s);
		}
	    }
	}

	return sl;
    }

    /**
     * Same chunking, but every element is always quoted.
     */
    public static String[] toSQL (int size, String[] L) {
	String[] sl = new String[0];
	if (size == 0 || size < 0) {
	    throw new IllegalArgumentException
		("Invalid size argument: "+size);
	}

	if (L != null && L.length != 0) {
	    int nr = (L.length+size-1)/size;
	    if (nr > 0) {
		sl = new String[nr];
		for (int i = 0, n = 0; i < nr; ++i) {
		    sl[i] = quote (L[n]);
		    for (int j = 1; ++n < L.length && j < size;++j) {
			sl[i] += "," + quote (L[n]);
		    }
		}		
	    }
	    else {
		sl = new String[1];
		sl[0] = quote (L[0]);
		for (int i = 1; i < L.length; ++i) {
		    sl[0] += "," + quote (L[i]);
		}
	    }
	}

	return sl;
    }
    
    /**
     * Merges the entries bundled at /resources/licenses.dat into licenses.dat under a per-user
     * directory. Only keys missing from the user file are added, so existing local values are
     * never replaced.
     */
    public static void installLicenses () throws IOException {
    	Properties lics = new Properties ();
		lics.load(Util.class.getResourceAsStream("/resources/licenses.dat"));
		
		String os = System.getProperty("os.name").toLowerCase();
	    System.err.println
	       	("** installing licences on platform " + os + "...");
	    // The directory name gets a leading dot on any OS whose lowercased name does not start
	    // with win.
	    File home = new File 
		(System.getProperty("user.home")+File.separator+
	    		(os.startsWith("win")? "" : ".")+"chemaxon");
	    
	    if (!home.exists()) {
	    	home.mkdirs(); // create the directory
	    }
	    
	    File file = new File (home, "licenses.dat");
	    if (file.exists()) {
	    	Properties local = new Properties ();
	    	local.load(new FileInputStream (file));
	    	
	    	// backup keeps the user file as it was before merging, so the .bak file written below
	    	// holds the state before the update.
	    	Properties backup = new Properties ();
	    	backup.putAll(local);
	    	
	    	int updates = 0;
	    	for (Enumeration e = lics.propertyNames();
	    		e.hasMoreElements();) {
	    		String key = (String)e.nextElement();
	    		if (!local.containsKey(key)) {
	    			++updates;
	    			local.setProperty(key, lics.getProperty(key));
	    		}
	    	}
	    	
	    	// When keys were added, the merged set replaces lics and is written out. When nothing
	    	// was missing, lics is cleared and the user file is left untouched.
	    	if (updates > 0) { // something to update!
	    		// store the backup
	    		FileOutputStream fos = new FileOutputStream (new File (home, "licenses.dat.bak"));
	    		backup.store(fos, "");
	    		fos.close();

	    		lics = local;
	    	}
	    	else {
	    		lics = null;
	    	}
	    }
	    
	    // Reached with the bundled set when no user file existed yet, or with the merged set after
	    // an update.
	    if (lics != null) {
	    	FileOutputStream fos = new FileOutputStream (file);
	    	lics.store(fos, "");
	    	fos.close();
	    }
    }
}
