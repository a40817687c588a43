package tripod.tools;

import chemaxon.marvin.MolPrinter;
import chemaxon.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.WeakHashMap;

import prefuse.render.LabelRenderer;
import prefuse.visual.VisualItem;

/**
 * Node renderer that shows the structure held in one field of an item as its image, with the
 * text of another field as its label. An item without a structure is drawn as a plain label, and
 * one with neither as a small square.
 */
public class MViewRenderer extends LabelRenderer {
    static final int SIZE = 100;
    static final int DOT = 8;

    protected String structureField;
    private Map<Molecule, Image> images = new WeakHashMap<Molecule, Image>();

    public MViewRenderer (String structureField, String textField) {
        super (textField);
        this.structureField = structureField;
    }

    @Override
    protected Image getImage (VisualItem item) {
        if (!item.canGet(structureField, Molecule.class))
            return null;
        Molecule mol = (Molecule)item.get(structureField);
        if (mol == null)
            return null;

        Image img = images.get(mol);
        if (img == null) {
            BufferedImage bi = new BufferedImage
                (SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            MolPrinter printer = new MolPrinter (mol);
            printer.setBackgroundColor(new Color (255, 255, 255, 0));
            printer.paint(g, new Rectangle (SIZE, SIZE));
            g.dispose();
            images.put(mol, img = bi);
        }
        return img;
    }

    @Override
    protected Shape getRawShape (VisualItem item) {
        m_text = getText (item); // what render draws, so no other item's text
        if (m_text != null || getImage (item) != null)
            return super.getRawShape(item);
        double size = DOT*item.getSize();
        m_bbox.setFrame(item.getX()-size/2, item.getY()-size/2, size, size);
        return m_bbox;
    }
}
