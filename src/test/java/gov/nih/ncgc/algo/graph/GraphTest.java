/*
 * Finds maximum common substructures with MCSMaxClique, with and without a seed mapping, and
 * counts automorphisms with VFLib2, all on molecules parsed from SMILES and aromatized.
 */
package gov.nih.ncgc.algo.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import java.util.Arrays;
import org.junit.Test;

/**
 * Maximum common substructures and automorphisms of known molecules.
 */
public class GraphTest {
    static final String PARACETAMOL = "CC(=O)Nc1ccc(O)cc1", PHENACETIN = "CCOc1ccc(NC(C)=O)cc1";

    static Molecule mol (String smiles) throws Exception {
        Molecule m = new MolHandler (smiles).getMolecule();
        // Aromatizing both molecules gives their rings the same bond form before they are matched.
        m.aromatize();
        return m;
    }

    /**
     * Runs the search and returns how many query atoms were mapped, after checking that the result
     * molecule has exactly that many atoms in both modes of getResultAsMolecule.
     */
    static int mcsSize (String q, String t, boolean all) throws Exception {
        MCSMaxClique mcs = new MCSMaxClique ();
        mcs.setMolecules(mol (q), mol (t));
        mcs.setAllCliques(all);
        assertTrue(mcs.search());
        int mapped = 0;
        // getResult holds one target index per query atom, negative where the atom is unmapped.
        for (int j : mcs.getResult()) if (j >= 0) ++mapped;
        assertEquals(mapped, mcs.getResultAsMolecule(true).getAtomCount());
        assertEquals(mapped, mcs.getResultAsMolecule(false).getAtomCount());
        return mapped;
    }

    @Test
    public void maximumCommonSubstructures () throws Exception {
        // paracetamol lies whole inside phenacetin (its OH is phenacetin's ether O)
        assertEquals(11, mcsSize (PARACETAMOL, PHENACETIN, false));
        assertEquals(11, mcsSize (PARACETAMOL, PHENACETIN, true));
        // phenol and aniline share only the ring
        assertEquals(6, mcsSize ("Oc1ccccc1", "Nc1ccccc1", false));
        // Propanol's whole chain C-C-C-O fits onto pentanol's last three carbons and its O: four
        // atoms.
        assertEquals(4, mcsSize ("CCCO", "CCCCCO", false));
    }

    @Test
    public void seedMappingIsKeptOrRefused () throws Exception {
        Molecule q = mol ("c1ccccc1CCO"), t = mol ("OCCc1ccc(N)cc1");
        // One entry per query atom, -1 marking an atom left free; in c1ccccc1CCO atoms 0 to 5 are
        // the ring and 6, 7, 8 the chain.
        int[] seed = new int[q.getAtomCount()];
        Arrays.fill(seed, -1);
        seed[6] = 2; // the benzylic carbons
        MCSMaxClique mcs = new MCSMaxClique ();
        mcs.setMapping(seed);
        mcs.setMolecules(q, t);
        assertTrue(mcs.search());
        assertEquals(2, mcs.getResult()[6]);
        // All nine query atoms map, with the seeded pair kept.
        assertEquals(9, mcs.getResultAsMolecule(true).getAtomCount());

        seed[7] = 4; // bonded CH2s can't go to unbonded carbons
        mcs.setMapping(seed);
        assertFalse(mcs.search());
    }

    @Test
    public void automorphismCounts () throws Exception {
        // Benzene's 12 are six rotations times two reflections; neopentane's 24 are the orderings
        // of its four methyls.
        assertEquals(12, VFLib2.automorphism(mol ("c1ccccc1")).findAll().length);
        assertEquals(4, VFLib2.automorphism(mol ("c1ccc2ccccc2c1")).findAll().length);
        assertEquals(24, VFLib2.automorphism(mol ("CC(C)(C)C")).findAll().length);
        assertEquals(2, VFLib2.automorphism(mol ("Oc1ccccc1")).findAll().length);

        // every automorphism of toluene keeps bonds and elements
        Molecule m = mol ("Cc1ccccc1");
        int[][] btab = m.getBtab();
        // Each p sends atom i to p[i]; the check treats a negative btab entry as no bond.
        for (int[] p : VFLib2.automorphism(m).findAll())
            for (int i = 0; i < p.length; ++i) {
                assertEquals(m.getAtom(i).getAtno(), m.getAtom(p[i]).getAtno());
                for (int j = 0; j < p.length; ++j)
                    assertEquals(btab[i][j] >= 0, btab[p[i]][p[j]] >= 0);
            }
    }
}
