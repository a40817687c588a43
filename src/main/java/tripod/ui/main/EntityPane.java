/*
 * Titled panel that shows an entity's name as its title, in a bold 18-point form of the
 * look-and-feel label font, above an empty BorderLayout content container.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXTitledPanel;

import tripod.core.Entity;

public class EntityPane extends JXTitledPanel {
    private static final Logger logger = Logger.getLogger
    (EntityPane.class.getName());
    
    /**
     * Derived once, when the class loads.
     */
    static final Font TITLE_FONT = 
        UIManager.getFont("Label.font").deriveFont(Font.BOLD, 18.f);
    
    JLabel status = new JLabel ();
    Entity entity;

    public EntityPane () {
        setBorder(null);
        setTitleFont(TITLE_FONT);        
        JPanel content = new JPanel (new BorderLayout ());
        setContentContainer(content);
    }


    public void setEntity (Entity entity) {
        // A null entity throws NullPointerException here.
        setTitle (entity.getName());
    }
}
