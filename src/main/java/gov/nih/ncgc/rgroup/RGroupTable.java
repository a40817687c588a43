package gov.nih.ncgc.rgroup;

import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import java.util.Arrays;

/**
 * The result of RGroupSolver.solve: a scaffold, its R-group positions, and per row (in the order
 * of the series) the ligand at each position. A ligand is the substituent with its attachment
 * atoms written as any-atoms ("*").
 */
public class RGroupTable {
    final Molecule scaffold;
    int[][] positions; // R-group -> the scaffold atoms it is bonded to
    Molecule[][] rgroups; // row -> R-group -> ligand or null
    boolean aligned;

    RGroupTable (Molecule scaffold, int[][] positions, Molecule[][] rgroups) {
        this.scaffold = scaffold;
        this.positions = positions;
        this.rgroups = rgroups;
    }

    /**
     * Numbers the R-groups by scaffold position (R1 on the lowest scaffold atom) and lays out the
     * scaffold and the ligands in 2D.
     */
    public void align () {
        Integer[] order = new Integer[positions.length];
        for (int r = 0; r < order.length; ++r) order[r] = r;
        Arrays.sort(order, (a, b) -> compare (positions[a], positions[b]));

        int[][] pos = new int[positions.length][];
        for (int r = 0; r < order.length; ++r) pos[r] = positions[order[r]];
        positions = pos;
        for (int i = 0; i < rgroups.length; ++i) {
            Molecule[] row = new Molecule[order.length];
            for (int r = 0; r < order.length; ++r) {
                row[r] = rgroups[i][order[r]];
                if (row[r] != null) row[r].clean(2, null);
            }
            rgroups[i] = row;
        }
        aligned = true;
    }

    static int compare (int[] a, int[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); ++i)
            if (a[i] != b[i]) return a[i] - b[i];
        return a.length - b.length;
    }

    /**
     * A copy of the scaffold with an any-atom for each R-group, bonded to the first scaffold atom
     * of its position; its atom map is the R-group's number. Laid out in 2D once aligned.
     */
    public Molecule getScaffold () {
        Molecule s = scaffold.cloneMolecule();
        for (int r = 0; r < positions.length; ++r) {
            MolAtom at = s.getAtom(positions[r][0]);
            MolAtom ra = new MolAtom (0);
            ra.setAtomMap(r+1);
            s.add(ra);
            s.add(new MolBond (at, ra, 1));
            if (at.getImplicitHcount() > 0)
                at.setImplicitHcount(at.getImplicitHcount()-1);
        }
        if (aligned) s.clean(2, null);
        return s;
    }

    public int getRGroupCount () {
        return positions.length;
    }

    public String getRGroupLabel (int r) {
        return "R"+(r+1);
    }

    /**
     * The ligand of a row at R-group r, or null when the row has none there (or no match).
     */
    public Molecule getRGroup (int row, int r) {
        return rgroups[row][r];
    }
}
