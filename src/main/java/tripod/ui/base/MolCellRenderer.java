/*
 * Renders one chemical structure per cell by reusing this single component. Each get...Component
 * call runs setValue to resolve the molecule and label, sets the font and background, and returns
 * this. paintComponent then fills the background, lets the LabelRenderer take its strip off the
 * drawing area, and draws the molecule scaled to fit the rest with MolPrinter. Display copies with
 * atom maps cleared or stereocentres marked are cached in a weak map keyed by the source molecule.
 * Setters that change how those copies look clear the cache. The static helpers resolve the
 * structure and label from a cell value for both this class and MolCellEditor.
 */
package tripod.ui.base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import chemaxon.marvin.MolPrinter;
import chemaxon.struc.Molecule;
import chemaxon.struc.MolAtom;

import tripod.core.Compound;
import tripod.core.Entity;
import tripod.core.Fragment;
import tripod.core.util.EntityUtils;

/**
 * Draws a chemical structure in a table cell or a Grid cell. The value may be a Molecule, a
 * structure string, a Compound or Fragment (drawn from its structure), or, with a field, an entity
 * whose field holds one of these. The label is the molecule's or the entity's name.
 */
public class MolCellRenderer extends JComponent implements TableCellRenderer {
    /**
     * Selection colour for Grid cells. Table cells use the table's own selection background.
     */
    static final Color SELECTION = new Color (0xc5, 0xd7, 0xf2);

    private String field;
    private boolean labelVisible;
    private boolean atomMapVisible;
    private boolean stereoCentersVisible;
    private boolean ezVisible;
    private LabelRenderer labelRenderer = new LabelRenderer ();
    /**
     * Molecules prepared for display (atom maps cleared, stereocentres marked), by original.
     */
    private Map<Molecule, Molecule> display = new WeakHashMap<Molecule, Molecule>();

    /**
     * mol and label hold only what setValue worked out for the cell being painted right now.
     */
    protected Molecule mol;
    protected String label;

    public MolCellRenderer () {
        this (null);
    }

    public MolCellRenderer (String field) {
        this.field = field;
        setOpaque (true);
        setBackground (Color.white);
    }

    public void setLabelVisible (boolean labelVisible) { 
        this.labelVisible = labelVisible; 
    }
    public boolean isLabelVisible () { return labelVisible; }

    public void setAtomMapVisible (boolean atomMapVisible) { 
        this.atomMapVisible = atomMapVisible; 
        // The cached copies were built with the old setting, so they have to be built again.
        display.clear();
    }
    public boolean isAtomMapVisible () { return atomMapVisible; }

    /**
     * Stereocentres are drawn highlighted.
     */
    public void setStereoCentersVisible (boolean visible) { 
        this.stereoCentersVisible = visible; 
        display.clear();
    }
    public boolean isStereoCentersVisible () { return stereoCentersVisible; }

    /**
     * Kept for the callers; the chemistry toolkit's printer draws double bond geometry as it is
     * and has no separate E/Z marks.
     */
    public void setEZVisible (boolean ezVisible) { this.ezVisible = ezVisible; }
    public boolean isEZVisible () { return ezVisible; }

    public void setLabelRenderer (LabelRenderer labelRenderer) {
        this.labelRenderer = labelRenderer;
    }

    public Component getGridCellRendererComponent 
        (Grid g, Object value, boolean selected, int cell) {
        setValue (value);
        setFont (g.getFont());
        // An unselected Grid cell takes the Grid's cell background.
        setBackground (selected ? SELECTION : g.getCellBackground());
        return this;
    }

    public Component getTableCellRendererComponent
        (JTable table, Object value, boolean selected, boolean focus,
         int row, int column) {
        setValue (value);
        setFont (table.getFont());
        setBackground (selected ? table.getSelectionBackground() 
                       : table.getBackground());
        // Only tables get the label as a tooltip here.
        setToolTipText (label);
        return this;
    }

    protected void setValue (Object value) {
        mol = getMolecule (value, field);
        label = getLabel (value, field, mol);
    }

