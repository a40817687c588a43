// Stand-in for the commercial chemistry toolkit's structure sketcher bean: a plain Swing panel where the
// structure is typed as SMILES (or pasted as a molfile) beside its CDK depiction; only the members this project calls.
package chemaxon.marvin.beans;

import chemaxon.cdk.Depict;
import chemaxon.cdk.Formats;
import chemaxon.formats.MolFormatException;
import chemaxon.struc.MDocument;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A structure editor: SMILES, SMARTS or molfile text with a live depiction. Each edit that parses
 * fires the property "doc0" with an MDocument of the new molecule.
 */
public class MSketchPane extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JTextArea text = new JTextArea(3, 40);
    private final Depict.View view = new Depict.View();
    private final JLabel status = new JLabel(" ");
    private Molecule held; // the molecule given to setMol while its text is unchanged
    private String heldText;
    private boolean updating;

    public MSketchPane() {
        super(new BorderLayout(4, 4));
        setPreferredSize(new Dimension(400, 320));
        text.setLineWrap(true);
        text.setToolTipText("Structure as SMILES, SMARTS or molfile");
        JPanel south = new JPanel(new BorderLayout());
        south.add(new JScrollPane(text));
        south.add(status, BorderLayout.SOUTH);
        view.setBorder(BorderFactory.createEtchedBorder());
        add(view);
        add(south, BorderLayout.SOUTH);
        text.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { edited(); }
            public void removeUpdate(DocumentEvent e) { edited(); }
            public void changedUpdate(DocumentEvent e) { edited(); }
        });
    }

    private void edited() {
        if (updating) return;
        Molecule m = parse();
        status.setText(m != null || text.getText().trim().isEmpty() ? " " : "Not a valid structure");
        if (m != null) show(m);
    }

    private void show(Molecule m) {
        view.setMolecule(m, null);
        firePropertyChange("doc0", null, new MDocument(m));
    }

    private Molecule parse() {
        try {
            return Formats.parse(text.getText(), false);
        }
        catch (MolFormatException ex) {
            return null;
        }
    }

    private void setText(String s) {
        updating = true;
        try {
            text.setText(s);
        }
        finally {
            updating = false;
        }
        status.setText(" ");
    }

    /** SMILES, SMARTS or molfile text. */
    public void setMol(String s) {
        held = null;
        text.setText(s == null ? "" : s);
    }

    /** Shows the molecule itself; null clears. */
    public void setMol(Molecule m) {
        held = m;
        String s = "";
        if (m != null && m.getAtomCount() > 0) {
            try {
                s = m.toFormat("smiles");
            }
            catch (RuntimeException ex) {
                s = m.toFormat("mol");
            }
        }
        setText(heldText = s);
        if (m != null) show(m);
        else view.setMolecule(null, null);
    }

    /** The structure entered: an empty molecule for no text, null if the text is not valid. */
    public Molecule getMol() {
        if (held != null && text.getText().equals(heldText)) return held;
        return parse();
    }

    public void setCloseEnabled(boolean enabled) {
        // no close button
    }
}
