/*
 * Shows a cell's structure for viewing from a JTable or a Grid. Both editor entry points go
 * through setValue. It resolves the molecule and the label with MolCellRenderer's static helpers,
 * loads the molecule into the viewer, and returns the shared panel. The label strip is a separate
 * child of that panel, which layoutLabel adds above or below the viewer according to the
 * renderer's labelTop. getCellEditorValue decides what goes back to the cell, and stopCellEditing
 * reads that value before the edit ends.
 */
package tripod.ui.base;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.Molecule;

/**
 * Shows the structure of a table or Grid cell in a structure viewer on a double click. The value
 * given back is the cell's own value; a Molecule or a structure string comes back as the viewed
 * molecule. Stopping an edit fires "action" with that value.
 */
public class MolCellEditor extends AbstractCellEditor 
    implements TableCellEditor {

    /**
     * The label strip above or below the viewer.
     */
    class LabelPane extends JComponent {
        /**
         * The strip stays unpainted unless both a label and a renderer are set. It is filled with
         * the panel's background so it matches the viewer.
         */
        protected void paintComponent (Graphics g) {
            if (label != null && labelRenderer != null) {
                g.setColor(pane.getBackground());
                g.fillRect(0, 0, getWidth (), getHeight ());
                labelRenderer.paint((Graphics2D)g, new Rectangle 
                                    (0, 0, getWidth (), getHeight ()), label);
            }
        }
        /**
         * BorderLayout stretches north and south children across the full width, so only the
         * height matters here.
         */
        public Dimension getPreferredSize () {
            return new Dimension (0, labelRenderer.getLabelHeight
                                  (getFontMetrics (getFont ())));
        }
    }

    private String field;
    private MViewPane mview = new MViewPane ();
    private JPanel pane = new JPanel (new BorderLayout ());
    private LabelPane labelPane = new LabelPane ();
    private LabelRenderer labelRenderer = new LabelRenderer ();
    private boolean labelVisible;
    private PropertyChangeSupport pcs = new PropertyChangeSupport (this);
    private Object value;
    private String label;

    public MolCellEditor () {
        this (null, null);
    }

    public MolCellEditor (String field, Color background) {
        this.field = field;
        pane.add(mview);
        if (background != null) {
            pane.setBackground(background);
            mview.setBackground(background);
        }
    }

    public MViewPane getMView () { return mview; }

    public void setLabelVisible (boolean labelVisible) {
        this.labelVisible = labelVisible;
        layoutLabel ();
    }
    public boolean isLabelVisible () { return labelVisible; }

    public void setLabelRenderer (LabelRenderer labelRenderer) {
        this.labelRenderer = labelRenderer;
        layoutLabel ();
    }

    /**
     * The strip is removed first, so toggling it or switching the renderer between top and bottom
     * never adds it twice. Removing a component that is not a child does nothing. revalidate makes
     * the panel lay itself out again.
     */
    void layoutLabel () {
        pane.remove(labelPane);
        if (labelVisible && labelRenderer != null)
            pane.add(labelPane, labelRenderer.isLabelTop() 
                     ? BorderLayout.NORTH : BorderLayout.SOUTH);
        pane.revalidate();
    }

    /**
     * A keyboard or programmatic start opens the editor at once, while a mouse start needs a
     * double click.
     */
    public boolean isCellEditable (EventObject e) {
        return !(e instanceof MouseEvent) 
            || ((MouseEvent)e).getClickCount() >= 2;
    }

    public Component getTableCellEditorComponent
        (JTable table, Object value, boolean selected, int row, int column) {
        return setValue (value);
    }

    public Component getGridCellEditorComponent 
        (Grid g, Object value, boolean selected, int cell) {
        return setValue (value);
    }

    /**
     * The raw value is kept for getCellEditorValue. The label is worked out from the molecule
     * already resolved, so a structure string is not parsed twice.
     */
    Component setValue (Object value) {
        this.value = value;
        Molecule mol = MolCellRenderer.getMolecule(value, field);
        label = MolCellRenderer.getLabel(value, field, mol);
        mview.setM(0, mol);
        labelPane.repaint();
        return pane;
    }

    /**
     * The viewer's molecule comes back only when the field resolves to the cell value itself, that
     * is with no field or a non-entity value. For example, a structure string in a cell with no
     * field comes back as a Molecule. An entity comes back unchanged.
     */
    public Object getCellEditorValue () {
        Object v = MolCellRenderer.getFieldValue(value, field);
        if (v == value && (v instanceof Molecule || v instanceof String))
            return mview.getM(0);
        return value;
    }

    /**
     * The value is read before super.stopCellEditing, which tells the listeners that editing has
     * ended. Because the old value is null, PropertyChangeSupport fires "action" whatever the new
     * value is.
     */
    public boolean stopCellEditing () {
        Object v = getCellEditorValue ();
        boolean stopped = super.stopCellEditing();
        if (stopped)
            pcs.firePropertyChange("action", null, v);
        return stopped;
    }

    public void addPropertyChangeListener (PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener (PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
