/*
 * Side panel that summarizes the content currently held by TripodAppContext in four stacked
 * sections: content counts, active filters, the current search and a status log. It subscribes to
 * ContentChangeEvents. A "status" event appends text to the log, and any other event for the
 * current content makes updateContent clear and rebuild the content, search and filter sections.
 * The grid that shows a structure query is created once and placed into the search section only
 * for a CompoundQuery. Its cell size tracks the panel width through the component listener.
 */
package tripod.ui.main;

import com.explodingpixels.macwidgets.MacFontUtils;
import com.explodingpixels.macwidgets.SourceListColorScheme;
import com.explodingpixels.macwidgets.SourceListStandardColorScheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.NumberFormat;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import tripod.core.CompoundQuery;
import tripod.core.Query;
import tripod.core.XRef;
import tripod.ui.base.Grid;
import tripod.ui.base.MolCellEditor;
import tripod.ui.base.MolCellRenderer;
import tripod.ui.base.RoundLabel;
import tripod.ui.content.Content;
import tripod.ui.content.ContentChangeEvent;
import tripod.ui.util.UIUtil;

public class ContextPane extends JPanel
    implements ComponentListener, EventSubscriber<ContentChangeEvent> {
    static private final Logger logger = Logger.getLogger
        (ContextPane.class.getName());

    /**
     * Colors come from the standard source-list scheme. The inactive background is used for fills,
     * and the category text color for headings and the log border.
     */
    final static SourceListColorScheme colorScheme = 
        new SourceListStandardColorScheme ();

    final static Color BACKGROUND = colorScheme.getInactiveBackgroundColor();
    final static Color FOREGROUND = colorScheme.getCategoryTextColor();

    private JLabel contentLabel;
    private JLabel searchLabel;
    private JLabel tagLabel;
    private JLabel statusLabel;
    private JComponent searchPane;
    private JComponent tagPane;
    private JComponent contentPane;
    private JComponent statusPane;
    private Grid grid; // search molecule
    private TripodAppContext context = TripodAppContext.getInstance();
    private JTextArea area;

    /**
     * Each section is a heading label split with a separator on one row, followed by its pane
     * spanning the single grid column. The panes start empty here, and updateContent later
     * repopulates them.
     */
    public ContextPane () {
        setLayout (new MigLayout("", "[grow,fill]"));
        setBackground (BACKGROUND);

        add (contentLabel = createLabel ("Content"), "split,span");
        contentLabel.setForeground(FOREGROUND);
        add (new JSeparator (), "growx, wrap 5");
        add (contentPane = createContentPane (), 
             "span, growy,wrap 2");

        add (tagLabel = createLabel ("Filters"), "split,span");
        tagLabel.setForeground(FOREGROUND);
        add (new JSeparator (), "growx, wrap 5");
        add (tagPane = createTagPane (), "span, growy,wrap 2");
        
        add (searchLabel = createLabel ("Search"), "split, span");
        searchLabel.setForeground(FOREGROUND);
        add (new JSeparator (), "growx, wrap 5");        
        add (searchPane = createSearchPane (), "span, growy,wrap 2");

        add (statusLabel = createLabel ("Status"), "split, span");
        statusLabel.setForeground(FOREGROUND);
        add (new JSeparator (), "growx, wrap 5");        
        add (statusPane = createStatusPane (), 
             "span, growy,wrap 2");

        // The grid is configured here but not added; updateContent adds it to the search pane only
        // for compound queries.
        grid = new Grid();
        grid.setCellRenderer(new MolCellRenderer ());
        grid.setCellEditor(new MolCellEditor ());
        grid.setBackground(BACKGROUND);
        grid.setUseDefaultBackground(false);
        grid.setCellSize(120);
        addComponentListener (this);

        EventBus.subscribe(ContentChangeEvent.class, this);
    }

    // ComponentListener interface methods
    public void componentHidden (ComponentEvent e) {
    }

    public void componentMoved (ComponentEvent e) {
    }

    /**
     * The cell size is rounded to the nearest pixel. For example, a width of 171 gives 0.7*171+0.5
     * = 120.2, which truncates to 120.
     */
    public void componentResized (ComponentEvent e) {
        // let's keep the molecule cell size 70% in width of component
        grid.setCellSize((int)(.7*getWidth()+.5));
    }

    public void componentShown (ComponentEvent e) {
    }

    protected JComponent createSearchPane () {
        JPanel p = new JPanel (new BorderLayout (0, 0));
        p.setOpaque(false);
        return p;
    }

    protected JComponent createTagPane () {
        JPanel p = new JPanel (new MigLayout ("left,wrap 1,flowy", ""));
        p.setOpaque(false);
        return p;
    }

    protected JComponent createContentPane () {
        JPanel p = new JPanel (new MigLayout ("", "[grow,fill]"));
        p.setOpaque(false);
        return p;
    }

    protected JComponent createStatusPane () {
        JPanel p = new JPanel (new MigLayout ("right,wrap 5,flowy", "[grow,fill]"));
        p.setOpaque(false);

        // The log area is read-only and word-wrapped; onEvent appends status messages to it.
        area = new JTextArea (6, 20);
        area.setEditable(false);
        area.setBackground(BACKGROUND);
        area.setLineWrap(true);
        area.setFont(MacFontUtils.ITUNES_FONT);
        area.setWrapStyleWord(true);

        JScrollPane sp = UIUtil.iTunesScrollPane(area);
        sp.setBorder(BorderFactory.createMatteBorder
                     (1, 1, 1, 1, FOREGROUND));
        p.add(sp, "split, span");
        Box hbox = Box.createHorizontalBox();
        hbox.add(Box.createHorizontalGlue());
        JButton btn;
        hbox.add(btn = new JButton ("Clear"));
        p.add(hbox, "width pref");
        // Setting the text to null empties the log.
        btn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    area.setText(null);
                }
            });

        return p;
    }

    JLabel createLabel (String text) {
        JLabel label = new JLabel (text);
        label.setFont(MacFontUtils.ITUNES_FONT);
        return label;
    }

    /**
     * Replaces every tag with one rounded label per cross-reference name; an empty array leaves
     * the pane empty.
     */
    void updateTagPane (XRef[] xrefs) {
        tagPane.removeAll();
        for (XRef x : xrefs) {
            tagPane.add(createTokenLabel (x.getName()), 
                        "flowy,split");
        }
    }

    JLabel createTokenLabel (String text) {
        RoundLabel label = new RoundLabel (text);
        label.setFont(MacFontUtils.ITUNES_FONT);
        return label;
    }

    /**
     * Rebuilds the summary from scratch on each call, so the panes never accumulate stale labels.
     * Example: take a content named Compounds with total size 1000, size 250, a substructure query
     * and two filters. It yields "1,000 total compounds" (grouping per the default locale), then
     * "750 filtered by", "   + substructure search" and "   + and 2 filters". The padding matches
     * the width of "750".
     */
    void updateContent (Content content) {
        contentLabel.setIcon(content.getIcon());

        contentPane.removeAll();

        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(true);
        contentPane.add(createLabel
                        (nf.format(content.getTotalSize())
                         +" total "+content.getName().toLowerCase()), 
                        "span, growx");
        // size is the formatted difference between total and current size. Its character count is
        // reused as indentation for the continuation lines below.
        String size = nf.format(content.getTotalSize()-content.getSize());

        // The search pane is emptied even when there is no query, so a previous grid or text token
        // disappears.
        searchPane.removeAll();
        Query query = content.getQuery();
        if (query != null) {
            contentPane.add(createLabel (size+" filtered by"), 
                            "flowy,split");
            StringBuilder sb = new StringBuilder ();
            for (int i = 0; i < size.length(); ++i)
                sb.append(" ");
            sb.append("+ ");
            
            if (query instanceof CompoundQuery) {
                CompoundQuery cq = (CompoundQuery)query;
                // Only SUBSTRUCTURE and MCS get specific labels; any other type falls back to a
                // generic structure search.
                switch (cq.getType()) {
                case CompoundQuery.SUBSTRUCTURE:
                    sb.append("substructure");
                    searchLabel.setText("Substructure Search");
                    break;
                    
                case CompoundQuery.MCS:
                    sb.append("MCS");
                    searchLabel.setText("MCS Search");
                    break;
                    
                default:
                    sb.append("compound");
                    searchLabel.setText("Structure Search");
                }
                
                // The shared grid is cleared before the query object is added, so it shows only
                // the current query.
                grid.clear();
                grid.addValue(cq.getQueryObject());
                
                searchPane.add(grid);
            }
            else {
                sb.append("text");
                searchLabel.setText("Text Search");
                
                // Text queries show the raw query string as a single token label instead of the
                // grid.
                Box box = Box.createHorizontalBox();
                box.add(createTokenLabel (query.getQuery()));
                searchPane.add(box);
            }

            sb.append(" search");
            contentPane.add(createLabel (sb.toString()), 
                            "flowy, split");
        }
        else {
            // With no query, only the heading is reset and no "filtered by" line is written.
            searchLabel.setText("Search");
        }

        {
        // Filter lines depend on whether a query line was written. With a query, they continue its
        // indented "+" list; otherwise one stand-alone line states the count, e.g. "750 as a
        // result of 1 filter".
        XRef[] xrefs = content.getXRefs();
        if (xrefs != null && xrefs.length > 0) {
            if (query != null) {
                StringBuilder sb = new StringBuilder ();
                for (int i = 0; i < size.length(); ++i)
                    sb.append(" ");
                sb.append("+ ");
                sb.append("and "+xrefs.length
                          +" filter"+(xrefs.length > 1 ? "s":""));
                contentPane.add(createLabel (sb.toString()), 
                                "flowy,split");
            }
            else {
                contentPane.add(createLabel
                                (size+" as a result of "
                                  +xrefs.length+" filter"
                                 +(xrefs.length>1 ? "s":"")), 
                                "flowy, split");
            }
            tagLabel.setText("Filters ("+xrefs.length+")");
        }
        else {
            tagLabel.setText("Filters");
        }
        // A null xrefs is replaced by an empty array, so updateTagPane still clears the previous
        // tags.
        updateTagPane (xrefs != null ? xrefs : new XRef[0]);
        }
    }

    void updateSearchPane (Content content) {
    }

    /**
     * Events for any content other than the context's current one are ignored. A "status" event's
     * new value is appended via toString with no separator added. Every other property triggers a
     * full updateContent.
     */
    public void onEvent (ContentChangeEvent e) {
        Content content = context.getContent();
        if (content != e.getContent()) 
            return;
        
        if (e.getName().equals("status")) {
            Object msg = e.getNewValue();
            area.append(msg.toString());
        }
        else {
            updateContent (content);
        }
    }
}
