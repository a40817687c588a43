package tripod.ui.main;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

/**
 * Starts a desktop application behind a splash window. The splash, a resource path relative to
 * this package, stays up until the application opens its first window. Nothing else is touched
 * before the launch, so the application's resources bind to the application itself.
 */
public class LaunchApp implements AWTEventListener {
    private Class<? extends Application> appClass;
    private String splash;
    private String[] argv;
    private JWindow window;

    public LaunchApp (Class<? extends Application> appClass, 
                      String splash, String[] argv) {
        this.appClass = appClass;
        this.splash = splash;
        this.argv = argv;
    }

    /**
     * Shows the splash (if the image exists) and launches the application.
     */
    public void execute () {
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    showSplash ();
                }
            });
        Application.launch(appClass, argv);
    }

    void showSplash () {
        URL url = splash != null ? LaunchApp.class.getResource(splash) : null;
        if (url == null)
            return;

        window = new JWindow ();
        window.getContentPane().add(new JLabel (new ImageIcon (url)));
        window.pack();
        window.setLocationRelativeTo(null);
        Toolkit.getDefaultToolkit().addAWTEventListener
            (this, AWTEvent.WINDOW_EVENT_MASK);
        window.setVisible(true);
    }

    /**
     * The first other window to open (the main frame or an error dialog) closes the splash.
     */
    public void eventDispatched (AWTEvent e) {
        if (e.getID() == WindowEvent.WINDOW_OPENED 
            && ((WindowEvent)e).getWindow() != window) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            window.dispose();
        }
    }
}
