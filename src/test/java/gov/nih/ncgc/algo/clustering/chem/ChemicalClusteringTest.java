/*
 * Runs the Jarvis-Patrick and spectral chemical clustering mains on a SMILES series file, checking
 * their printed clusters and the files the spectral program writes. It then checks that the
 * spectral program's Tanimoto metric gives two cresols the same score whatever fingerprint size
 * the same substances went through before.
 */
package gov.nih.ncgc.algo.clustering.chem;

import static org.junit.Assert.assertEquals;

import chemaxon.util.MolHandler;
import gov.nih.ncgc.assay.Substance;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import testutil.Console;

/**
 * The two clustering programs on a series of phenols, anilines and alcohols.
 */
public class ChemicalClusteringTest {
    /**
     * Relative path, so the tests must run from the project root.
     */
    static final String SERIES = "src/test/resources/chem/series.smi";

    @Test
    public void jarvisPatrickWithTenNeighboursKeepsTwelveMoleculesTogether () throws Exception {
        String out = Console.run(() -> ChemicalJarvisPatrickClustering.main(new String[]{SERIES}));
        assertEquals("1 clusters found!\nCluster 0: phenol o-cresol p-cresol 4-chlorophenol"
                     + " 4-aminophenol aniline p-toluidine ethanol propanol isopropanol butanol"
                     + " pentanol", out.trim());
    }

    @Test
    public void spectralClusteringSeparatesTheSeries () throws Exception {
        // The spectral main writes these into the working directory; the finally block deletes
        // them even when an assertion fails.
        String[] files = {"c001.smi", "c002.smi", "c003.smi"};
        try {
            String out = Console.run(() -> ChemicalSpectralClustering.main(new String[]{SERIES}));
            assertEquals("2 0.818 0.818 c001.smi\n3 0.714 0.857 c002.smi\n2 0.864 0.864 c003.smi",
                         out.trim());
            // Each file holds its cluster's SMILES, one per line, as many lines as the first
            // number on its summary line.
            assertEquals("OCCCC\nOCCCCC\n", new String (Files.readAllBytes(new File (files[0]).toPath())));
            assertEquals("OCC\nOCCC\nOC(C)C\n", new String (Files.readAllBytes(new File (files[1]).toPath())));
            assertEquals("Oc1ccccc1C\nOc1ccc(cc1)C\n", new String (Files.readAllBytes(new File (files[2]).toPath())));
        }
        finally {
            for (String f : files) new File (f).delete();
        }
    }

    @Test
    public void fingerprintsOfOneSizeAreNotTakenForAnother () throws Exception {
        Substance a = new Substance (101, new MolHandler ("Oc1ccccc1C").getMolecule());
        Substance b = new Substance (102, new MolHandler ("Oc1ccc(cc1)C").getMolecule());
        // Reference score from fresh Substance objects at 2048 bits, so nothing computed earlier
        // on a or b can affect it.
        double want = new ChemicalSpectralClustering.TanimotoMetric (2048, 7).compute
            (new Substance (201, a.getStructure()), new Substance (202, b.getStructure()));
        ChemicalSpectralClustering.TanimotoMetric metric =
            new ChemicalSpectralClustering.TanimotoMetric (64, 7);
        metric.compute(a, b);
        // After a and b went through a 64-bit compute, a new 2048-bit metric on them must still
        // give the reference score.
        assertEquals(want, new ChemicalSpectralClustering.TanimotoMetric (2048, 7)
                     .compute(a, b), 1e-9);
        // Changing the size on the same metric must also lead back to the reference.
        metric.setFpSize(2048);
        assertEquals(want, metric.compute(a, b), 1e-9);
    }
}
