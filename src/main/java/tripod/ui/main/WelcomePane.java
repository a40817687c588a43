/*
 * Builds a white welcome panel that centres a vertical stack of a bold title line and a grey hint
 * line.
 */
package tripod.ui.main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The home card: the application's name and what to do first.
 */
public class WelcomePane extends JPanel {
    public WelcomePane () {
        // GridBagLayout with one child and default constraints keeps the box centred as the panel
        // resizes.
        super (new GridBagLayout ());
        setBackground (Color.white);
        setPreferredSize (new Dimension (600, 450));

        // Reads the title from the running Application's resource map. If Application.title is
        // missing, the label reads "Welcome to ".
        ResourceMap res = Application.getInstance()
            .getContext().getResourceMap();
        String title = res.getString("Application.title");
        
        JPanel box = new JPanel ();
        // Transparent, so the panel's white shows through behind the labels.
        box.setOpaque(false);
        box.setLayout(new BoxLayout (box, BoxLayout.Y_AXIS));
        JLabel label = new JLabel ("Welcome to "+(title != null ? title : ""));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 20f));
        label.setForeground(Color.darkGray);
        box.add(label);
        label = new JLabel ("Select a content on the left to browse it, "
                            +"or search with the field above.");
        label.setForeground(Color.gray);
        box.add(label);
        add (box);
    }
}
