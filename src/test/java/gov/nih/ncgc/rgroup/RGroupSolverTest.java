/*
 * Solves an R-group table for six molecules against a phenol scaffold and aligns it. It then
 * checks which ligand each row has at each position, how the scaffold marks its two attachment
 * points, and that a molecule without the scaffold gets no ligands.
 */
package gov.nih.ncgc.rgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.model.DataSeq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * R-group table of a few phenols against the phenol scaffold.
 */
public class RGroupSolverTest {
    static Molecule mol (String smiles) throws Exception {
        return new MolHandler (smiles).getMolecule();
    }

    /** The ligand's atomic numbers, sorted (0 is the attachment), or "-". */
    static String atoms (Molecule m) {
        // A missing ligand prints as -, so it compares like any other cell.
        if (m == null) return "-";
        int[] z = new int[m.getAtomCount()];
        for (int i = 0; i < z.length; ++i) z[i] = m.getAtom(i).getAtno();
        Arrays.sort(z);
        return Arrays.toString(z);
    }

    @Test
    public void substituentsKeepTheirPositionAcrossTheSeries () throws Exception {
        final List<Molecule> series = new ArrayList<Molecule>();
        for (String s : new String[]{"Cc1ccc(O)cc1", "Oc1ccccc1C", "Oc1ccc(Cl)cc1",
                                     "Oc1ccccc1", "CCO", "Cc1cc(C)ccc1O"})
            series.add(mol (s));
        // The series goes in through an anonymous DataSeq over the list, in list order; the third
        // argument is left null.
        RGroupTable table = RGroupSolver.solve(mol ("c1ccccc1O"), new DataSeq<Molecule> () {
                public int size () { return series.size(); }
                public Molecule get (int i) { return series.get(i); }
            }, null);
        table.align();

        // ortho (scaffold atom 0) is R1, para (atom 2) is R2
        assertEquals(2, table.getRGroupCount());
        assertEquals("R1", table.getRGroupLabel(0));
        assertEquals("R2", table.getRGroupLabel(1));
        // One row per series molecule, in order, with - where that position has no ligand.
        String[][] expect = {
            {"-", "[0, 6]"},          // p-cresol
            {"[0, 6]", "-"},          // o-cresol
            {"-", "[0, 17]"},         // 4-chlorophenol
            {"-", "-"},               // phenol
            {"-", "-"},               // ethanol: no match
            {"[0, 6]", "[0, 6]"}      // 2,4-dimethylphenol
        };
        for (int i = 0; i < expect.length; ++i)
            for (int r = 0; r < 2; ++r)
                assertEquals("row "+i+" R"+(r+1), expect[i][r], atoms (table.getRGroup(i, r)));

        Molecule scaffold = table.getScaffold();
        // The six ring atoms and O of phenol plus two attachment atoms give nine.
        assertEquals(9, scaffold.getAtomCount());
        List<Integer> maps = new ArrayList<Integer>();
        for (MolAtom a : scaffold.getAtomArray())
            if (a.getAtno() == 0) maps.add(a.getAtomMap());
        assertEquals("[1, 2]", maps.toString());
        // The ethanol row, which does not match the scaffold, holds null rather than an empty
        // molecule.
        assertNull(table.getRGroup(4, 0));
    }
}
