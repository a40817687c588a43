/*
 * Registers fragments from SMILES strings into a collection and checks that two spellings of one
 * structure give one fragment. It then checks that the skeleton listing, fetched whole and fetched
 * in two pages, holds the same entries.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import testutil.Server;
import tripod.core.Fragment;
import tripod.core.FragmentRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * Fragments registered through the server, listed by collection and by skeleton page.
 */
public class FragmentRegistryTest {
    @Test
    public void fragmentsAreListedOnceEachAndSkeletonsPageThroughAll () throws Exception {
        FragmentRegistry reg = Server.registry(FragmentRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("fragments", XRef.Type.Collection);
        RegistrationConfig config = new RegistrationConfig (x);
        // A fragment is registered from its SMILES string.
        Fragment indole = (Fragment)reg.register(config, "c1ccc2[nH]ccc2c1");
        reg.register(config, "C1CCC2CCCCC2C1");
        reg.register(config, "c1ccc2occc2c1");
        // A different SMILES spelling of indole must return the first fragment's id.
        assertEquals(indole.getId(), ((Fragment)reg.register(config, "c1cc2ccccc2[nH]1"))
                     .getId());

        Set<String> listed = new HashSet<String>();
        for (Object f : Registries.read(reg.getEntities(x))) {
            listed.add(((Fragment)f).getId());
        }
        // The ids go into a set, so four registrations must give three distinct ids.
        assertEquals(3, listed.size());
        assertTrue(listed.contains(indole.getId()));

        int count = reg.getSkeletonCount();
        // Only a lower bound: the count comes from the stored skeletons and does not equal the
        // number of fragments.
        assertTrue(count >= 2);
        // Called with (0, 0), it is expected to return every skeleton, as many as getSkeletonCount
        // reports.
        Map<String, Integer> all = reg.getSkeletons(0, 0);
        assertEquals(count, all.size());
        // Copied into a HashMap so the second page can be added to the first.
        Map<String, Integer> pages = new HashMap<String, Integer>(reg.getSkeletons(0, 1));
        assertEquals(1, pages.size());
        // Starting at offset 1 with count as the size covers the rest, so both pages together must
        // equal the full listing.
        pages.putAll(reg.getSkeletons(1, count));
        assertEquals(all, pages);
    }
}
