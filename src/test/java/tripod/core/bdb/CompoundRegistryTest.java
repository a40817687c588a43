/*
 * Each test makes its own collection on the shared server and registers compounds from lines of a
 * SMILES and a name, mostly with fragment generation off. Registration merges a structure into an
 * existing compound with the same parent, keeping the first name, adding later names as synonyms
 * and gathering names and ids as external ids. Some server work lands later, such as the
 * external-id index, fragments and removal from the text index, so those tests poll every 500 ms,
 * up to 60 times, before asserting.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import testutil.Server;
import tripod.core.Compound;
import tripod.core.CompoundQuery;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.EntityQuery;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * Compounds through the server: registered from SMILES and from batches, merged by structure,
 * fetched, found by text and by structure, fragmented, removed.
 */
public class CompoundRegistryTest {
    static CompoundRegistry registry () throws Exception {
        return Server.registry(CompoundRegistry.class);
    }

    static XRef collection (String name) throws Exception {
        return Server.registry(XRefRegistry.class).createXRef(name, XRef.Type.Collection);
    }

    /**
     * Registers into the collection, without fragments.
     */
    static CompoundRegistrationConfig config (XRef x) {
        CompoundRegistrationConfig config = new CompoundRegistrationConfig (x);
        config.setGenerateFragments(false);
        return config;
    }

    /**
     * The SMILES string may carry a name after a space, which becomes the compound's name.
     */
    static Compound register (XRef x, String smiles) throws Exception {
        return (Compound)registry().register(config (x), smiles);
    }

    static Set<Object> set (Object... values) {
        return new HashSet<Object>(Arrays.asList(values));
    }

    static Set<Object> names (List<Compound> compounds) {
        Set<Object> names = new HashSet<Object>();
        for (Compound c : compounds) {
            names.add(c.getName());
        }
        return names;
    }

    /**
     * Scoped to the one collection, so compounds of other tests do not match; 0.8 is the
     * similarity cutoff.
     */
    static List<Compound> find (XRef x, int type, String query) throws Exception {
        CompoundQuery q = new CompoundQuery (type, query);
        q.setXRefs(x);
        q.setSimilarityThreshold(0.8);
        return Registries.read(registry().findCompounds(q));
    }

    @Test
    public void smilesOfOneStructureAndItsSaltMakeOneCompound () throws Exception {
        XRef x = collection ("smiles");
        Compound acid = register (x, "OC(=O)c1ccc(Br)cc1 bromobenzoic acid");
        // The potassium salt of the same acid is merged into the acid's compound, so both calls
        // return one id.
        Compound salt = register (x, "[K+].[O-]C(=O)c1ccc(Br)cc1 potassium bromobenzoate");
        assertEquals(acid.getId(), salt.getId());

        Compound got = registry().getEntities(new Compound[0], acid.getId())[0];
        assertEquals("bromobenzoic acid", got.getName());
        // The formula is the acid's, not the salt's.
        assertEquals("C7H5BrO2", got.getFormula());
        // The later name is kept as a synonym, not as the name.
        assertArrayEquals(new String[]{"potassium bromobenzoate"}, got.getSynonyms());
    }

    @Test
    public void sdfBatchRegistersEachStructureOnceWithAllItsIds () throws Exception {
        XRef x = collection ("sdf");
        CompoundRegistrationConfig config = config (x);
        // Each record's ID property becomes its external id in the collection.
        config.setIdProp("ID");
        try (InputStream is = new FileInputStream ("src/test/resources/chem/salicylates.sdf")) {
            registry().register(config, is);
        }

        Set<Set<Object>> ids = new HashSet<Set<Object>>();
        for (Object c : Registries.read(registry().getEntities(x))) {
            ids.add(set (((Compound)c).getExtIds(x.getId())));
        }
        // Two compounds result: the acid and its sodium salt merge into one holding both names and
        // both ids, and methyl salicylate stands alone.
        assertEquals(set (set ("salicylic acid", "SAL-1", "sodium salicylate", "SAL-2"),
                          set ("methyl salicylate", "MSA-1")), ids);
        Compound[] sal = new Compound[0];
        // Lookup by external id waits for the index, polling every 500 ms for up to about 30
        // seconds.
        for (int i = 0; i < 60 && sal.length == 0; ++i) { // once the index has them
            if (i > 0) Thread.sleep(500);
            sal = registry().getEntities(new Compound[0], x.getId(), new Object[]{"SAL-1"});
        }
        assertEquals(1, sal.length);
        assertTrue(set (sal[0].getExtIds(x.getId())).contains("SAL-1"));
    }

    @Test
    public void batchLongerThanOneBufferArrivesWhole () throws Exception {
        XRef x = collection ("long batch");
        char[] name = new char[20000];
        Arrays.fill(name, 'x');
        // The 20000-character name alone makes the first line longer than 20000 characters; the
        // second line must still be read after it.
        String smi = "CCCCCCCCCCCCCCCCCC(=O)O "+new String (name)+"\nN#CCCCCCCCCC last\n";
        registry().register(config (x), new ByteArrayInputStream
                            (smi.getBytes(StandardCharsets.UTF_8)));
        assertEquals(set (new String (name), "last"),
                     names (Registries.<Compound>read(registry().getEntities(x))));
    }

