// Stand-in for the commercial chemistry toolkit's structure viewer bean: a plain Swing panel showing a
// CDK depiction, editable as SMILES text; only the members this project calls.
package chemaxon.marvin.beans;

import chemaxon.cdk.Depict;
import chemaxon.cdk.Formats;
import chemaxon.formats.MolFormatException;
import chemaxon.struc.MDocument;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows one molecule (cell 0). When editable, a double-click opens a SMILES / molfile editor; a
 * committed edit replaces the molecule. Every change fires the property "doc0" with an MDocument
 * of the new molecule (null when cleared).
 */
public class MViewPane extends JPanel {
    private static final long serialVersionUID = 1L;
    private final Depict.View view = new Depict.View();
    private Molecule mol;
    private MDocument doc;
    private boolean editable;

    public MViewPane() {
        super(new BorderLayout());
        setPreferredSize(new Dimension(250, 200));
        add(view);
        view.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (editable && e.getClickCount() == 2) edit();
            }
        });
    }

    public void setM(int cell, Molecule m) {
        MDocument old = doc;
        mol = m;
        doc = m == null ? null : m.getDocument() != null ? m.getDocument() : new MDocument(m);
        view.setMolecule(m, null);
        firePropertyChange("doc" + cell, old == doc ? null : old, doc);
        view.repaint();
    }

    public void setM(int cell, String text) {
        try {
            setM(cell, text == null ? null : Formats.parse(text, false));
        }
        catch (MolFormatException ex) {
            setM(cell, (Molecule) null);
            view.setMolecule(null, ex.getMessage());
        }
    }

    /** The current molecule; an empty one when there is none. */
    public Molecule getM(int cell) {
        return mol != null ? mol : new Molecule();
    }

    /** 0 = view only; any other value = a double-click edits the structure. */
    public void setEditable(int mode) {
        editable = mode != 0;
        view.setToolTipText(editable ? "Double-click to edit the structure as SMILES" : null);
    }

    /** Non-zero shows R/S labels at defined stereocentres. */
    public void setChiralitySupport(int mode) {
        view.setStereoLabels(mode != 0);
    }

    public void applyRotationMatrices() {
        // the depiction is never rotated
    }

    private void edit() {
        String current = "";
        try {
            if (mol != null && mol.getAtomCount() > 0) current = mol.toFormat("smiles");
        }
        catch (RuntimeException ex) {
            current = mol.toFormat("mol");
        }
        JTextArea text = new JTextArea(current, 6, 50);
        text.setLineWrap(true);
        for (;;) {
            int answer = JOptionPane.showConfirmDialog(this, new JScrollPane(text),
                "Structure (SMILES or molfile)", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) return;
            try {
                Molecule m = Formats.parse(text.getText(), false);
                if (mol != null) m.setName(mol.getName());
                setM(0, m);
                return;
            }
            catch (MolFormatException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Bad structure", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
