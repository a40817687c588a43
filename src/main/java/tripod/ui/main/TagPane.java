/*
 * Lists the cross-reference tags of the current Content as rows, each with a checkbox and a name
 * link that opens a popup with the tag's description, under a row of radio buttons that picks how
 * the checked tags are combined. Ticking a checkbox pushes the checked XRefs into the Content, and
 * clicking a radio button pushes a Content.FilterOp. setContent, and any "xref" ContentChangeEvent
 * from that same Content, rebuild the rows with setXRefs and then restore the ticks with
 * setSelectedXRefs. That order matters, because ticks can only be restored on rows that already
 * exist. The AND NOT and NOT AND choices are enabled only while exactly two tags are checked.
 */
package tripod.ui.main;

import com.explodingpixels.macwidgets.SourceListColorScheme;
import com.explodingpixels.macwidgets.SourceListStandardColorScheme;
import com.jidesoft.popup.JidePopup;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.jdesktop.swingx.JXHyperlink;

import tripod.core.XRef;
import tripod.ui.content.Content;
import tripod.ui.content.ContentChangeEvent;
import tripod.ui.util.UIUtil;

public class TagPane extends JPanel implements EventSubscriber<ContentChangeEvent> {
    private static final Logger logger = Logger.getLogger
        (TagPane.class.getName());
    
    static final SourceListColorScheme colorScheme = 
        new SourceListStandardColorScheme ();
    
    /**
     * Turns an XRef cell value into a label of the form " name (size)", or " name (size/total)"
     * when the two counts differ. For example, size 1200 and total 5000 give " name (1,200/5,000)"
     * with grouping in an English locale.
     */
    class TagListCellRenderer extends DefaultListCellRenderer {
        NumberFormat nf = NumberFormat.getInstance();

        TagListCellRenderer () {
            nf.setGroupingUsed(true);
            setForeground(colorScheme.getUnselectedItemTextColor());
        }

        public Component getListCellRendererComponent 
            (JList list, Object value, int index, 
             boolean isSelected, boolean cellHasFocus) {
            if (value != null) {
                XRef x = (XRef)value;
                if (x.getSize() != x.getTotalSize()) 
                    value = " "+x.getName()
                        +" ("+nf.format(x.getSize())
                        +"/"+nf.format(x.getTotalSize())+")";
                else
                    value = " "+x.getName()+" ("+nf.format(x.getSize())+")";
            }
            // Passing false for both selection and focus means a cell is never drawn as selected
            // or focused, so it always keeps the unselected text colour set in the constructor.
            return super.getListCellRendererComponent
                (list, value, index, false, false);
        }
    }

    static class BalloonPopup extends AbstractLayerUI {
        Color color = new Color (255, 255, 255, 200);
        Color border = new Color (102, 102, 102);

        public BalloonPopup () {
        }

        protected void paintLayer (Graphics2D g2, JXLayer layer) {
        }
    }
    
    /**
     * Holds one row per XRef in a two-column MigLayout: a checkbox in the first column, then a box
     * with the name link and its counts. xrefCb is the only link from a tag to its checkbox, so it
     * is what getSelectedXRefs and setSelectedXRefs read.
     */
    class XRefPane extends JPanel implements ActionListener {
        NumberFormat nf = NumberFormat.getInstance();
        Map<XRef, JCheckBox> xrefCb = new HashMap<XRef, JCheckBox>();

        XRefPane () {
            nf.setGroupingUsed(true);
            setLayout(new MigLayout ("", "[][grow,fill]", "[top]"));
        }

        /**
         * Replaces every row; a null array leaves the pane empty.
         */
        void setXRefs (XRef... xrefs) {
            clear ();
            if (xrefs != null) {
                for (XRef x : xrefs)
                    addRow (x);
            }
        }

