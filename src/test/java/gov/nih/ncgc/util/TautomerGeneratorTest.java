/*
 * Checks that TautomerGenerator lists the tautomers of a molecule and picks one canonical form.
 * The flow is setMolecule, then run, then reading getTautomers, getTautomerCount and
 * getCanonicalTautomer. One generator is reused for several molecules, and the counts show that
 * each run replaces the results of the one before. The constructor argument caps the number of
 * tautomers.
 */
package gov.nih.ncgc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class TautomerGeneratorTest {
    /**
     * Canonical SMILES without standardizing, so different tautomers stay different strings that
     * can be compared.
     */
    static String smiles (String s) throws Exception {
        return MolStandardizer.canonicalSMILES(new MolHandler (s).getMolecule());
    }

    @Test
    public void pyridoneAndHydroxypyridineGiveOneCanonicalTautomer () throws Exception {
        String pyridone = smiles ("O=C1NC=CC=C1"), hydroxy = smiles ("OC1=NC=CC=C1");
        TautomerGenerator tg = new TautomerGenerator (99);
        String canonical = null;
        // Both tautomers are fed in turn, and each must produce both forms and the same canonical
        // choice; canonical starts as null so the first round has nothing to compare against.
        for (String input : new String[]{"Oc1ccccn1", "O=c1cccc[nH]1"}) {
            tg.setMolecule(new MolHandler (input).getMolecule());
            tg.run();
            List<Molecule> all = Collections.list(tg.getTautomers());
            Set<String> found = new HashSet<String>();
            for (Molecule t : all)
                found.add(MolStandardizer.canonicalSMILES(t));
            assertTrue(input, found.contains(pyridone) && found.contains(hydroxy));
            // The count must equal the number of molecules the enumeration yields.
            assertEquals(all.size(), tg.getTautomerCount());
            // The canonical tautomer must be one of the listed molecules.
            assertTrue(all.contains(tg.getCanonicalTautomer()));
            String c = MolStandardizer.canonicalSMILES(tg.getCanonicalTautomer());
            if (canonical != null)
                assertEquals(canonical, c);
            canonical = c;
        }
        assertEquals(pyridone, canonical);

        // keto/enol and amide/imidic acid forms are found; max caps the count
        tg.setMolecule(new MolHandler ("CC(N)=O").getMolecule());
        tg.run();
        Set<String> found = new HashSet<String>();
        for (Molecule t : Collections.list(tg.getTautomers()))
            found.add(MolStandardizer.canonicalSMILES(t));
        assertTrue(found.contains(smiles ("CC(O)=N")) && found.contains(smiles ("C=C(O)N")));
        // For acetamide the amide form itself is the canonical tautomer.
        assertEquals(smiles ("CC(N)=O"), MolStandardizer.canonicalSMILES(tg.getCanonicalTautomer()));
        // At least three forms exist (amide, imidic acid and enol), so a cap of 2 gives exactly 2.
        TautomerGenerator two = new TautomerGenerator (2);
        two.setMolecule(new MolHandler ("CC(N)=O").getMolecule());
        two.run();
        assertEquals(2, two.getTautomerCount());
        tg.setMolecule(new MolHandler ("c1ccccc1").getMolecule());
        tg.run();
        // Benzene has no other tautomer, so the count is 1, and the one listed molecule is the
        // very object returned as canonical.
        assertEquals(1, tg.getTautomerCount());
        assertSame(tg.getTautomers().nextElement(), tg.getCanonicalTautomer());
    }
}
