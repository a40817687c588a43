/*
 * Tests JdbcSearchService through a subclass that keeps SMILES in a map instead of a database.
 * load stores each structure under a new key and registers its fingerprint with add; during a
 * search, getMolDb rebuilds the molecule for a key so the service can check it. search returns the
 * number of hits given to the callback and stops once the callback returns false.
 */
package gov.nih.ncgc.search;

import static org.junit.Assert.assertEquals;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.junit.Test;

/**
 * Substructure search over fingerprints and structures kept by key, as a database subclass
 * keeps them.
 */
public class JdbcSearchServiceTest {
    /**
     * Keys are built from the map size, so loads get row0, row1 and so on; each load gets a new
     * key as long as nothing is removed from the map.
     */
    static class MapSearchService extends JdbcSearchService {
        final Map<String, String> db = new HashMap<String, String>();

        MapSearchService () {
            super (2);
        }

        public void load (String smiles) throws Exception {
            // The size is read before put, so the first structure gets row0 and the fifth gets
            // row4.
            String key = "row"+db.size();
            db.put(key, smiles);
            Molecule m = new MolHandler (smiles).getMolecule();
            // The fingerprint is taken from the aromatized molecule, while getMolDb returns the
            // molecule as parsed from the stored SMILES.
            m.aromatize();
            // add links the key to the fingerprint as an int array, which the search screens
            // before calling getMolDb.
            add (key, new MolHandler (m).generateFingerprintInInts(16, 2, 6));
        }

        protected Molecule getMolDb (Object key) throws Exception {
            // The structure is parsed again from the map on each call rather than kept as a
            // Molecule.
            return new MolHandler (db.get(key)).getMolecule();
        }
    }

    @Test
    public void findsTheStructuresHoldingTheQuery () throws Exception {
        MapSearchService service = new MapSearchService ();
        for (String s : new String[]{"Oc1ccccc1", "Cc1ccc(O)cc1", "Nc1ccccc1", "CCO", "CCCCO"})
            service.load(s);

        final List<String> hits = new ArrayList<String>();
        SearchCallback<Molecule> all = new SearchCallback<Molecule> () {
                public boolean matched (Molecule m) {
                    hits.add(m.toFormat("smiles"));
                    return true;
                }
            };
        // Of the five structures, phenol and p-cresol contain the hydroxybenzene query; aniline
        // has N where the query has O, so the count is 2.
        assertEquals(2, service.search(new MolHandler ("Oc1ccccc1").getMolecule(), all));
        assertEquals("[Cc1ccc(O)cc1, Oc1ccccc1]", new TreeSet<String>(hits).toString());
        hits.clear();
        // CCO matches ethanol and the end of butanol; phenol's O sits on an aromatic carbon, which
        // the aliphatic query carbon does not match.
        assertEquals(2, service.search(new MolHandler ("CCO").getMolecule(), all));
        assertEquals("[CCCCO, CCO]", new TreeSet<String>(hits).toString());

        // a callback that declines more gets one
        assertEquals(1, service.search(new MolHandler ("c1ccccc1").getMolecule(),
                                       m -> false));
    }
}