        /**
         * Builds the row for one XRef. Its checkbox and its name link both report to this pane's
         * actionPerformed, and the link carries its popup as the "popup" client property so the
         * click can be told apart from a checkbox click.
         */
        void addRow (final XRef xref) {
            JCheckBox cb = new JCheckBox ();
            xrefCb.put(xref, cb);
            cb.addActionListener(this);

            add (cb);

            final JEditorPane ep = new JEditorPane ();
            ep.setContentType("text/html");
            ep.setEditable(false);
            ep.setOpaque(false);
            // Activating a link inside the description opens it in the external browser. Hovering
            // over a link shows its URL as the tooltip, and the tooltip is cleared when the link
            // has no URL.
            ep.addHyperlinkListener(new HyperlinkListener () {
                    public void hyperlinkUpdate (HyperlinkEvent e) {
                        final URL url = e.getURL();
                        if (e.getEventType()
                            == HyperlinkEvent.EventType.ACTIVATED) {
                            if (url != null)
                                launchBrowser (url.toString());
                        }
                        else if (e.getEventType () 
                                 == HyperlinkEvent.EventType.ENTERED) {
                            JComponent c = (JComponent)e.getSource();
                            c.setToolTipText(url != null 
                                             ? url.toString() : null);
                        }
                    }
                });
            // Each description string becomes one line of the styled HTML body, with the lines
            // separated by <br>.
            StringBuilder sb = new StringBuilder
                ("<body style=\"font: 10px 'Lucida Grande',"
                 +"Verdana, Helvetica, Arial, Geneva, sans-serif;"
                 +" color: #333;\">");
            for (String s : xref.get("Description", new String[0]))
                sb.append(s+"<br>");
            ep.setText(sb.toString());

            JPanel pane = new JPanel (new BorderLayout ());
            JScrollPane esp = UIUtil.iTunesScrollPane(ep);
            esp.setPreferredSize(new Dimension (200, 80));
            pane.add(esp);
            
            final JidePopup popup = new JidePopup ();
            popup.setOpaque(false);
            popup.setMovable(false);
            popup.setResizable(false);
            popup.packPopup();
            
            Box hbox = Box.createHorizontalBox();

            // The "Link..." entry is added only when the XRef has a "URL" entry; the Close link
            // and the glue before it are always added.
            if (xref.contains("URL")) {
                final JXHyperlink href = new JXHyperlink ();
                href.setText("Link...");
                final String url = (String)xref.get("URL");
                href.setToolTipText(url);
                href.addActionListener(new ActionListener() {
                        public void actionPerformed (ActionEvent e) {
                            launchBrowser (url);
                        }
                    });
                hbox.add(href);
            }

            hbox.add(Box.createHorizontalGlue());
            JXHyperlink href = new JXHyperlink ();
            href.setText("Close");
            href.addActionListener(new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
                        popup.hidePopup();
                    }
                });
            hbox.add(href);
            pane.add(hbox, BorderLayout.NORTH);
            
            popup.getContentPane().add(pane);

            JXHyperlink href2 = new JXHyperlink ();
            href2.setClickedColor(href2.getUnclickedColor());
            href2.setText(xref.getName());
            href2.addActionListener(this);
            href2.putClientProperty("popup", popup);