    @Test
    public void textSearchFindsNameSynonymExternalIdAndHashBlock () throws Exception {
        XRef x = collection ("text");
        Compound c = register (x, "Brc1ccc2[nH]ccc2c1 bromoindole");
        register (x, "c1cc2cc(Br)ccc2[nH]1 brindolum");

        String id = c.getId();
        // The fields are name: for the name, syn: for synonyms, and _ plus the collection id for
        // external ids in that collection.
        assertEquals(id, Registries.search(registry(), "name:bromoindole", new Compound[0])[0]
                     .getId());
        assertEquals(id, Registries.search(registry(), "syn:brindolum", new Compound[0])[0]
                     .getId());
        assertEquals(id, Registries.search(registry(), "_"+x.getId()+":brindolum",
                                           new Compound[0])[0].getId());

        // The first six characters of the CompoundHashKey value, searched in the hash1 field, must
        // find this compound among the hits.
        String hash = ((String[])c.get("CompoundHashKey", new String[0]))[0];
        List<Compound> hits = Registries.read
            (registry().search(new EntityQuery ("hash1:"+hash.substring(0, 6))));
        Compound hit = null;
        for (Compound h : hits) {
            if (h.getId().equals(id)) hit = h;
        }
        // Hits from this hash search carry the #SubQueryResult property.
        assertTrue(hit != null && hit.contains("#SubQueryResult"));
    }

    @Test
    public void synonymLookupFindsTheCompound () throws Exception {
        XRef x = collection ("synonyms");
        Compound c = register (x, "Clc1ccc2ncccc2c1 chloroquinoline");
        register (x, "c1cc2cc(Cl)ccc2nc1 quinochlor");
        // The synonym belongs to the merged compound, so exactly one hit comes back.
        List<Compound> got = Registries.read(registry().findCompoundsBySynonym("quinochlor"));
        assertEquals(1, got.size());
        assertEquals(c.getId(), got.get(0).getId());
    }

    @Test
    public void structureSearchesFindSubstructuresSimilarsAndCommonCores () throws Exception {
        XRef x = collection ("thiophenes");
        register (x, "Cc1cccs1 methylthiophene");
        register (x, "OC(=O)Cc1cccs1 thiopheneacetic acid");
        register (x, "NC(=O)c1cccs1 thiophenecarboxamide");
        register (x, "OC(=O)Cc1ccccc1 phenylacetic acid");

        // Substructure search with thiophene finds the three thiophenes but not phenylacetic acid.
        assertEquals(set ("methylthiophene", "thiopheneacetic acid", "thiophenecarboxamide"),
                     names (find (x, CompoundQuery.SUBSTRUCTURE, "c1ccsc1")));
        // At the 0.8 cutoff the query's own structure finds only itself.
        assertEquals(set ("thiopheneacetic acid"),
                     names (find (x, CompoundQuery.SIMILARITY, "OC(=O)Cc1cccs1")));
        // A common-core query with the furan analog returns both acetic acids and neither of the
        // other thiophenes.
        assertEquals(set ("thiopheneacetic acid", "phenylacetic acid"),
                     names (find (x, CompoundQuery.MCS, "OC(=O)Cc1ccco1")));
    }

    @Test
    public void fragmentsGoToTheCompoundKeepingWhatAMergeAdded () throws Exception {
        XRef x = collection ("fragments");
        // Fragment generation is not turned off here, unlike in config.
        CompoundRegistrationConfig config = new CompoundRegistrationConfig (x);
        Compound c = (Compound)registry().register
            (config, "NCCc1ccc2ccccc2c1 naphthylethylamine");
        // Merges into c as a salt of the same amine, its name becoming a synonym.
        registry().register(config, "[Cl-].[NH3+]CCc1ccc2ccccc2c1 naphthylethylamine HCl");
        Compound got = c;
        // Fragments appear later, so the compound is fetched again every 500 ms until it has them.
        for (int i = 0; i < 60 && !got.contains("CompoundFragment"); ++i) {
            Thread.sleep(500);
            got = registry().getEntities(new Compound[0], c.getId())[0];
        }
        assertTrue(got.contains("CompoundFragment"));
        // Writing fragments kept the synonym that the merge added.
        assertArrayEquals(new String[]{"naphthylethylamine HCl"}, got.getSynonyms());

        Set<Object> ids = new HashSet<Object>();
        for (Compound h : find (x, CompoundQuery.SURPRISE, "Oc1ccc2ccccc2c1")) {
            ids.add(h.getId());
        }
        assertTrue(ids.contains(c.getId()));
    }

    @Test
    public void removedCompoundLeavesTheTextIndex () throws Exception {
        XRef x = collection ("removed");
        Compound gone = register (x, "CC(C)(C)c1ccc(O)cc1 zeta");
        Compound kept = register (x, "CC(C)(C)c1ccc(N)cc1 zeta alpha beta gamma delta");
        // Waits until both compounds are in the text index, so the removal starts with both being
        // found.
        for (int i = 0; i < 60 && Registries.read
                 (registry().search(new EntityQuery ("name:zeta"))).size() < 2; ++i) {
            Thread.sleep(500);
        }
        assertTrue(registry().remove(gone));

        // the best hit for "zeta" is the removed one until the index lets it go
        String best = null;
        for (int i = 0; i < 60 && !kept.getId().equals(best); ++i) {
            Thread.sleep(500);
            List<Compound> hits = Registries.read
                (registry().search(new EntityQuery ("zeta", 1)));
            if (!hits.isEmpty()) best = hits.get(0).getId();
        }
        assertEquals(kept.getId(), best);
    }
}
