// Internal helper of the chemistry toolkit stand-in (not a toolkit class): CDK depictions of a
// Molecule with its colour sets, selection, atom maps and R/S labels, and a component showing one.
package chemaxon.cdk;

import chemaxon.struc.MDocument;
import chemaxon.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;

/**
 * Draws a Molecule as a CDK image. image() draws query containers through displayable(), which
 * rebuilds them as plain atoms, with labels for atoms that are not one element and hydrogen counts
 * taken from the small valence table; other molecules are drawn from a copy. Coordinates are laid
 * out when the container has fewer than two dimensions. Atoms and bonds are grouped into highlight
 * colours by their set marks, and selected atoms are drawn red. Attachment marks are labelled "*",
 * and (R)/(S) labels are added only where the Molecule reports R or S. View calls image() at its
 * own size on every paint and writes its message, or the drawing error, along the bottom edge.
 */
public final class Depict {
    private static final Map<Integer, Integer> DISPLAY_VALENCE = new java.util.HashMap<Integer, Integer>();
    static {
        int[][] v = {{5, 3}, {6, 4}, {7, 3}, {8, 2}, {15, 3}, {16, 2}};
        for (int[] e : v) DISPLAY_VALENCE.put(e[0], e[1]);
    }

    private Depict() {
    }

    /** Colour of an atom or bond set: the document's, else a fixed palette (set 1 is blue). */
    private static Color color(MDocument doc, int set, boolean bond) {
        Integer rgb = doc == null ? null : bond ? doc.bondSetRGB(set) : doc.atomSetRGB(set);
        if (rgb != null) return new Color(rgb);
        return Color.getHSBColor(((set - 1) * 0.381966f + 0.62f) % 1f, 0.85f, 0.8f);
    }

    private static int set(IChemObject o) {
        Integer s = o.getProperty(Cdk.SET_SEQ);
        return s == null ? 0 : s;
    }

    /**
     * An image of the molecule, or null if there is nothing to draw. Atoms and bonds are coloured
     * by set (a bond of set 0 takes the set its two atoms share), selected atoms are red.
     */
    public static BufferedImage image(Molecule mol, int w, int h, Color background,
                                      boolean atomColors, boolean stereoLabels) throws Exception {
        if (mol == null || mol.getAtomCount() == 0 || w <= 0 || h <= 0) return null;
        IAtomContainer c = Cdk.isQuery(mol.cdk()) ? displayable(mol.cdk()) : Cdk.copy(mol.cdk());
        if (Cdk.dim(c) < 2) new StructureDiagramGenerator().generateCoordinates(c);
        MDocument doc = mol.getDocument();

        Map<Color, List<IChemObject>> highlight = new LinkedHashMap<Color, List<IChemObject>>();
        List<IChemObject> selected = new ArrayList<IChemObject>();
        boolean maps = false;
        for (IAtom a : c.atoms()) {
            if (set(a) > 0) highlight.computeIfAbsent(color(doc, set(a), false), k -> new ArrayList<>()).add(a);
            if (Boolean.TRUE.equals(a.getProperty(Cdk.SELECTED))) selected.add(a);
            Integer attach = a.getProperty(Cdk.ATTACH);
            if (attach != null && attach != 0) a.setProperty(StandardGenerator.ANNOTATION_LABEL, "*");
            maps |= a.getProperty(CDKConstants.ATOM_ATOM_MAPPING) != null;
        }
        for (IBond b : c.bonds()) {
            int s = set(b);
            if (s > 0) highlight.computeIfAbsent(color(doc, s, true), k -> new ArrayList<>()).add(b);
            else if (set(b.getBegin()) > 0 && set(b.getBegin()) == set(b.getEnd()))
                highlight.computeIfAbsent(color(doc, set(b.getBegin()), false), k -> new ArrayList<>()).add(b);
        }
        if (stereoLabels && !Cdk.isQuery(c))
            for (int i = 0; i < c.getAtomCount(); ++i) {
                int chir = mol.getChirality(i);
                ITetrahedralChirality tc = Cdk.tetrahedral(c, c.getAtom(i));
                String label = tc == null || (chir != Cdk.CHIRALITY_R && chir != Cdk.CHIRALITY_S)
                    ? null : Cdk.cipLabel(c, tc);
                if (label != null) c.getAtom(i).setProperty(StandardGenerator.ANNOTATION_LABEL, "(" + label + ")");
            }

        DepictionGenerator g = new DepictionGenerator().withSize(w, h).withFillToFit()
            .withBackgroundColor(background == null ? Color.white : background);
        if (atomColors) g = g.withAtomColors();
        if (Cdk.isQuery(mol.cdk())) g = g.withAromaticDisplay();
        if (maps) g = g.withAtomMapNumbers();
        for (Map.Entry<Color, List<IChemObject>> e : highlight.entrySet())
            g = g.withHighlight(e.getValue(), e.getKey());
        if (!selected.isEmpty()) g = g.withHighlight(selected, Color.red);
        return g.depict(c).toImg();
    }