    protected void paintComponent (Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setColor(getBackground ());
        g2.fillRect(0, 0, getWidth (), getHeight ());

        // A 2-pixel inset on every side keeps the drawing off the cell border.
        Rectangle r = new Rectangle (2, 2, getWidth ()-4, getHeight ()-4);
        // The renderer returns r unchanged when the label is null or empty, so the structure gets
        // the full area.
        if (labelVisible && labelRenderer != null) 
            r = labelRenderer.paint(g2, r, label);
        
        // Nothing is drawn for an empty molecule or when the space left after the label is 4 px or
        // less on either side.
        if (mol != null && mol.getAtomCount() > 0 
            && r.width > 4 && r.height > 4) {
            MolPrinter printer = new MolPrinter (getDisplayMolecule (mol));
            printer.setBackgroundColor(getBackground ());
            // maxScale(r) picks the largest scale at which the structure fits r.
            printer.setScale(printer.maxScale(r));
            printer.paint(g2, r);
        }
        g2.dispose();
    }

    /**
     * A copy is made only when atom maps must be hidden or stereocentres marked; otherwise the
     * molecule itself is drawn. For example, a molecule whose atoms carry map numbers, with
     * atomMapVisible off, is cloned and each map is set to 0.
     */
    Molecule getDisplayMolecule (Molecule m) {
        Molecule d = display.get(m);
        if (d == null) {
            d = m;
            boolean mapped = false;
            // The scan stops at the first atom that has a non-zero map.
            for (int i = 0; i < m.getAtomCount() && !mapped; ++i)
                mapped = m.getAtom(i).getAtomMap() != 0;

            if ((mapped && !atomMapVisible) || stereoCentersVisible) {
                d = m.cloneMolecule();
                for (int i = 0; i < d.getAtomCount(); ++i) {
                    MolAtom a = d.getAtom(i);
                    // In a copy made only for the stereocentres, the maps are still cleared
                    // whenever atom maps are hidden.
                    if (!atomMapVisible)
                        a.setAtomMap(0);
                    if (stereoCentersVisible && d.getChirality(i) != 0)
                        a.setSelected(true);
                }
            }
            // An unchanged molecule is not cached, so the map scan runs again on every paint.
            if (d != m) // m as its own value would keep the weak key forever
                display.put(m, d);
        }
        return d;
    }

    /**
     * The structure of a cell value, or null.
     */
    static Molecule getMolecule (Object value, String field) {
        // The field is resolved first, so an entity's field value goes through the same checks as
        // a plain cell value.
        value = getFieldValue (value, field);
        // Compounds and Fragments go through EntityUtils.instrument before their ExtObj is read.
        // Any other Entity's ExtObj is read as it is.
        if (value instanceof Compound) {
            EntityUtils.instrument((Compound)value);
            value = ((Compound)value).getExtObj();
        }
        else if (value instanceof Fragment) {
            EntityUtils.instrument((Fragment)value);
            value = ((Fragment)value).getExtObj();
        }
        else if (value instanceof Entity) {
            value = ((Entity)value).getExtObj();
        }

        // A string is parsed with EntityUtils.toMol. Anything that ends up not being a Molecule
        // gives null.
        if (value instanceof String)
            value = EntityUtils.toMol((String)value);
        return value instanceof Molecule ? (Molecule)value : null;
    }

    /**
     * An entity's name is used, or its id when the name is null. For a non-entity the molecule's
     * name is used. An empty result becomes null, so the LabelRenderer draws nothing.
     */
    static String getLabel (Object value, String field, Molecule mol) {
        value = getFieldValue (value, field);
        String label = null;
        if (value instanceof Entity) {
            Entity e = (Entity)value;
            label = e.getName() != null ? e.getName() : e.getId();
        }
        else if (mol != null) {
            label = mol.getName();
        }
        return label != null && label.length() > 0 ? label : null;
    }

    /**
     * With no field, or a value that is not an Entity, the value is returned unchanged. ExtObj is
     * read through its getter, and any other field through get(field).
     */
    static Object getFieldValue (Object value, String field) {
        if (field != null && value instanceof Entity) {
            Entity e = (Entity)value;
            value = field.equals(Entity.ExtObj) ? e.getExtObj() : e.get(field);
        }
        return value;
    }
}
