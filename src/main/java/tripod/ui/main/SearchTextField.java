/*
 * Places a plain text field between two icon buttons and turns its text into EntityQuery objects
 * that go out as SearchEvents. Enter runs actionPerformed, and the clear button empties the field
 * and searches with null. Every path ends in search, which first shows the query's text through
 * setQuery and then calls each registered SearchListener. A grey italic hint is drawn over the
 * field only while it is empty and unfocused, so focus changes trigger a repaint.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import tripod.core.EntityQuery;
import tripod.core.Query;
import tripod.ui.event.SearchEvent;
import tripod.ui.event.SearchListener;

/**
 * Search box of the toolbar: Enter searches for the text (an empty text clears the search), the
 * clear button clears it, and the structure button calls structureSearchInvoked. Searches go to
 * the SearchListeners.
 */
public class SearchTextField extends JComponent implements ActionListener {
    private EventListenerList listeners = new EventListenerList ();
    private String hint;
    private JButton strucBtn, clearBtn;
    /**
     * Paints the hint after the normal painting so that it sits on top of the field's background.
     */
    private JTextField field = new JTextField (15) {
            protected void paintComponent (Graphics g) {
                super.paintComponent(g);
                if (hint != null && getText().length() == 0 && !hasFocus ()) {
                    Insets in = getInsets ();
                    g.setColor(Color.gray);
                    g.setFont(getFont().deriveFont(java.awt.Font.ITALIC));
                    // The baseline is the top inset plus the font ascent, so the hint lies inside
                    // the first text line, 2 pixels past the left inset.
                    g.drawString(hint, in.left + 2, 
                                 in.top + g.getFontMetrics().getAscent());
                }
            }
        };

    public SearchTextField () {
        setLayout (new BorderLayout (2, 0));
        
        strucBtn = createButton (IconFactory.ICON_SEARCH, "Structure search");
        strucBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    structureSearchInvoked ();
                }
            });
        clearBtn = createButton (IconFactory.ICON_CLEAR, "Clear search");
        clearBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // search(null) also clears the text through setQuery, and listeners get an
                    // event whose query is null.
                    setText (null);
                    search (null);
                }
            });
        field.addActionListener(this);
        // The hint depends on hasFocus, so these repaints make it vanish on focus and reappear on
        // leaving.
        field.addFocusListener(new java.awt.event.FocusAdapter () {
                public void focusGained (java.awt.event.FocusEvent e) { 
                    field.repaint(); 
                }
                public void focusLost (java.awt.event.FocusEvent e) { 
                    field.repaint(); 
                }
            });

        add (strucBtn, BorderLayout.WEST);
        add (field);
        add (clearBtn, BorderLayout.EAST);
    }

    /**
     * Returns a flat, borderless 20 by 20 button with a 16 pixel icon. Because it is not
     * focusable, clicking it leaves keyboard focus in the text field.
     */
    JButton createButton (String icon, String tip) {
        Icon i = IconFactory.getInstance().getIcon(icon, 16);
        JButton btn = new JButton (i);
        btn.setToolTipText(tip);
        btn.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        btn.setContentAreaFilled(false);
        btn.setFocusable(false);
        btn.setPreferredSize(new Dimension (20, 20));
        return btn;
    }

    /**
     * Opens the structure search; the apps supply the dialog.
     */
    protected void structureSearchInvoked () {
    }

    public void addSearchListener (SearchListener l) {
        listeners.add(SearchListener.class, l);
    }

    public void removeSearchListener (SearchListener l) {
        listeners.remove(SearchListener.class, l);
    }

    public String getText () { return field.getText(); }
    public void setText (String text) { field.setText(text); }

    /**
     * Shown in grey while the field is empty.
     */
    public void setHintText (String hint) {
        this.hint = hint;
        field.repaint();
    }
    public String getHintText () { return hint; }

    /**
     * Shows the query's text without searching.
     */
    public void setQuery (Query query) {
        // A null query empties the field.
        setText (query != null ? query.getQuery() : null);
    }

    /**
     * Shows the query and sends it to the listeners; null clears the search.
     */
    public void search (Query query) {
        setQuery (query);
        SearchEvent e = new SearchEvent (this, query);
        // EventListenerList.getListeners returns a new array, so listeners added or removed during
        // dispatch do not change this loop.
        for (SearchListener l : listeners.getListeners(SearchListener.class))
            l.searchPerformed(e);
    }

    public void actionPerformed (ActionEvent e) {
        String text = getText().trim();
        // For example, "  aspirin " becomes an EntityQuery for "aspirin", while "   " becomes
        // null, which clears the search.
        search (text.length() > 0 ? new EntityQuery (text) : null);
    }
}
