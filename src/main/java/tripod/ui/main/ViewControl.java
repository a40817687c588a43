/*
 * Shows one toggle button for each View in VIEWS, grouped so that only one stays pressed, and
 * keeps the current View in a field. A click runs actionPerformed, which finds the clicked
 * button's View and calls setView. Owners call setView as well, and it updates the selection and
 * fires a "view" property change, so listeners hear about clicks and programmatic changes the same
 * way.
 */
package tripod.ui.main;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

import tripod.ui.content.Content.View;

/**
 * A row of toggle buttons, one per content view. Choosing one fires the property "view" with
 * the chosen View.
 */
public class ViewControl extends JComponent implements ActionListener {
    static final Object[][] VIEWS = {
        { View.List, IconFactory.VIEW_LIST, "List view" },
        { View.Group, IconFactory.VIEW_GRID, "Group view" },
        { View.Record, IconFactory.VIEW_RECORD, "Record view" },
        { View.Column, IconFactory.VIEW_COLUMN, "Column view" }
    };

    /**
     * Only views listed in VIEWS get an entry, so get returns null for any other View.
     */
    private Map<View, AbstractButton> buttons = 
        new EnumMap<View, AbstractButton>(View.class);
    private ButtonGroup group = new ButtonGroup ();
    private View view;

    public ViewControl () {
        setLayout (new BoxLayout (this, BoxLayout.X_AXIS));
        for (Object[] v : VIEWS) {
            JToggleButton b = new JToggleButton 
                (IconFactory.getInstance().getIcon((String)v[1]));
            b.setToolTipText((String)v[2]);
            // A client property read by the Aqua look and feel for segmented buttons; other look
            // and feels ignore it.
            b.putClientProperty("JButton.buttonType", "segmentedTextured");
            b.setFocusable(false);
            b.setPreferredSize(new Dimension (28, 24));
            b.addActionListener(this);
            group.add(b);
            buttons.put((View)v[0], b);
            add (b);
        }
        add (Box.createHorizontalStrut(2));
    }

    /**
     * Enables or disables every view.
     */
    public void setEnabled (boolean enabled) {
        super.setEnabled(enabled);
        for (AbstractButton b : buttons.values())
            b.setEnabled(enabled);
    }

    /**
     * Enables just these views.
     */
    public void setEnabled (View[] views) {
        // Disables every view first, so views missing from the array end up disabled, and a null
        // array disables them all.
        for (AbstractButton b : buttons.values())
            b.setEnabled(false);
        if (views != null) {
            for (View v : views)
                buttons.get(v).setEnabled(true);
        }
    }

    public View getView () { return view; }

    /**
     * Selects the view's button; fires "view" when the view changes.
     */
    public void setView (View view) {
        View old = this.view;
        this.view = view;
        if (view != null)
            buttons.get(view).setSelected(true);
        else
            group.clearSelection();
        // Component.firePropertyChange sends nothing when the old and new values are equal, so
        // clicking the current view again notifies no one.
        firePropertyChange ("view", old, view);
    }

    public void actionPerformed (ActionEvent e) {
        for (Map.Entry<View, AbstractButton> me : buttons.entrySet()) {
            // Matches by identity on the event source to recover the clicked View.
            if (me.getValue() == e.getSource()) 
                setView (me.getKey());
        }
    }
}
