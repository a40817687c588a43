/*
 * Builds a non-modal dialog around a Marvin sketch pane, a row of search-type radio buttons and a
 * similarity threshold spinner. When Search is pressed, the code reads the drawn molecule, maps
 * the selected radio button back to its CompoundQuery code through TYPES and encodes the molecule
 * as SMARTS or SMILES. It then hides the dialog and hands the query to search. setSearch can
 * preload the sketcher, and every other button just hides the dialog.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import chemaxon.marvin.beans.MSketchPane;
import chemaxon.struc.Molecule;

import tripod.core.CompoundQuery;
import tripod.core.Query;

/**
 * Structure search: the user draws (or enters) a structure, picks the kind of search and presses
 * Search, which hands a CompoundQuery to search.
 */
public class StructureDialog extends JDialog implements ActionListener {
    /**
     * Each row pairs a button label with a type code. The types array is built in the same order,
     * so button i stands for row i, and actionPerformed casts the second column to Integer.
     */
    static final Object[][] TYPES = {
        { "Substructure", CompoundQuery.SUBSTRUCTURE },
        { "Similarity", CompoundQuery.SIMILARITY },
        { "MCS", CompoundQuery.MCS }
    };

    private MSketchPane sketch;
    private JRadioButton[] types = new JRadioButton[TYPES.length];
    /**
     * Starts at 0.7, ranges from 0.1 to 1.0 in steps of 0.05, and is read only for Similarity.
     */
    private JSpinner threshold = new JSpinner 
        (new SpinnerNumberModel (0.7, 0.1, 1.0, 0.05));

    public StructureDialog (Frame owner) {
        // false makes the dialog non-modal, so the main window stays usable while it is open.
        super (owner, false);
        setTitle ("Structure Search");

        JPanel pane = new JPanel (new BorderLayout (0, 5));
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        sketch = new MSketchPane ();
        sketch.setCloseEnabled(false);
        pane.add(sketch);

        JPanel tp = new JPanel (new FlowLayout (FlowLayout.LEADING));
        ButtonGroup bg = new ButtonGroup ();
        for (int i = 0; i < TYPES.length; ++i) {
            types[i] = new JRadioButton ((String)TYPES[i][0]);
            bg.add(types[i]);
            tp.add(types[i]);
            // Puts the spinner right after the Similarity button, so the row reads "Similarity at
            // 0.7".
            if (TYPES[i][1].equals(CompoundQuery.SIMILARITY)) {
                tp.add(new JLabel ("at"));
                tp.add(threshold);
            }
        }
        // Substructure starts selected, matching the default type that actionPerformed uses.
        types[0].setSelected(true);

        JPanel bp = new JPanel (new FlowLayout (FlowLayout.TRAILING));
        JButton btn = new JButton ("Search");
        btn.addActionListener(this);
        bp.add(btn);
        // Makes Enter in the dialog act like pressing Search.
        getRootPane().setDefaultButton(btn);
        btn = new JButton ("Close");
        btn.addActionListener(this);
        bp.add(btn);

        JPanel south = new JPanel (new BorderLayout ());
        south.add(tp);
        south.add(bp, BorderLayout.SOUTH);
        pane.add(south, BorderLayout.SOUTH);

        getContentPane().add(pane);
        pack ();
    }

    /**
     * Puts a structure (SMILES or molfile text) in the sketcher; text that is not a structure is
     * ignored.
     */
    public void setSearch (String text) {
        // Null or blank text leaves the sketch as it is.
        if (text == null || text.trim().length() == 0)
            return;
        try {
            sketch.setMol(text.trim());
        }
        catch (RuntimeException ex) {
        }
    }

    /**
     * Called with the query when the user presses Search; the apps pass it on.
     */
    protected void search (Query query) {
    }

    public void actionPerformed (ActionEvent e) {
        // The command is the button text, so anything but "Search" (that is, Close) only hides the
        // dialog.
        if (!"Search".equals(e.getActionCommand())) {
            setVisible (false);
            return;
        }

        Molecule mol = sketch.getMol();
        // With no atoms drawn, the warning appears and the dialog stays open.
        if (mol == null || mol.getAtomCount() == 0) {
            JOptionPane.showMessageDialog
                (this, "Please draw or enter a structure first!", 
                 "Structure Search", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int type = CompoundQuery.SUBSTRUCTURE;
        // The ButtonGroup keeps at most one button selected; if none is, the type stays
        // SUBSTRUCTURE.
        for (int i = 0; i < types.length; ++i) {
            if (types[i].isSelected())
                type = (Integer)TYPES[i][1];
        }
        // a drawn query (with query atoms) goes as SMARTS, a plain structure as SMILES
        boolean isQuery = false;
        // |= keeps the flag set once any atom is a query atom: one query atom among ten makes the
        // whole molecule SMARTS.
        for (int i = 0; i < mol.getAtomCount(); ++i)
            isQuery |= mol.getAtom(i).isQuery();
        CompoundQuery query = new CompoundQuery 
            (type, mol.toFormat(isQuery ? "smarts" : "smiles"));
        // The spinner holds a Number, and the threshold is set only for a similarity search.
        if (type == CompoundQuery.SIMILARITY)
            query.setSimilarityThreshold
                (((Number)threshold.getValue()).doubleValue());
        // The dialog is hidden before search runs, so it is already gone even if search throws.
        setVisible (false);
        search (query);
    }
}
