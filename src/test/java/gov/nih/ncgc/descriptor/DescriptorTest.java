/*
 * Prints ECFP hashes for a SMILES series and checks one molecule's line. It then splits diazepam
 * and paracetamol into frameworks and fragments with MolecularFramework set up in different ways,
 * and compares fingerprint and atom-pair similarities between phenol, p-cresol and ethanol. The
 * fragments helper runs a framework on one molecule and collects what it yields; formulas turns
 * those fragments into a list string that can be compared.
 */
package gov.nih.ncgc.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import org.junit.Test;
import testutil.Console;

/**
 * ECFP on a small series, and the frameworks and fingerprints the chemistry tools rest on.
 */
public class DescriptorTest {
    static final String SERIES = "src/test/resources/chem/series.smi";
    static final String DIAZEPAM = "CN1C(=O)CN=C(c2ccccc2)c2cc(Cl)ccc21";

    static Molecule mol (String smiles) throws Exception {
        return new MolHandler (smiles).getMolecule();
    }

    /**
     * Sets the molecule, runs, then reads the fragments in the order they are enumerated.
     */
    static List<Molecule> fragments (MolecularFramework mf, Molecule m) {
        mf.setMolecule(m, true);
        mf.run();
        List<Molecule> frags = new ArrayList<Molecule>();
        for (Enumeration<Molecule> en = mf.getFragments(); en.hasMoreElements(); )
            frags.add(en.nextElement());
        return frags;
    }

    static String formulas (List<Molecule> frags) {
        List<String> f = new ArrayList<String>();
        for (Molecule m : frags) f.add(m.getFormula());
        return f.toString();
    }

    @Test
    public void ecfpPrintsEachMoleculesFragmentHashes () throws Exception {
        String out = Console.run(() -> ECFP.main(new String[]{"2", SERIES}));
        String[] lines = out.split("\n");
        // One line per molecule: the series holds twelve.
        assertEquals(12, lines.length);
        // ethanol at two iterations: three atoms, two bonded pairs, the whole molecule
        assertEquals("ethanol 4637 5501 9277 23887 24751 39361", lines[7]);
    }

    @Test
    public void murckoAndCarbonFrameworksOfDiazepam () throws Exception {
        // side chains (N-methyl, Cl) go, the lactam C=O stays; the skeleton is all carbon
        assertEquals("[C15H12N2O]",
                     formulas (fragments (MolecularFramework.createMurckoInstance(), mol (DIAZEPAM))));
        // Worked: the Murcko framework's 15 C, 2 N and lactam O lose the O and turn to carbon, 17
        // atoms; fully saturated that is 2·17+2 = 36 hydrogens, less 2 for each of three rings,
        // giving 30.
        assertEquals("[C17H30]",
                     formulas (fragments (MolecularFramework.createCarbonInstance(), mol (DIAZEPAM))));
    }

    @Test
    public void frameworksOfEachSetOfRingSystemsMapToTheParent () throws Exception {
        Molecule m = mol (DIAZEPAM);
        MolecularFramework mf = new MolecularFramework ();
        mf.setGenerateAtomMapping(true);
        List<Molecule> frags = fragments (mf, m);
        // benzodiazepine, phenyl, and both together
        assertEquals("[C9H8N2O, C6H6, C15H12N2O]", formulas (frags));
        for (Molecule f : frags) {
            assertEquals(f.getName(), 3, f.getName().split("-").length);
            for (MolAtom a : f.getAtomArray())
                assertEquals(m.getAtom(a.getAtomMap()-1).getAtno(), a.getAtno());
        }

        mf.setAllowBenzene(false);
        // Without benzene the phenyl framework drops out and the other two stay in order.
        assertEquals("[C9H8N2O, C15H12N2O]", formulas (fragments (mf, m)));
    }

    @Test
    public void recapCutsTheAmideOfParacetamol () throws Exception {
        // Cut at the amide bond: C2H4O is the acetyl side, C6H7NO the aminophenol side.
        assertEquals("[C2H4O, C6H7NO]", formulas (fragments
            (MolecularFramework.createRECAPInstance(), mol ("CC(=O)Nc1ccc(O)cc1"))));
    }

    @Test
    public void similarityRanksAnaloguesFirst () throws Exception {
        Molecule phenol = mol ("Oc1ccccc1"), cresol = mol ("Cc1ccc(O)cc1"), ethanol = mol ("CCO");
        PubChemFp a = new PubChemFp (), b = new PubChemFp (), c = new PubChemFp ();
        a.generateFp(phenol);
        b.generateFp(cresol);
        c.generateFp(ethanol);
        // A fingerprint against itself scores exactly 1.
        assertEquals(1., a.tanimotoSimilarity(a), 0.);
        assertTrue(a.tanimotoSimilarity(b) > a.tanimotoSimilarity(c));
        assertTrue(a.diceSimilarity(b) > a.diceSimilarity(c));
        assertTrue(a.cosineSimilarity(b) > a.cosineSimilarity(c));

        AtomPairDescriptor p = new AtomPairDescriptor (phenol);
        // ethanol: C-1-C, C-1-O, C-2-O
        assertEquals(3, new AtomPairDescriptor (ethanol).features().size());
        // Identical feature sets score exactly 1.
        assertEquals(1., AtomPairDescriptor.similarity(p.features(), p.features()), 0.);
        assertTrue(AtomPairDescriptor.similarity
                   (p.features(), new AtomPairDescriptor (cresol).features())
                   > AtomPairDescriptor.similarity
                   (p.features(), new AtomPairDescriptor (ethanol).features()));
    }
}
