/*
 * Works through the XRef and compound registries of the shared server. The first test registers
 * two compounds into one collection, adds one of them to a second collection with a stored
 * description, and checks members, size and listing by type. The second registers three compounds,
 * marks one as liked, then defines a filter and a dynamic collection by JEP expressions over
 * collection ids; after applyFilters their members follow those expressions.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import testutil.Server;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.Entity;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.filters.JEPFilter;

/**
 * Collections, filters and dynamic collections of compounds, used as the desktop apps use them.
 */
public class CollectionsTest {
    static Set<String> ids (Entity... entities) {
        Set<String> ids = new HashSet<String>();
        for (Entity e : entities) {
            ids.add(e.getId());
        }
        return ids;
    }

    /**
     * Reads the whole stream of the collection's entities and keeps their ids.
     */
    static Set<String> members (CompoundRegistry reg, XRef x) throws Exception {
        Set<String> ids = new HashSet<String>();
        for (Object e : Registries.read(reg.getEntities(x))) {
            ids.add(((Entity)e).getId());
        }
        return ids;
    }

    /**
     * Each string is a SMILES followed by a name; fragment generation is off.
     */
    static Compound[] register (XRef x, String... smiles) throws Exception {
        CompoundRegistrationConfig config = new CompoundRegistrationConfig (x);
        config.setGenerateFragments(false);
        Compound[] compounds = new Compound[smiles.length];
        for (int i = 0; i < smiles.length; ++i) {
            compounds[i] = (Compound)Server.registry(CompoundRegistry.class)
                .register(config, smiles[i]);
        }
        return compounds;
    }

    @Test
    public void collectionsHoldWhatIsAddedAndAreListedByType () throws Exception {
        XRefRegistry xreg = Server.registry(XRefRegistry.class);
        CompoundRegistry reg = Server.registry(CompoundRegistry.class);
        XRef loaded = xreg.createXRef("loaded", XRef.Type.Collection);
        Compound[] c = register (loaded, "CCOC(=O)c1ccncc1 ethyl isonicotinate",
                                 "CCOC(=O)c1cccnc1 ethyl nicotinate");

        XRef picked = xreg.createXRef("picked", XRef.Type.Collection);
        picked.set("Description", new String[]{"the ones to keep"});
        // The description set on the object is stored by update, which reports success.
        assertTrue(xreg.update(picked));
        // The arguments are the entity id, the type name of the target, and the collection id.
        assertTrue(reg.add(c[0].getId(), XRef.class.getSimpleName(), picked.getId()));

        assertEquals(ids (c[0]), members (reg, picked));
        assertEquals(ids (c), members (reg, loaded));
        assertEquals(1, reg.getSize(picked));
        // containsAll, since other tests on the shared server add collections of their own.
        assertTrue(ids (xreg.getXRefs(XRef.Type.Collection))
                   .containsAll(ids (loaded, picked)));
        assertArrayEquals(new String[]{"the ones to keep"}, xreg.getEntities
                          (new XRef[0], picked.getId())[0].get("Description", new String[0]));
    }

    @Test
    public void filtersAndDynamicCollectionsFollowTheirExpressions () throws Exception {
        XRefRegistry xreg = Server.registry(XRefRegistry.class);
        CompoundRegistry reg = Server.registry(CompoundRegistry.class);
        XRef all = xreg.createXRef("pyrazines", XRef.Type.Collection);
        Compound[] c = register (all, "Cc1cnccn1 methylpyrazine", "Nc1cnccn1 aminopyrazine",
                                 "Clc1cnccn1 chloropyrazine");
        XRef liked = xreg.createXRef("liked pyrazines", XRef.Type.Collection);
        // Only the aminopyrazine goes into the liked collection.
        reg.add(c[1].getId(), "XRef", liked.getId());

        XRef filter = xreg.createXRef("liked", Compound.class, XRef.Type.Filter,
                                      new JEPFilter ("liked", liked.getId()));
        // The expression names collections by id: members of all that are not in liked.
        XRef rest = xreg.createXRef("the rest", Compound.class, XRef.Type.DynamicCollection,
                                    new JEPFilter ("rest", all.getId()+" && !"+liked.getId()));
        // The members below are read after applyFilters, which must report a positive count.
        assertTrue(reg.applyFilters() > 0);

        assertEquals(ids (c[1]), members (reg, filter));
        // Methylpyrazine and chloropyrazine are in all but not in liked.
        assertEquals(ids (c[0], c[2]), members (reg, rest));
        assertTrue(ids (xreg.getXRefs(XRef.Type.Filter)).contains(filter.getId()));
        assertTrue(ids (xreg.getXRefs(XRef.Type.DynamicCollection)).contains(rest.getId()));
    }
}
