/*
 * Checks that MolStandardizer.standardize brings a salt form, a charged form and a reordered
 * drawing of one amine to the same hash key and canonical SMILES, while a different amine keeps
 * its own. Also checks how the key is layered: topology, then constitution, then stereo, plus an
 * extra layer for isotope labels.
 */
package gov.nih.ncgc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;
import org.junit.Test;

public class MolStandardizerTest {
    /**
     * standardize changes the molecule in place and must return true; the same object is then
     * returned for hashing.
     */
    static Molecule std (String smiles) throws Exception {
        Molecule mol = new MolHandler (smiles).getMolecule();
        assertTrue(new MolStandardizer().standardize(mol));
        return mol;
    }

    @Test
    public void saltFormAndAnotherAtomOrderGetOneKeyAndSmiles () throws Exception {
        Molecule base = std ("CCN(CC)CC");
        Molecule other = std ("CCN(CC)CCC");
        // Each of these forms, the hydrochloride, a different atom order and the protonated ion
        // pair, must hash and write exactly as triethylamine does.
        for (String s : new String[]{"CCN(CC)CC.Cl", "C(C)N(CC)CC", "CC[NH+](CC)CC.[Cl-]"}) {
            Molecule m = std (s);
            assertEquals(s, MolStandardizer.hashKey(base), MolStandardizer.hashKey(m));
            assertEquals(s, MolStandardizer.hashKeyExt(base, ""), MolStandardizer.hashKeyExt(m, ""));
            assertEquals(s, MolStandardizer.canonicalSMILES(base), MolStandardizer.canonicalSMILES(m));
        }
        // The extra carbon in the other amine has to change both the key and the SMILES.
        assertNotEquals(MolStandardizer.hashKey(base), MolStandardizer.hashKey(other));
        assertNotEquals(MolStandardizer.canonicalSMILES(base), MolStandardizer.canonicalSMILES(other));
    }

    @Test
    public void keyLayersAreTopologyThenConstitutionThenStereo () throws Exception {
        Molecule l = std ("C[C@H](N)C(=O)O"), d = std ("C[C@@H](N)C(=O)O");
        // hashKeyArray gives the layers separately; the stored key is their plain concatenation,
        // and hashKey joins them with dashes.
        String[] kl = MolStandardizer.hashKeyArray(l), kd = MolStandardizer.hashKeyArray(d);
        // the registries store hashKeyExt(mol, "") and read its layers at offsets 0, 6, 12
        String stored = MolStandardizer.hashKeyExt(l, "");
        assertTrue(stored.length() >= 18);
        assertEquals(kl[0]+kl[1]+kl[2], stored);
        assertEquals(stored, MolStandardizer.hashKey(l, ""));
        assertEquals(kl[0]+"-"+kl[1]+"-"+kl[2], MolStandardizer.hashKey(l));
        // enantiomers differ in the last layer only; the same one drawn from N keeps its key
        assertEquals(kl[0], kd[0]);
        assertEquals(kl[1], kd[1]);
        assertNotEquals(kl[2], kd[2]);
        // The same L-alanine written starting from N must produce the identical stored key.
        assertEquals(stored, MolStandardizer.hashKeyExt(std ("N[C@@H](C)C(=O)O"), ""));
        // tautomers share the topology only
        String[] ko = MolStandardizer.hashKeyArray(std ("Oc1ccccn1"));
        String[] kn = MolStandardizer.hashKeyArray(std ("O=c1cccc[nH]1"));
        assertEquals(ko[0], kn[0]);
        assertNotEquals(ko[1], kn[1]);
        // an isotope label adds a fourth layer to the stored key
        String plain = MolStandardizer.hashKeyExt(std ("ClCCl"), "");
        // The deuterium label keeps the plain three-layer key as a prefix and adds characters
        // after the 18th.
        String labelled = MolStandardizer.hashKeyExt(std ("[2H]C(Cl)Cl"), "");
        assertTrue(labelled.length() > 18 && labelled.startsWith(plain));
    }
}