    /** A plain copy of a query for drawing: atoms that are not one element become labels. */
    private static IAtomContainer displayable(IAtomContainer q) {
        IChemObjectBuilder bld = SilentChemObjectBuilder.getInstance();
        IAtomContainer c = bld.newAtomContainer();
        for (IAtom a : q.atoms()) {
            int z = Cdk.atno(a);
            IAtom d;
            if (z == 110 || z == 0) {
                IAtom x = AtomRef.deref(a);
                d = bld.newInstance(IPseudoAtom.class, x instanceof QueryAtom && ((QueryAtom) x).getExpression() != null
                    ? Smarts.generateAtom(((QueryAtom) x).getExpression()) : "*");
            }
            else {
                d = bld.newInstance(IAtom.class, Elements.ofNumber(z).symbol());
            }
            d.setPoint2d(a.getPoint2d());
            d.setProperties(a.getProperties());
            c.addAtom(d);
        }
        for (IBond b : q.bonds()) {
            int t = Cdk.bondType(b);
            c.addBond(q.indexOf(b.getBegin()), q.indexOf(b.getEnd()),
                      t == 2 ? IBond.Order.DOUBLE : t == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE);
            IBond d = c.getBond(c.getBondCount() - 1);
            if (t == 4) {
                d.setIsAromatic(true);
                d.setOrder(IBond.Order.UNSET);
                d.getBegin().setIsAromatic(true);
                d.getEnd().setIsAromatic(true);
            }
            d.setProperties(b.getProperties());
        }
        for (IAtom a : c.atoms()) { // typical hydrogen counts, for the labels only
            int valence = a instanceof IPseudoAtom ? 0 : DISPLAY_VALENCE.getOrDefault(a.getAtomicNumber(), 0);
            boolean aromatic = false;
            for (IBond b : c.getConnectedBondsList(a)) {
                valence -= b.isAromatic() ? 1 : b.getOrder().numeric();
                aromatic |= b.isAromatic();
            }
            a.setImplicitHydrogenCount(Math.max(0, valence - (aromatic ? 1 : 0)));
        }
        return c;
    }

    /** A component that draws a molecule to fit its size, or a line of text. */
    public static class View extends JComponent {
        private static final long serialVersionUID = 1L;
        private Molecule mol;
        private String message;
        private boolean stereoLabels;

        public void setMolecule(Molecule mol, String message) {
            this.mol = mol;
            this.message = message;
            repaint();
        }

        public void setStereoLabels(boolean on) {
            stereoLabels = on;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(getBackground() != null ? getBackground() : Color.white);
            g.fillRect(0, 0, getWidth(), getHeight());
            String text = message;
            try {
                BufferedImage img = image(mol, getWidth(), getHeight(), Color.white, true, stereoLabels);
                if (img != null) g.drawImage(img, 0, 0, null);
            }
            catch (Exception ex) {
                text = "Can't draw structure: " + ex.getMessage();
            }
            if (text != null) {
                g.setColor(Color.darkGray);
                g.drawString(text, 6, getHeight() - 8);
            }
        }
    }
}
