/*
 * Modal dialog that shows a splash image above a read-only field holding the current client
 * context id. It is centered on its owner and hides itself when it receives an action event.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXImagePanel;

import tripod.core.TripodContext;
import tripod.ui.util.UIUtil;

public class AboutDialog extends JDialog 
    implements ActionListener {

    /**
     * One panel, loaded once at class initialization and shared by every dialog and by
     * getSplashImage. In Swing a component has one parent, so building a second dialog moves the
     * panel out of the first.
     */
    private static final JXImagePanel splashPanel =
        new JXImagePanel 
        (AboutDialog.class.getResource
         ("/tripod/ui/main/resources/tripod_splash1.png"));
    
    static {
        splashPanel.setBackground(Color.white);
    }
    public static Image getSplashImage () { return splashPanel.getImage(); }

    public AboutDialog (Frame owner) {
        super (owner, true);
        initDialog ();
        // Centering runs after initDialog, whose pack gives the dialog its final size.
        UIUtil.centerComponent(owner, this);
    }

    protected void initDialog () {
        JPanel pane = new JPanel (new BorderLayout (0, 2));
        pane.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        pane.add(splashPanel);
        
        Box box = Box.createHorizontalBox();
        box.add(new JLabel ("Client:"));
        box.add(Box.createHorizontalStrut(3));
        JTextField tf = new JTextField ();
        tf.setEditable(false);
        tf.setText(TripodContext.getContextId());
        box.add(tf);
        pane.add(box, BorderLayout.SOUTH);
        
        getContentPane().add(pane);
        pack ();
    }

    /**
     * Hides the dialog without disposing it, so the same instance can be shown again.
     */
    public void actionPerformed (ActionEvent e) {
        setVisible (false);
    }
}