            hbox = Box.createHorizontalBox();
            hbox.add(href2);
            hbox.add(Box.createHorizontalStrut(5));
            hbox.add(new JLabel (getSize (xref)));
            // "spanx,grow,wrap 1" lets the name box fill the rest of the row and ends the row with
            // a 1-pixel gap, so the next addRow starts on a new line.
            add(hbox, "spanx,grow,wrap 1");
        }

        /**
         * A failure to open the browser is logged at SEVERE and is not passed on to the caller.
         */
        void launchBrowser (String url) {
            logger.info("launching "+url);
            try {
                new BrowserLauncher ().openURLinBrowser(url);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, 
                           "Can't launch external browser "+url, ex);
            }
        }
        
        /**
         * Size 3 with total 10 gives "(3/10)"; when size and total are equal, only "(3)" is shown.
         */
        String getSize (XRef x) {
            if (x.getSize() != x.getTotalSize())
                return "("+nf.format(x.getSize())
                    +"/"+nf.format(x.getTotalSize())+")";
            return "("+nf.format(x.getSize())+")";
        }

        /**
         * Detaches this pane as a listener and drops the "popup" property from each direct child
         * before removeAll. revalidate and repaint then make the emptied panel lay itself out and
         * redraw again.
         */
        void clear () {
            xrefCb.clear();
            for (Component c : getComponents()) {
                if (c instanceof AbstractButton)
                    ((AbstractButton)c).removeActionListener(this);
                ((JComponent)c).putClientProperty("popup", null);
            }
            removeAll();
            revalidate();
            repaint();
        }
        
        /*
         * this will contain only AbstractButton
         */
        public void actionPerformed (ActionEvent e) {
            JComponent source = (JComponent)e.getSource();
            JidePopup popup = (JidePopup)source.getClientProperty("popup");
            
            // A click on a name link only opens its popup, anchored at the link. Checkboxes have
            // no "popup" property, so they fall through to filter handling.
            if (popup != null) {
                popup.showPopup(source);
            }
            else if (source instanceof JCheckBox) {
                XRef[] selected = getSelectedXRefs ();
                // When the number of checked tags moves away from two and AND NOT or NOT AND is
                // selected, the choice falls back to AND. For example, checking a third box while
                // AND NOT is active selects AND and sets AndOp on the Content.
                if (selected.length == 2) {
                    andNotTb.setEnabled(true);
                    notAndTb.setEnabled(true);
                }
                else {
                    if (andNotTb.isSelected()
                        || notAndTb.isSelected()) {
                        andTb.setSelected(true);
                        content.setFilterOp(Content.FilterOp.AndOp);
                    }
                    andNotTb.setEnabled(false);
                    notAndTb.setEnabled(false);
                }

                if (content != null) {
                    // filter content by selected XRefs
                    content.setXRefs(selected);
                }
            }
        }

        /*
         * get the selected XRefs
         */
        XRef[] getSelectedXRefs () {
            // The tags come out in HashMap iteration order, not row order, so with two tags
            // checked the order seen by the AND NOT and NOT AND filters is the map's order.
            ArrayList<XRef> selected = new ArrayList<XRef>();
            for (Map.Entry<XRef, JCheckBox> me : xrefCb.entrySet()) {
                JCheckBox cb = me.getValue();
                if (cb.isSelected())
                    selected.add(me.getKey());
            }
            return selected.toArray(new XRef[0]);
        }

        /**
         * Unticks every box and then ticks only the tags found in xrefCb; unknown tags and a null
         * array are ignored. setSelected fires no ActionEvent, so restoring ticks does not write
         * the selection back to the Content.
         */
        void setSelectedXRefs (XRef... xrefs) {
            for (JCheckBox cb : xrefCb.values())
                cb.setSelected(false);

            if (xrefs != null) {
                for (XRef x : xrefs) {
                    JCheckBox cb = xrefCb.get(x);
                    if (cb != null) {
                        cb.setSelected(true);
                    }
                }
            }
        }
    }

    private DefaultListCellRenderer renderer = new TagListCellRenderer ();
    private Content content;
    private JToggleButton andTb, orTb, xorTb, andNotTb, notAndTb;
    private XRefPane xpane = new XRefPane ();
    
    /**
     * The tag rows scroll only vertically below the row of filter choices. The EventBus
     * subscription lets onEvent refresh the rows when the Content changes.
     */
    public TagPane () {
        setLayout (new BorderLayout ());

        JScrollPane sp = UIUtil.iTunesScrollPane(xpane);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        add (sp);
        JPanel cpane = new JPanel (new BorderLayout ());
        cpane.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        
        Box box = Box.createHorizontalBox();
        box.add(createTagOps ());
        cpane.add(box);
        cpane.setOpaque(false);
        add(cpane, BorderLayout.NORTH);
        
        EventBus.subscribe(ContentChangeEvent.class, this);
    }
    
    /**
     * Builds five radio buttons in one ButtonGroup, so only one filter choice is selected at a
     * time. AND starts selected, and AND NOT and NOT AND start disabled. Each button sits next to
     * an icon label that shares its tooltip.
     */
    Component createTagOps () {
        JPanel pane = new JPanel (new GridLayout (1, 5));
        pane.setOpaque(false);
        pane.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        ButtonGroup bg = new ButtonGroup ();
        Box box = Box.createHorizontalBox();
        box.add(andTb = createToggle ("AND filter"));
        andTb.setSelected(true);
        bg.add(andTb);
        box.add(Box.createHorizontalStrut(1));

        JLabel label;
        box.add(label = new JLabel 
                (IconFactory.getInstance().getIcon("Icon.set_and")));
        label.setToolTipText(andTb.getToolTipText());
        pane.add(box);
        
        box = Box.createHorizontalBox();
        box.add(orTb = createToggle ("OR filter"));
        bg.add(orTb);
        box.add(Box.createHorizontalStrut(1));        
        box.add(label = new JLabel 
                (IconFactory.getInstance().getIcon("Icon.set_or")));
        label.setToolTipText(orTb.getToolTipText());
        pane.add(box);
        
        box = Box.createHorizontalBox();
        box.add(xorTb = createToggle ("XOR filter"));
        bg.add(xorTb);
        box.add(Box.createHorizontalStrut(1));
        box.add(label = new JLabel 
                (IconFactory.getInstance().getIcon("Icon.set_xor")));
        label.setToolTipText(xorTb.getToolTipText());
        pane.add(box);
        
        box = Box.createHorizontalBox();
        box.add(andNotTb = createToggle ("AND NOT filter"));
        bg.add(andNotTb);
        andNotTb.setEnabled(false);
        box.add(Box.createHorizontalStrut(1));
        box.add(label = new JLabel 
                (IconFactory.getInstance().getIcon("Icon.set_andnot")));
        label.setToolTipText(andNotTb.getToolTipText());
        pane.add(box);
        
        box = Box.createHorizontalBox();
        box.add(notAndTb = createToggle ("NOT AND filter"));
        bg.add(notAndTb);
        notAndTb.setEnabled(false);
        box.add(Box.createHorizontalStrut(1));
        box.add(label = new JLabel 
                (IconFactory.getInstance().getIcon("Icon.set_notand")));
        label.setToolTipText(notAndTb.getToolTipText());
        pane.add(box);

        return pane;      
    }

    JToggleButton createToggle () { return createToggle (null); }
    /**
     * Draws the JRadioButton without a content area, border or focus ring. Its listener maps the
     * clicked button, compared by identity against the five fields, to the matching FilterOp on
     * the Content and then logs the op now in effect.
     */
    JToggleButton createToggle (String tooltip) {
        JToggleButton tb = new JRadioButton ();
        tb.setContentAreaFilled(false);
        tb.setBorderPainted(false);
        tb.setFocusPainted(false);
        tb.setToolTipText(tooltip);
        
        tb.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    if (andTb == e.getSource()) 
                        content.setFilterOp(Content.FilterOp.AndOp);
                    else if (orTb == e.getSource())
                        content.setFilterOp(Content.FilterOp.OrOp);
                    else if (xorTb == e.getSource())
                        content.setFilterOp(Content.FilterOp.XorOp);
                    else if (andNotTb == e.getSource())
                        content.setFilterOp(Content.FilterOp.AndNotOp);
                    else if (notAndTb == e.getSource())
                        content.setFilterOp(Content.FilterOp.NotAndOp);

                    logger.info("FilterOp: "+content.getFilterOp());
                }
            });
        
        return tb;
    }

    /**
     * Events from any other Content instance are ignored (compared by identity), and only events
     * named "xref" rebuild the rows.
     */
    public void onEvent (ContentChangeEvent e) {
        if (e.getContent() != content) {
            return;
        }

        if (e.getName().equals("xref")) {
            // refresh the tags and their selection from the content
            xpane.setXRefs(content.getAllXRefs());
            xpane.setSelectedXRefs(content.getXRefs());
        }
    }
    
    /**
     * A null Content clears all rows. Otherwise the rows and ticks are rebuilt from the new
     * Content's full and selected XRefs.
     */
    public void setContent (Content content) {
        this.content = content;
        if (content != null) {
            xpane.setXRefs(content.getAllXRefs());
            xpane.setSelectedXRefs(content.getXRefs());
        }
        else {
            xpane.clear();
        }
    }

    public Content getContent () { return content; }
    /**
     * Returns the checked tags, read from the checkboxes, in the same order as
     * XRefPane.getSelectedXRefs.
     */
    public XRef[] getSelectedXRefs () { return getXRefs (); }
    XRef[] getXRefs () {
        return xpane.getSelectedXRefs();
    }
}
