/*
 * Checks AlmostMCS on small aromatized pairs: setMolecules, then search, then the atom count of
 * the result molecule gives the size of the common part; a pair with nothing in common makes
 * search return false.
 */
package gov.nih.ncgc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import org.junit.Test;

/**
 * The greedy common substructure finds the obvious ones.
 */
public class AlmostMCSTest {
    /**
     * Both inputs are aromatized so that their ring bonds have the same form when compared.
     */
    static Molecule mol (String smiles) throws Exception {
        Molecule m = new MolHandler (smiles).getMolecule();
        m.aromatize();
        return m;
    }

    /**
     * search must return true before the result is read; the helper asserts it and fails the test
     * otherwise.
     */
    static int size (String a, String b) throws Exception {
        AlmostMCS mcs = new AlmostMCS ();
        mcs.setMolecules(mol (a), mol (b));
        assertTrue(mcs.search());
        return mcs.getResultAsMolecule().getAtomCount();
    }

    @Test
    public void commonSubstructureSizes () throws Exception {
        // Paracetamol has 11 heavy atoms (8 C, 1 N, 2 O), all found in phenacetin; butanol's 5
        // atoms lie inside pentanol; phenol and aniline share only the 6-atom ring.
        assertEquals(11, size ("CC(=O)Nc1ccc(O)cc1", "CCOc1ccc(NC(C)=O)cc1"));
        assertEquals(5, size ("CCCCO", "CCCCCO"));
        assertEquals(6, size ("Oc1ccccc1", "Nc1ccccc1"));

        AlmostMCS mcs = new AlmostMCS ();
        mcs.setMolecules(mol ("CCC"), mol ("O"));
        // Propane and water share no element, so search finds nothing.
        assertFalse(mcs.search());
    }
}
