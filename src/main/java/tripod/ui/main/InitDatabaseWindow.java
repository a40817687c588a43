/*
 * Modal, undecorated dialog that downloads a zip archive from a URL and unpacks its entries under
 * a base folder, showing each entry name and a percentage as it goes. execute starts a
 * DownloadWorker and keeps the dialog up until the worker's state becomes DONE, which hides it
 * through propertyChange. It then rethrows any exception the worker returned. Progress is the
 * running sum of compressed entry sizes divided by the reported content length.
 */
package tripod.ui.main;

import java.awt.Color;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingworker.SwingWorker;

import tripod.ui.util.UIUtil;

public class InitDatabaseWindow extends JDialog 
    implements PropertyChangeListener {
    private static final Logger logger = Logger.getLogger
    (InitDatabaseWindow.class.getName());

    JProgressBar progress;  
    File base;
    URL url;

    /**
     * Returns a failure as its result instead of throwing it, so execute can rethrow the original
     * exception; it publishes entry names for the progress bar text.
     */
    class DownloadWorker extends SwingWorker<Throwable, String> {
        @Override
            protected Throwable doInBackground () {
            try {
                URLConnection con = url.openConnection();
                // getContentLength returns an int, and it gives -1 both when the length is unknown
                // and when it exceeds Integer.MAX_VALUE.
                int total = con.getContentLength();
                int size = 0;
                ZipInputStream zis = new ZipInputStream 
                (new BufferedInputStream (con.getInputStream ()));
                try {
                // The buffer is reused for every entry; read returns -1 at the end of the current
                // entry, which ends the copy loop.
                byte[] buf = new byte[1024];
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    publish (ze.getName());
                    if (ze.isDirectory()) {
                        File dir = entryFile (ze.getName());
                        dir.mkdirs();
                    }
                    else {
                        // entryFile refuses an entry outside base before any file is created.
                        // Missing parent folders are created before the file is opened.
                        File file = entryFile (ze.getName());
                        file.getParentFile().mkdirs();
                        BufferedOutputStream bos = 
                            new BufferedOutputStream 
                            (new FileOutputStream (file));
                        try {
                            int nb;
                            while ((nb = zis.read(buf, 0, buf.length)) > 0) {
                                bos.write(buf, 0, nb);
                            }
                        }
                        finally {
                            bos.close();
                        }
                    }
                    size += ze.getCompressedSize();
                    logger.info(ze.getName()+": "+size+"/"+total);
                    // content length is -1 when the server doesn't report it
                    if (total > 0) {
                        // Example: 500000 compressed bytes of a 2000000-byte download give
                        // 100*0.25+0.5 = 25.5, which truncates to 25.
                        setProgress ((int)(100.*size/total+0.5));
                    }
                }
                logger.info(size+" bytes read; total = "+total);
                }
                finally {
                    zis.close();
                }
            }
            catch (Exception ex) {
                // An Error is not caught here, so get() in execute throws it wrapped in an
                // ExecutionException.
                return ex;
            }
            return null;
        }

        @Override
            protected void process (java.util.List<String> mesg) {
            // Several names may arrive in one batch; each overwrites the bar text, so the last one
            // stays visible.
            for (String s : mesg) {
                progress.setString(s);
            }
        }
    }
    
    private File entryFile (String name) throws IOException {
        // Both paths are canonicalized, which resolves ".." and symbolic links before the
        // comparison. Example: with base /tmp/db, the entry "../etc/x" becomes /tmp/etc/x and is
        // refused. The separator appended to the prefix also refuses a sibling path such as
        // /tmp/dbx/y.
        File root = new File (base, "").getCanonicalFile();
        File file = new File (base, name).getCanonicalFile();
        String prefix = root.getPath();
        if (!prefix.endsWith(File.separator)) {
            prefix += File.separator;
        }
        // The base itself is allowed, for a directory entry that names the root.
        if (!file.equals(root) && !file.getPath().startsWith(prefix)) {
            throw new IOException
                ("Entry is outside of target directory: "+name);
        }
        return file;
    }
    
    public InitDatabaseWindow (Frame owner, File base, String url) {
        super (owner, true);
        // The widgets are built before base and url are set, and initWindow uses neither.
        initWindow ();
        
        this.base = base;
        try {
            this.url = new URL (url);
        }
        catch (Exception ex) {
            // A malformed URL surfaces as an IllegalArgumentException that carries the given text.
            throw new IllegalArgumentException ("Bogus URL: "+url);
        }
    }

    protected void initWindow () {
        setUndecorated(true);
        if (isAlwaysOnTopSupported()) {
            setAlwaysOnTop (true);
        }

        JPanel pane = new JPanel (new MigLayout ("", "[grow,fill]"));
        JLabel icon = new JLabel (IconFactory.getInstance()
                                  .getIcon(IconFactory.ICON_LOGO4, 64));
        pane.add(icon, "growy");
        JTextArea area = new JTextArea (2, 25);
        area.setBackground(Color.white);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setText
            ("Initializing database.  Depending on your network "
             +"connection, this may take some time to complete.");
        pane.add(area, "growx, wrap 2");
        
        progress = new JProgressBar (0, 100);
        progress.setStringPainted(true);
        pane.add(progress, "split, span");
        progress.setBackground(area.getBackground());
        pane.setBackground(area.getBackground());

        pane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        
        getContentPane().add(pane);
        pack();
        UIUtil.centerComponent(this);
    }
    public void execute () throws Exception {
        DownloadWorker worker = new DownloadWorker ();
        worker.addPropertyChangeListener(this);
        worker.execute();  

        // On the event thread, the modal setVisible blocks but keeps dispatching events, so the
        // worker's state change still arrives and hides the dialog, letting this call return.
        if (SwingUtilities.isEventDispatchThread()) {
            setVisible (true);
        }
        else {
            // off the event thread DONE may come before the show; on it, the two are in order
            SwingUtilities.invokeAndWait(new Runnable () {
                    public void run () {
                        if (!worker.isDone())
                            setVisible (true);
                    }
                });
        }
        // Blocks until the worker ends, then yields its returned failure, or null on success.
        Throwable t = worker.get();
        if (t instanceof Exception) {
            throw (Exception) t;
        }
    }

    public void propertyChange (PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if (prop.equals("progress")) {
            Number x = (Number)e.getNewValue();
            progress.setValue(x.intValue());
        }
        else if (prop.equals("state")) {
            SwingWorker.StateValue state =
                (SwingWorker.StateValue)e.getNewValue();
            // State events are delivered on the event thread; hiding the modal dialog here
            // releases the setVisible call in execute.
            if (state == SwingWorker.StateValue.DONE) {
                setVisible (false);
            }
        }
    }

    public static void main (String[] argv) throws Exception {
        InitDatabaseWindow diag = new InitDatabaseWindow
        (null, new File ("/tmp/db"), "http://db.example/npc_db.zip");
        diag.execute();
    }
}
