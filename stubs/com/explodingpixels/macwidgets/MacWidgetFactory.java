// Stand-in for mac_widgets' MacWidgetFactory: replaces the 0.9.5 jar's class, which lacks
// createSplitPane. It keeps the members the jar's own classes (LabeledComponentGroup, TriAreaComponent,
// HudWindow, the table header and source list renderers) and the project call; written from those
// callers.
package com.explodingpixels.macwidgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import com.explodingpixels.macwidgets.plaf.EmphasizedLabelUI;
import com.explodingpixels.macwidgets.plaf.ITunesTableUI;

public class MacWidgetFactory {
    static final Color DIVIDER_COLOR = new Color (0xa5a5a5);

    public MacWidgetFactory () {}

    public static JTable createITunesTable (TableModel model) {
        JTable table = new JTable (model);
        table.setUI(new ITunesTableUI ());
        return table;
    }

    public static ComponentBottomBar createComponentStatusBar () {
        return new ComponentBottomBar ();
    }

    /**
     * An empty, transparent component of the given size.
     */
    public static JComponent createSpacer (int width, int height) {
        JComponent spacer = new JLabel ();
        spacer.setOpaque(false);
        Dimension d = new Dimension (width, height);
        spacer.setPreferredSize(d);
        spacer.setMinimumSize(d);
        return spacer;
    }

    public static JLabel createEmphasizedLabel (String text) {
        return makeEmphasizedLabel (new JLabel (text));
    }

    public static JLabel makeEmphasizedLabel (JLabel label) {
        label.setUI(new EmphasizedLabelUI ());
        return label;
    }

    public static JLabel makeEmphasizedLabel (JLabel label, Color focused,
                                              Color unfocused, Color emphasis) {
        label.setUI(new EmphasizedLabelUI (focused, unfocused, emphasis));
        return label;
    }

    /**
     * Source list on the left, content on the right, split by a one pixel divider.
     */
    public static JSplitPane createSplitPaneForSourceList (SourceList sourceList,
                                                           JComponent component) {
        return createSplitPane (sourceList.getComponent(), component);
    }

    /**
     * A horizontal split pane with a thin Mac-style divider line.
     */
    public static JSplitPane createSplitPane (JComponent left, JComponent right) {
        JSplitPane split = new JSplitPane 
            (JSplitPane.HORIZONTAL_SPLIT, left, right);
        split.setContinuousLayout(true);
        split.setBorder(BorderFactory.createEmptyBorder());
        split.setDividerSize(1);
        split.setUI(new BasicSplitPaneUI () {
                public BasicSplitPaneDivider createDefaultDivider () {
                    return new BasicSplitPaneDivider (this) {
                        public void paint (Graphics g) {
                            g.setColor(DIVIDER_COLOR);
                            g.fillRect(0, 0, getWidth (), getHeight ());
                        }
                    };
                }
            });
        split.setBorder(BorderFactory.createEmptyBorder());
        return split;
    }

    public static JScrollPane createSourceListScrollPane (JComponent content) {
        return makeSourceListScrollPane (new JScrollPane (content));
    }

    public static JScrollPane makeSourceListScrollPane (JScrollPane scrollPane) {
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        return IAppWidgetFactory.makeIAppScrollPane(scrollPane);
    }
}
