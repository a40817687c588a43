/*
 * Shows a modeless dialog with a subject field and a word-wrapping text area. Send percent-encodes
 * both into a mailto URI with no recipient and hands it to Desktop.mail. On success the fields are
 * cleared and the dialog hides; on failure an error box appears and the dialog stays open. Cancel
 * only hides it, and the text is kept.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Lets the user write feedback; Send opens it as a new message in the desktop's mail program.
 */
public class FeedbackDialog extends JDialog implements ActionListener {
    private static final Logger logger = 
        Logger.getLogger(FeedbackDialog.class.getName());

    private JTextField subject = new TripodTextField (30);
    private JTextArea text = new JTextArea (10, 40);

    public FeedbackDialog (Frame owner) {
        // false makes the dialog modeless, so the owner frame stays usable while it is open.
        super (owner, false);
        ResourceMap res = Application.getInstance().getContext().getResourceMap();
        String title = res.getString("Application.title");
        // A null title resource leaves the plain title "Feedback".
        setTitle ("Feedback"+(title != null ? " on "+title : ""));

        JPanel pane = new JPanel (new BorderLayout (0, 5));
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel top = new JPanel (new BorderLayout (5, 0));
        top.add(new JLabel ("Subject"), BorderLayout.WEST);
        top.add(subject);
        pane.add(top, BorderLayout.NORTH);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        pane.add(new JScrollPane (text));

        JPanel bp = new JPanel (new FlowLayout (FlowLayout.TRAILING));
        JButton btn = new JButton ("Send");
        btn.addActionListener(this);
        bp.add(btn);
        btn = new JButton ("Cancel");
        btn.addActionListener(this);
        bp.add(btn);
        pane.add(bp, BorderLayout.SOUTH);

        getContentPane().add(pane);
        pack ();
    }

    public void actionPerformed (ActionEvent e) {
        if ("Send".equals(e.getActionCommand())) {
            try {
                // The address part of the URI is empty, so the message opens without a recipient.
                String mail = "mailto:?subject="+encode (subject.getText())
                    +"&body="+encode (text.getText());
                Desktop.getDesktop().mail(new URI (mail));
                text.setText(null);
                subject.setText(null);
            }
            catch (Exception ex) {
                logger.log(Level.WARNING, "Can't open mail program", ex);
                JOptionPane.showMessageDialog
                    (this, "Unable to open a mail program: "+ex.getMessage(),
                     "Error", JOptionPane.ERROR_MESSAGE);
                // Returning skips the hide, so the user's text stays for another try.
                return;
            }
        }
        // Reached both by Cancel and by a successful Send.
        setVisible (false);
    }

    static String encode (String s) throws Exception {
        // URLEncoder writes spaces as "+", which a mailto body would show as a plus sign, so they
        // become %20: "a b" turns into "a%20b". A typed "+" is already encoded as %2B, so the
        // replacement leaves it alone. A null value is encoded as an empty string.
        return URLEncoder.encode(s != null ? s : "", "UTF-8").replace("+", "%20");
    }
}
